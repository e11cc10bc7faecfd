/*
 * Robolectric tests for the launcher's other screens: the hidden-apps list, settings and how they
 * change the home screen, icon packs, and first launch. Robolectric records started activities
 * instead of launching them. So a test reads the intent the home activity started and builds that
 * activity from it. Settings results are handed back to MainActivity with receiveResult. The
 * looper is idled between steps so posted work finishes before assertions.
 */
package com.valritix.fflauncher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valritix.fflauncher2.applist.FFPackage;
import com.valritix.fflauncher2.firstlaunch.FirstLaunchActivity;
import com.valritix.fflauncher2.receivers.IconPackChange;
import com.valritix.fflauncher2.receivers.NotificationReceiver;
import com.valritix.fflauncher2.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

public class ScreensTest extends LauncherTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private static AlertDialog latestDialog() {
        // ShadowAlertDialog.getLatestDialog returns the base Dialog type, so the cast assumes the
        // latest dialog is an android.app.AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private SettingsFragment openSettings(MainActivity activity) {
        pickMenuItem(activity, R.id.menu_launcher_settings);
        // The menu item starts SettingsActivity for a result. Its recorded intent builds that
        // activity, whose fragment sits in android.R.id.content.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void hiddenAppsListsHiddenOnesAndShowsOneAgain() {
        SampleApps.install("org.example.zebra", "Zebra");
        SampleApps.install("org.example.secret", "Secret");
        SampleApps.install("org.example.alpha", "alpha");
        // Hides two apps before the home screen starts, so the drawer is built without them.
        FFPackage.hideApp(app, "org.example.secret");
        FFPackage.hideApp(app, "org.example.alpha");
        MainActivity activity = startHome().get();
        pickMenuItem(activity, R.id.menu_show_hidden_apps);
        HiddenAppsAcivity hidden = Robolectric.buildActivity(HiddenAppsAcivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView list = hidden.findViewById(R.id.hidden_apps_list);
        // Only the two hidden apps are listed. "alpha" comes before "Secret" although
        // case-sensitive order would put "S" first, so the list is sorted ignoring case.
        assertEquals(2, list.getChildCount());
        TextView first = list.getChildAt(0).findViewById(R.id.ff_app_label);
        assertEquals("alpha", first.getText().toString());
        assertEquals(Color.BLACK, first.getCurrentTextColor());
        assertEquals(app.getString(R.string.hidden_apps), hidden.getSupportActionBar().getTitle());
        assertEquals(View.GONE, hidden.findViewById(R.id.hidden_apps_progress).getVisibility());
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.hidden_apps_ad_view).getVisibility());

        // Long-pressing the second row, Secret, opens a dialog whose positive button unhides the
        // app.
        longTouch(list.getChildAt(1));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new FFPackage(app).isHidden("org.example.secret"));
        assertEquals(1, list.getChildCount());
        // Secret is back in the drawer, alpha stays hidden, and Gift is listed though this test
        // does not install it.
        assertEquals("[Gift, Secret, Zebra]", drawerLabels(activity).toString());
    }

    @Test
    public void settingsChangesRebuildTheHomeScreen() {
        ActivityController<MainActivity> controller = startHome();
        SettingsFragment fragment = openSettings(controller.get());
        PreferenceScreen screen = fragment.getPreferenceScreen();
        assertEquals(10, screen.getPreferenceCount());
        // Clicking a checkbox preference toggles it. After these changes and the colour change,
        // the settings activity's result is RESULT_OK.
        for (String key : new String[] {"lefty_mode", "use_four_rows", "dark_app_list"}) {
            fragment.findPreference(key).performClick(screen);
        }
        ((AmbilWarnaPreference) fragment.findPreference("icon_label_color")).forceSetValue(Color.RED);
        ShadowActivity settings = shadowOf(fragment.getActivity());
        assertEquals(AppCompatActivity.RESULT_OK, settings.getResultCode());
        // Results are not delivered between activities here, so this one is passed by hand. The
        // request intent's component matches it to the earlier startActivityForResult.
        shadowOf(controller.get()).receiveResult(new Intent(app, SettingsActivity.class), settings.getResultCode(), settings.getResultIntent());
        idle();
        MainActivity rebuilt = controller.get();
        RecyclerView drawer = drawer(rebuilt);
        // The rebuilt drawer shows the changes: left edge at 0, four grid columns, the
        // semitransparent background, and red labels.
        assertEquals(0, drawer.getLeft());
        assertEquals(4, ((GridLayoutManager) drawer.getLayoutManager()).getSpanCount());
        assertEquals(rebuilt.getResources().getColor(R.color.semitransparent), ((ColorDrawable) drawer.getBackground()).getColor());
        assertEquals(Color.RED, ((TextView) drawer.getChildAt(0).findViewById(R.id.ff_app_label)).getCurrentTextColor());
    }

    @Test
    public void settingsClosedWithoutAChangeLeaveTheHomeScreen() {
        ActivityController<MainActivity> controller = startHome();
        MainActivity activity = controller.get();
        Activity settings = openSettings(activity).getActivity();
        // Leaving with back and no change yields a result that MainActivity handles without
        // replacing itself.
        settings.onBackPressed();
        shadowOf(activity).receiveResult(new Intent(app, SettingsActivity.class), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
        assertSame(activity, controller.get());
    }

    @Test
    public void recreatedSettingsScreenWorksAsBefore() {
        // recreate destroys and rebuilds the activity, checking that the fragment restored from
        // saved state still has its preferences and click handlers.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup().recreate();
        SettingsFragment fragment = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        assertEquals(10, screen.getPreferenceCount());
        // With no icon pack installed, the list offers only Default.
        assertEquals("[Default]", java.util.Arrays.toString(((ListPreference) fragment.findPreference("icon_pack_package")).getEntries()));
        fragment.findPreference("licenses").performClick(screen);
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void settingsActionsResetLicencesAdminAndRating() {
        ComponentName apple = SampleApps.install("org.example.apple", "apple");
        MainActivity activity = startHome().get();
        // Dropping apple on the add label gives the reset a favourite to clear, after which
        // Preferences holds zero items.
        drop(activity.findViewById(R.id.home_label_add), new Intent().setComponent(apple));
        SettingsFragment fragment = openSettings(activity);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        fragment.findPreference("reset_fav_var").performClick(screen);
        assertEquals(app.getString(R.string.favs_reseted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Preferences.getItems(app).length);

        fragment.findPreference("licenses").performClick(screen);
        String licences = shadowOf(latestDialog()).getMessage().toString();
        assertTrue(licences, licences.contains("EventBus") && licences.contains("jsoup") && licences.contains("MIT License"));

        ShadowActivity settings = shadowOf(fragment.getActivity());
        fragment.findPreference("enable_double_touch").performClick(screen);
        assertEquals("com.android.settings.DeviceAdminSettings", settings.getNextStartedActivity().getComponent().getClassName());

        fragment.findPreference("rate_app").performClick(screen);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With activity checks off, Robolectric records the market: intent even though nothing
        // handles it.
        assertEquals("market", settings.getNextStartedActivity().getData().getScheme());
        // Without a store app, the market link finds no activity and the web page opens instead.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes starting an unresolvable intent fail. Only the web URL has a
        // handler, so the second attempt must fall back to it.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valritix.fflauncher2"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        fragment.findPreference("rate_app").performClick(screen);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(web.getData(), settings.getNextStartedActivity().getData());
    }

    @Test
    public void iconPackIsListedAndGivesItsIcons() throws Exception {
        String pack = "org.example.icons";
        // The pack's manifest declares the THEMES action. appfilter.xml maps apple's Main
        // component to apple_icon, a solid shape that loads as a GradientDrawable.
        String apk = SampleApk.build(pack,
                "AndroidManifest.xml", SampleApk.manifest(pack, "<intent-filter><action android:name=\"org.adw.launcher.THEMES\"/></intent-filter>"),
                "res/xml/appfilter.xml", "<resources><item component=\"ComponentInfo{org.example.apple/org.example.apple.Main}\" drawable=\"apple_icon\"/></resources>",
                "res/drawable/apple_icon.xml", "<shape xmlns:android=\"http://schemas.android.com/apk/res/android\"><solid android:color=\"#FF00FF00\"/></shape>");
        ComponentName theme = SampleApps.install(pack, "Green icons", apk);
        // Added separately because install registers only the MAIN/LAUNCHER filter.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(theme, new IntentFilter("org.adw.launcher.THEMES"));
        SampleApps.install("org.example.apple", "apple");
        SampleApps.install("org.example.zebra", "Zebra");
        ActivityController<MainActivity> controller = startHome();
        ListPreference packs = (ListPreference) openSettings(controller.get()).findPreference("icon_pack_package");
        // Installed packs are listed by label, ahead of the Default entry.
        assertEquals("[Green icons, Default]", java.util.Arrays.toString(packs.getEntries()));
        packs.setValue(pack);

        // Recreated so it loads icons from the chosen pack: apple, which appfilter maps, gets the
        // shape, and Zebra, which it does not map, gets a different icon.
        MainActivity rebuilt = controller.recreate().get();
        idle();
        assertTrue(((ImageView) drawerEntry(rebuilt, "apple").findViewById(R.id.ff_app_icon)).getDrawable() instanceof GradientDrawable);
        assertFalse(((ImageView) drawerEntry(rebuilt, "Zebra").findViewById(R.id.ff_app_icon)).getDrawable() instanceof GradientDrawable);

        // Reset first, so the next assertion shows the receiver stored the pack named in the
        // intent's package: URI.
        Preferences.setIconPack(app, Uri.parse("package:default"));
        // Robolectric matches manifest receivers by action alone, so the system's part is done here.
        new IconPackChange().onReceive(app, new Intent(IconPackChange.CHANGE_ICON_PACK, Uri.parse("package:" + pack)));
        idle();
        assertEquals(pack, Preferences.getIconPack(app));
        // Pausing and resuming after the pack change makes the controller hold a new MainActivity
        // instance.
        controller.pause().resume();
        idle();
        assertTrue(controller.get() != rebuilt);
        // A change intent without data produces an error toast instead.
        new IconPackChange().onReceive(app, new Intent(IconPackChange.CHANGE_ICON_PACK));
        idle();
        assertEquals("Error setting icon pack", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstLaunchShowsOnceAndStays() {
        // Without startHome the first-launch flag is still set, so MainActivity starts
        // FirstLaunchActivity, and starts nothing else.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstLaunchActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        FirstLaunchActivity screen = Robolectric.buildActivity(FirstLaunchActivity.class, first).setup().get();
        screen.onBackPressed();
        // BACK is consumed: onKeyDown reports it handled and the screen keeps running.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.isFinishing());
        // A second MainActivity starts no activity, so the first-launch screen is not shown again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firstLaunchBoxesFollowConfirmedAccess() {
        FirstLaunchActivity screen = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        CheckBox permissions = screen.findViewById(R.id.launch_check_permissions);
        // A click alone leaves the box unchecked. Once the permissions are granted, the permission
        // result callback checks it.
        permissions.performClick();
        assertFalse(permissions.isChecked());
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        screen.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertTrue(permissions.isChecked());

        CheckBox notifications = screen.findViewById(R.id.launch_check_notifi_access);
        assertFalse(notifications.isChecked());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Relies on at least one notification already being active. Passing it to the listener
        // service marks notification access, and the policy box is checked as well.
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();
        receiver.onNotificationPosted(manager.getActiveNotifications()[0]);
        assertTrue(notifications.isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.launch_check_notification_policy)).isChecked());
    }

    @Test
    public void firstLaunchDoneClosesItAndExitClosesTheTask() {
        FirstLaunchActivity done = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        // Buttons are found by their visible text, and each of the two finishes its screen.
        button(done, "Done").performClick();
        assertTrue(done.isFinishing());
        FirstLaunchActivity exit = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        button(exit, "Exit").performClick();
        assertTrue(exit.isFinishing());
    }
}
