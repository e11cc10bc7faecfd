/*
 * Holds one drawer entry: the component and profile it launches, plus the icon, shortcuts, hidden
 * flag, notification count and category that other code sets on it. Nothing is loaded at
 * construction. The icon and shortcuts stay null until they are set, and the category starts as
 * CATEGORY_OTHER. toIntent and the Intent constructor make a round trip for the component only.
 * getLabel and getManagerView read from the package manager or build views on demand, using the
 * Context passed in.
 */
package com.valritix.fflauncher2.applist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.valritix.fflauncher2.R;
import com.valritix.fflauncher2.appshortcuts.Shortcut;
import com.valritix.fflauncher2.appshortcuts.ShortcutView;
import com.valritix.fflauncher2.util.UserHandle;

/**
 * One launchable activity of one user profile, with what the drawer shows for it.
 */
public class AppItem {
    private ComponentName componentName;
    private UserHandle userHandle;
    private Drawable icon;
    private Shortcut[] shortcuts;
    private boolean hidden;
    private int notificationCount;
    private @AppCategory.Categories int category = AppCategory.CATEGORY_OTHER;

    public AppItem(ComponentName componentName, UserHandle userHandle) {
        this.componentName = componentName;
        this.userHandle = userHandle;
    }

    /**
     * Reads back the launch intent that toIntent makes, for the app's own user.
     */
    public AppItem(Intent intent) {
        // toIntent carries no profile, so an item rebuilt this way always names the app's own
        // user, even if the intent came from a work-profile entry.
        this(intent.getComponent(), new UserHandle());
    }

    /**
     * For entries that stand for no app, like AdItem: an empty component name.
     */
    protected AppItem() {
        this(new ComponentName("", ""), new UserHandle());
    }

    public ComponentName getComponentName() {
        return componentName;
    }

    public UserHandle getUserHandle() {
        return userHandle;
    }

    public AppItem setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public Drawable getIcon(Context context) {
        // Returns whatever setIcon stored, or null until it is called.
        return icon;
    }

    public CharSequence getLabel(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            // Falls back to the package name when the activity can no longer be found, so the
            // drawer still has text for the entry.
            return manager.getActivityInfo(componentName, 0).loadLabel(manager);
        } catch (PackageManager.NameNotFoundException e) {
            return componentName.getPackageName();
        }
    }

    public Shortcut[] getShortcuts() {
        return shortcuts;
    }

    public void setShortcuts(Shortcut[] shortcuts) {
        this.shortcuts = shortcuts;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    public void setCategory(@AppCategory.Categories int category) {
        this.category = category;
    }

    public Intent toIntent() {
        // A launcher-style MAIN intent naming the exact component, with no flags and no profile
        // set.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        return intent;
    }

    /**
     * The popup entry that opens the system's app-info page for this package.
     */
    public View getManagerView(Context context) {
        Shortcut shortcut = new Shortcut(context);
        shortcut.setText(R.string.app_info);
        shortcut.setIcon(R.drawable.ic_apps_grey_600_24dp);
        // The package: URI tells the details screen which package to open.
        shortcut.setIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + componentName.getPackageName())));
        ShortcutView view = new ShortcutView(context);
        view.setShortcut(shortcut);
        return view;
    }
}
