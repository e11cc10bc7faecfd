/*
 * Binds launcher entries to RecyclerView tiles, each showing an icon, label and notification
 * badge, with one ad tile that the sort keeps at position 0. Whole app tiles get a swipe listener
 * that tells single, long and double touches apart. Those touches launch the activity in its user
 * profile, offer to unhide or start a drag, or open the shortcuts popup. Package-level methods
 * find entries by package name and usually act on the first match only. addPackage queries
 * installed launcher activities, appends them, re-sorts and refreshes the whole list. Several
 * calls talk to other components through EventBus and FFPackage.
 */
package com.valritix.fflauncher2.applist;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nex3z.notificationbadge.NotificationBadge;
import com.valritix.fflauncher2.IconsHandler;
import com.valritix.fflauncher2.R;
import com.valritix.fflauncher2.appshortcuts.Shortcut;
import com.valritix.fflauncher2.appshortcuts.ShortcutLayout;
import com.valritix.fflauncher2.appshortcuts.ShortcutReader;
import com.valritix.fflauncher2.util.AppStatsCompat;
import com.valritix.fflauncher2.util.Preferences;
import com.valritix.fflauncher2.views.OnSwipeTouchListener;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.FFAppItemHolder> {
    /**
     * Held by reference, so the list passed to the constructor is the one this adapter changes.
     */
    private List<AppItem> appItems;
    private Context context;
    /**
     * When true, labels are drawn black with their shadow removed; otherwise the colour comes from
     * the label-colour preference.
     */
    private boolean useBlackText = false;

    public AppAdapter(Context context, List<AppItem> appItems) {
        this.context = context;
        this.appItems = appItems;
    }

    public AppAdapter(Context context) {
        this(context, new ArrayList<AppItem>());
    }

    @NonNull
    @Override
    public FFAppItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ff_app_icon, parent, false);
        return new FFAppItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final FFAppItemHolder holder, int position) {
        final AppItem appItem = appItems.get(position);
        // Ad tiles get a fixed text badge and a click listener only; they have no shortcuts and no
        // notification count.
        if (appItem instanceof AdItem) {
            AdItem item = (AdItem) appItem;
            holder.iconView.setImageDrawable(item.getIcon(context));
            holder.labelView.setText(item.getLabel(context));
            if(useBlackText) {
                holder.labelView.setTextColor(Color.BLACK);
                holder.labelView.setShadowLayer(0, 0, 0, 0);
            } else{
                holder.labelView.setTextColor(Preferences.getLabelColor(context));
            }
            holder.notificationBadge.setText(item.getBadge());
            holder.setAdListener(item);
        } else {
            // App tiles get a numeric badge, the swipe listener and the app's shortcuts, which the
            // holder stores for the double-touch popup.
            holder.iconView.setImageDrawable(appItem.getIcon(context));
            holder.labelView.setText(appItem.getLabel(context));
            if(useBlackText) {
                holder.labelView.setTextColor(Color.BLACK);
                holder.labelView.setShadowLayer(0, 0, 0, 0);
            } else{
                holder.labelView.setTextColor(Preferences.getLabelColor(context));
            }
            holder.setListener(appItem);
            holder.notificationBadge.setNumber(appItem.getNotificationCount());
            holder.setShortcuts(appItem.getShortcuts());
        }
    }

    @Override
    public int getItemCount() {
        return appItems.size();
    }

    /**
     * Appends without notifying, so the caller must refresh the view after adding.
     */
    public void addAll(List<AppItem> items) {
        appItems.addAll(items);
    }

    public void setUseBlackText(boolean blackText){
        this.useBlackText = blackText;
    }

    /**
     * Adds the delta to the first entry of the package. The count does not go below 0.
     */
    public void setNotification(String packageName, int badgeCount){
        // Only the first entry whose package matches is changed, because of the break. For
        // example, a count of 3 with a delta of -5 gives -2, which is clamped to 0.
        for(int i = 0; i < appItems.size(); i++){
            if(appItems.get(i).getComponentName().getPackageName().equals(packageName)){
                appItems.get(i).setNotificationCount(appItems.get(i).getNotificationCount() + badgeCount);
                if(appItems.get(i).getNotificationCount() < 0){
                    appItems.get(i).setNotificationCount(0);
                }
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Increments the first matching entry by one and redraws it; a result of 0 or less is stored
     * as 0.
     */
    public void addNotification(String packageName){
        for(int i = 0; i < appItems.size(); i++){
            if(appItems.get(i).getComponentName().getPackageName().equals(packageName)){
                AppItem appItem = appItems.get(i);
                int count = appItem.getNotificationCount() + 1;
                if(count <= 0){
                    appItem.setNotificationCount(0);
                } else {
                    appItem.setNotificationCount(count);
                }
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Removes only the first entry of the package; other launcher activities or profiles of the
     * same package stay in the list. An unknown package leaves the list unchanged.
     */
    public void removePackage(String packageName){
        int position = -1;
        for(int i = 0; i < appItems.size(); i++){
            if(appItems.get(i).getComponentName().getPackageName().equals(packageName)){
                position = i;
                break;
            }
        }
        if(position == -1){
            return;
        }
        appItems.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Package names are compared ignoring case, and only the first match is updated; the view is
     * not notified, so the category is not redrawn here.
     */
    public void setPackageCategory(String packageName, @AppCategory.Categories int category){
        for(AppItem item: appItems){
            if(item.getComponentName().getPackageName().equalsIgnoreCase(packageName)){
                item.setCategory(category);
                break;
            }
        }
    }

    /**
     * Applies each package-to-category pair from the map to its first case-insensitive match;
     * pairs whose package is not in the list are ignored.
     */
    public void setPackageCategory(HashMap<String, Integer> data){
        for(Map.Entry<String, Integer> item : data.entrySet()){
            for(AppItem apps: appItems){
                if(apps.getComponentName().getPackageName().equalsIgnoreCase(item.getKey())){
                    apps.setCategory(item.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Has one element per entry, so a package with several activities or profiles appears more
     * than once.
     */
    public String[] getPackages(){
        ArrayList<String> packages  = new ArrayList<>();
        for(AppItem item : appItems){
            packages.add(item.getComponentName().getPackageName());
        }
        return packages.toArray(new String[packages.size()]);
    }

    /**
     * Looks up the launcher activities of one package and appends an AppItem for each activity
     * that FFPackage does not report as hidden, with its icon and shortcuts. Then it re-sorts and
     * refreshes the list.
     */
    public void addPackage(String packageName){
        IconsHandler iconsHandler = new IconsHandler(context);
        FFPackage ffPackage = new FFPackage(context);
        // From Lollipop on, activities are listed per user profile, so an app that also exists in
        // a work profile gets one entry per profile, each with its own serial-numbered handle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // If either system service is missing, the method returns before sorting or notifying,
            // and nothing is added.
            if(userManager == null){
                return;
            }
            LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            if(launcherApps == null){
                return;
            }
            List<UserHandle> profiles = userManager.getUserProfiles();
            for (UserHandle user : profiles) {
                com.valritix.fflauncher2.util.UserHandle userHandle = new com.valritix.fflauncher2.util.UserHandle(
                        userManager.getSerialNumberForUser(user),
                        user
                );
                List<LauncherActivityInfo> launchActivities = launcherApps.getActivityList(packageName, user);
                for (LauncherActivityInfo activityInfo : launchActivities) {
                    try {
                        ApplicationInfo appInfo = activityInfo.getApplicationInfo();
                        if (!ffPackage.isHidden(appInfo.packageName)) {
                            ComponentName componentName = new ComponentName(appInfo.packageName, activityInfo.getName());
                            ShortcutReader shortcutReader = new ShortcutReader(context, appInfo.packageName);
                            AppItem appItem = new AppItem(componentName, userHandle)
                                .setIcon(iconsHandler.getDrawableIconForPackage(componentName, userHandle));
                            appItem.setShortcuts(shortcutReader.getShortcuts());
                            appItems.add(appItem);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Before Lollipop there are no profiles: launcher activities come from a
            // package-scoped ACTION_MAIN/CATEGORY_LAUNCHER query, and each entry gets the default
            // UserHandle.
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(packageName);
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

            for (ResolveInfo info : activities) {
                try {
                    ApplicationInfo appInfo = info.activityInfo.applicationInfo;
                    if (!ffPackage.isHidden(appInfo.packageName)) {
                        ComponentName componentName = new ComponentName(appInfo.packageName, info.activityInfo.name);
                        com.valritix.fflauncher2.util.UserHandle userHandle = new com.valritix.fflauncher2.util.UserHandle();
                        ShortcutReader shortcutReader = new ShortcutReader(context, appInfo.packageName);
                        AppItem appItem = new AppItem(componentName, userHandle)
                                .setIcon(iconsHandler.getDrawableIconForPackage(componentName, userHandle));
                        appItem.setShortcuts(shortcutReader.getShortcuts());
                        appItems.add(appItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Labels are compared case-insensitively, the ad tile staying first. Sorting moves existing
        // items, so the whole data set is refreshed instead of single insertions.
        Collections.sort(appItems, new Comparator<AppItem>() {
            public int compare(AppItem o1, AppItem o2) {
                if (o1 instanceof AdItem != o2 instanceof AdItem) return o1 instanceof AdItem ? -1 : 1;
                return o1.getLabel(context).toString().compareToIgnoreCase(o2.getLabel(context).toString());
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Holds one tile's views and the shortcuts of the app bound to it; the listeners are replaced
     * on every bind, so a recycled holder acts for its current item.
     */
    public class FFAppItemHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView labelView;
        public NotificationBadge notificationBadge;
        private LinearLayout parent;
        /**
         * Filled by setShortcuts during binding and read by the double-touch handler; for ad tiles
         * it keeps whatever the holder last showed, but their touch listener is removed, so it is
         * never read for them.
         */
        private Shortcut[] shortcuts;

        public FFAppItemHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.ff_app_icon);
            labelView = view.findViewById(R.id.ff_app_label);
            parent = view.findViewById(R.id.ff_app_item);
            notificationBadge = view.findViewById(R.id.ff_app_badge);
        }

        public void setAdListener(final AdItem appItem){
            // A recycled holder drops the touch listener of the app it showed before.
            parent.setOnTouchListener(null);
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appItem.launchAd();
                    // Relies on the ad tile being at index 0, which the sort in addPackage keeps.
                    // Swapping in a new AdItem starts loading a fresh interstitial for the next
                    // tap.
                    appItems.remove(0);
                    appItems.add(0, new AdItem(context));
                    notifyItemChanged(0);
                }
            });
        }

        public void setListener(final AppItem appItem) {
            // A single touch launches the app, a long touch either offers to unhide it or starts a
            // drag, and a double touch opens the shortcut popup.
            parent.setOnTouchListener(new OnSwipeTouchListener(context){
                public void onSingleTouch(View v) {
                    // Clears only the badge view; the count stored in the AppItem is left as it
                    // is.
                    notificationBadge.clear();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                            assert launcherApps != null;
                            // Launching through LauncherApps with the item's real handle opens the
                            // activity in the profile it belongs to; the tile's clip bounds are
                            // passed so the launch can animate from the tile. The usage stat is
                            // recorded only after the launch succeeds.
                            launcherApps.startMainActivity(appItem.getComponentName(),
                                    appItem.getUserHandle().getRealHandle(),
                                    itemView.getClipBounds(), null);
                            AppStatsCompat.registerPackage(context, appItem.getComponentName());
                        } else {
                            AppStatsCompat.registerPackage(context, appItem.getComponentName());
                            Intent mainMenuIntent = new Intent(Intent.ACTION_MAIN);
                            mainMenuIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            mainMenuIntent.setComponent(appItem.getComponentName());
                            mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            mainMenuIntent.setSourceBounds(itemView.getClipBounds());
                            context.startActivity(mainMenuIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toasty.error(context, context.getResources().getString(R.string.error_launch), Toast.LENGTH_LONG).show();
                        removePackage(appItem.getComponentName().getPackageName());
                    }
                }
                public void onLongTouch(View v) {
                    // Hidden apps get a confirm dialog instead of a drag. On Yes, the package is
                    // marked visible through FFPackage and removed from this adapter. An
                    // ACTION_PACKAGE_VISIBLE intent with a package: URI is then posted on EventBus
                    // so that another subscriber can show it elsewhere.
                    if (appItem.isHidden()) {
                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle(appItem.getLabel(context)).setMessage(R.string.show_app)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        FFPackage.showApp(context, appItem.getComponentName().getPackageName());
                                        Intent intent = new Intent(FFPackage.ACTION_PACKAGE_VISIBLE);
                                        intent.setData(Uri.parse("package:" + appItem.getComponentName().getPackageName()));
                                        removePackage(appItem.getComponentName().getPackageName());
                                        EventBus.getDefault().post(intent);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(android.R.string.no, null).create();
                        dialog.show();
                    } else {
                        vibrate();
                        // The drag carries the app's launch intent as ClipData and the view as
                        // local state; the item itself is also posted on EventBus so listeners
                        // know which app is being dragged.
                        ClipData cd = ClipData.newIntent(appItem.getLabel(context), appItem.toIntent());
                        v.startDrag(cd, new View.DragShadowBuilder(v), v, 0);
                        EventBus.getDefault().post(appItem);
                    }
                }
                @Override
                public void onDoubleTouch(View v) {
                    // The popup is shown only for visible apps whose shortcut array is non-null;
                    // it lists the shortcuts plus the view returned by the item's getManagerView.
                    if (!appItem.isHidden() && shortcuts != null) {
                        ShortcutLayout shortcutLayout = new ShortcutLayout(context);
                        shortcutLayout.setShortcuts(shortcuts);
                        shortcutLayout.addView(appItem.getManagerView(context));
                        shortcutLayout.show(v);
                        vibrate();
                    }
                }
            });
        }

        /**
         * Vibrates for 50 ms, and only when the vibration preference is on and the device has a
         * vibrator.
         */
        private void vibrate() {
            if (Preferences.shouldVibrate(context)) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null && v.hasVibrator()) {
                    v.vibrate(50);
                }
            }
        }

        public void setShortcuts(Shortcut[] shortcuts) {
            this.shortcuts = shortcuts;
        }
    }
}
