/*
 * Started service that collects the package name of every launcher activity, passes them to an
 * AppCategory task on the thread pool, and writes the package-to-integer map the task returns into
 * CategoryDBManager. An ongoing notification with an indeterminate progress bar is posted before
 * the task starts. The task's callback cancels that notification and stops the service. The
 * service cannot be bound, so the work runs once for each onCreate.
 */
package com.valritix.fflauncher2.applist;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.valritix.fflauncher2.R;
import com.valritix.fflauncher2.util.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSortingService extends Service {

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        // All the work depends on the notification manager; when it is null, no notification is
        // posted, no task runs and this code never calls stopSelf.
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setOngoing(true);
            // The arguments are max 100, progress 0 and indeterminate true, so the bar animates
            // without showing a real percentage.
            builder.setProgress(100, 0, true);
            builder.setContentTitle(getResources().getString(R.string.loading_something));
            builder.setSmallIcon(R.drawable.ic_apps_grey_600_24dp);
            manager.notify(R.id.notification_loading_id, builder.build());
            // Runs when categorisation finishes. It stores the map, removes the notification
            // posted above under the same id, then ends the service.
            final AppCategory category = new AppCategory(new Callback<HashMap<String, Integer>>() {
                @Override
                public void call(@Nullable HashMap<String, Integer> result) {
                    // A null result stores nothing, but the notification is still cancelled and
                    // the service stops.
                    if (result != null) {
                        // Each entry is a separate insert, and register never checks for an
                        // existing row, so running the service again adds duplicate rows for the
                        // same package.
                        CategoryDBManager dbManager = new CategoryDBManager(AppSortingService.this);
                        for (Map.Entry<String, Integer> entry : result.entrySet()) {
                            dbManager.register(entry.getKey(), entry.getValue());
                        }
                    }
                    manager.cancel(R.id.notification_loading_id);
                    stopSelf();
                }
            });
            // getApps runs here on the main thread. Only the task goes to the shared thread pool,
            // so it can run alongside other AsyncTasks instead of queuing on the serial default
            // executor.
            category.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApps());
        }
    }

    /**
     * Adds one name per launcher activity, so a package with two launcher entries, or installed in
     * two profiles, appears more than once. Returns an empty array when a needed system service is
     * missing.
     */
    private String[] getApps() {
        List<String> packs = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UserManager manager = (UserManager) getSystemService(Context.USER_SERVICE);
            if (manager == null) {
                return new String[0];
            }
            LauncherApps apps = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
            if (apps == null) {
                return new String[0];
            }
            // On Lollipop and later, this walks every user profile of the device and asks
            // LauncherApps for all activities in each; the null argument means no package filter.
            for (UserHandle u : manager.getUserProfiles()) {
                for (LauncherActivityInfo i : apps.getActivityList(null, u)) {
                    // An entry that throws is skipped, so one bad activity does not abort the
                    // whole list.
                    try {
                        ApplicationInfo info = i.getApplicationInfo();
                        packs.add(info.packageName);
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        } else {
            // Before Lollipop, only MAIN/LAUNCHER activities visible to the current user are
            // resolved.
            PackageManager manager = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo info : manager.queryIntentActivities(intent, 0)) {
                try {
                    ApplicationInfo appinfo = info.activityInfo.applicationInfo;
                    packs.add(appinfo.packageName);
                } catch (Exception e) {
                    continue;
                }
            }
        }
        return packs.toArray(new String[packs.size()]);
    }
}
