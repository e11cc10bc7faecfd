/*
 * Registers sample apps with Robolectric's shadow PackageManager and shadow LauncherApps, so the
 * launcher under test sees them as installed and launchable. The shorter install forms default the
 * APK to null, then the user to the current process's user. The full form builds linked
 * ApplicationInfo, ActivityInfo and PackageInfo and installs the package. It then adds the
 * exported Main activity with a MAIN/LAUNCHER filter, and finally adds a LauncherActivityInfo
 * entry for the user through addLauncherEntry.
 */
package com.valritix.fflauncher2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Does the device's part for tests: installs launchable sample apps. */
public class SampleApps {

    public static ComponentName install(String pack, String label) {
        return install(pack, label, null);
    }

    public static ComponentName install(String pack, String label, String apk) {
        return install(pack, label, apk, Process.myUserHandle());
    }

    /** Installs the package with one launcher activity for the user, read from apk if given. */
    public static ComponentName install(String pack, String label, String apk, UserHandle user) {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pack;
        // loadLabel returns nonLocalizedLabel when it is set, so the given label shows as the app
        // name without any resources.
        app.nonLocalizedLabel = label;
        // With apk null, no file backs the package. With a path, the package's resources can be
        // loaded, as the icon-pack test needs.
        app.sourceDir = apk;
        app.publicSourceDir = apk;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pack;
        // Always pack + ".Main", e.g. org.example.apple.Main, which matches the .Main activity
        // that SampleApk.manifest declares.
        activity.name = pack + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        activity.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = app;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(pack, activity.name);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        addLauncherEntry(activity, user);
        return component;
    }

    public static void addLauncherEntry(ActivityInfo activity, UserHandle user) {
        Context context = RuntimeEnvironment.getApplication();
        // This constructor of LauncherActivityInfo is not public API, so ReflectionHelpers invokes
        // it with the context and an internal info built from the activity and user.
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(activity, new IncrementalStatesInfo(false, 1f, 0), user)));
        // Entries are added per user, so the app is listed for the given UserHandle.
        shadowOf(context.getSystemService(LauncherApps.class)).addActivity(user, info);
    }
}
