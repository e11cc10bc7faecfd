/*
 * Checks MainActivity's app drawer end to end through LauncherTestBase's helpers: listing,
 * settings, launching, badges, package changes, drag-and-drop to the hide and add areas, and the
 * back and home keys. RecordingLauncherApps replaces the system's launching. It records each
 * started component and fails for the package named in broken. Each test starts from installApps,
 * so the expected lists read Gift, the ad entry, first and then the apps by label.
 */
package com.valritix.fflauncher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nex3z.notificationbadge.NotificationBadge;
import com.valritix.fflauncher2.applist.AppAdapter;
import com.valritix.fflauncher2.applist.FFPackage;
import com.valritix.fflauncher2.receivers.NotificationReceiver;
import com.valritix.fflauncher2.receivers.PackageReceiver;
import com.valritix.fflauncher2.util.AppStatsCompat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = RecordingLauncherApps.class)
public class DrawerTest extends LauncherTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private ComponentName apple;

    @Before
    public void installApps() {
        // The shadow's fields are static and outlive each test, so they are cleared before each
        // test.
        RecordingLauncherApps.started.clear();
        RecordingLauncherApps.broken = null;
        SampleApps.install("org.example.zebra", "Zebra");
        // A lower-case label, so the expected lists show that sorting ignores case: apple comes
        // before Mango and Zebra.
        apple = SampleApps.install("org.example.apple", "apple");
    }

    private static String badge(MainActivity activity, String label) {
        NotificationBadge badge = drawerEntry(activity, label).findViewById(R.id.ff_app_badge);
        // Returns the badge's number, or an empty string when the badge view is not visible.
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge.getChildAt(0)).getText().toString() : "";
    }

    private static StatusBarNotification notification(String pack, int id) {
        // A minimal posted notification for the app's own user; only the package and id vary
        // between calls.
        return new StatusBarNotification(pack, pack, id, null, 0, 0, new Notification(), Process.myUserHandle(), null, 0);
    }

    @Test
    public void listsAppsOfEveryProfileSortedWithoutHiddenOnesAdFirst() {
        SampleApps.install("org.example.secret", "Secret");
        // The hidden Secret and the work profile's Mango check two rules in one list: hidden
        // packages are left out, and apps of other profiles are listed.
        FFPackage.hideApp(app, "org.example.secret");
        UserHandle work = UserHandle.of(10);
        shadowOf(app.getSystemService(UserManager.class)).addUserProfile(work);
        SampleApps.install("org.example.mango", "Mango", null, work);
        assertEquals("[Gift, apple, Mango, Zebra]", drawerLabels(startHome().get()).toString());
    }

    @Test
    public void settingsShapeTheDrawer() {
        // use_four_rows gives a grid span of 4, dark_app_list gives the semitransparent
        // background, and icon_label_color sets the label text colour.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_four_rows", true)
                .putBoolean("dark_app_list", true).putInt("icon_label_color", Color.YELLOW).commit();
        MainActivity activity = startHome().get();
        RecyclerView drawer = drawer(activity);
        assertEquals(4, ((GridLayoutManager) drawer.getLayoutManager()).getSpanCount());
        assertEquals(activity.getResources().getColor(R.color.semitransparent), ((ColorDrawable) drawer.getBackground()).getColor());
        assertEquals(Color.YELLOW, ((TextView) drawerEntry(activity, "Zebra").findViewById(R.id.ff_app_label)).getCurrentTextColor());
    }

    @Test
    public void singleTouchStartsTheAppAndRecordsIt() {
        // Cleared so the launched package is the only entry and therefore sits at index 0.
        AppStatsCompat.clearStats(app);
        MainActivity activity = startHome().get();
        tap(drawerEntry(activity, "apple"));
        assertEquals(apple, RecordingLauncherApps.started.get(0));
        assertEquals(apple, AppStatsCompat.getPackages(app, 5).get(0));
    }

    @Test
    public void adTileInAHolderThatShowedAnAppStartsNoApp() {
        RecyclerView drawer = drawer(startHome().get());
        // Position 1 holds a real app because the ad is at 0. Rebinding that holder to position 0
        // checks that binding the ad also replaces the app's tap action.
        AppAdapter.FFAppItemHolder holder = (AppAdapter.FFAppItemHolder) drawer.findViewHolderForAdapterPosition(1);
        ((AppAdapter) drawer.getAdapter()).onBindViewHolder(holder, 0);
        tap(holder.itemView);
        assertTrue(RecordingLauncherApps.started.isEmpty());
    }

    @Test
    public void failedLaunchShowsErrorAndDropsTheEntry() {
        // The shadow fails when apple is launched; the drawer answers with the error toast and
        // drops the entry.
        RecordingLauncherApps.broken = "org.example.apple";
        MainActivity activity = startHome().get();
        tap(drawerEntry(activity, "apple"));
        idle();
        assertEquals(app.getString(R.string.error_launch), ShadowToast.getTextOfLatestToast());
        assertEquals("[Gift, Zebra]", drawerLabels(activity).toString());
    }

    @Test
    public void badgeCountsShowingNotificationsAndNeverGoesBelowZero() {
        MainActivity activity = startHome().get();
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();
        receiver.onNotificationPosted(notification("org.example.apple", 1));
        receiver.onNotificationPosted(notification("org.example.apple", 2));
        idle();
        // Two posts give 2, and removing id 1 gives 1.
        assertEquals("2", badge(activity, "apple"));
        receiver.onNotificationRemoved(notification("org.example.apple", 1));
        idle();
        assertEquals("1", badge(activity, "apple"));
        // Removing id 2 twice must stop at 0, not -1, so the next post shows 1 again.
        receiver.onNotificationRemoved(notification("org.example.apple", 2));
        receiver.onNotificationRemoved(notification("org.example.apple", 2));
        receiver.onNotificationPosted(notification("org.example.apple", 3));
        idle();
        assertEquals("1", badge(activity, "apple"));
    }

    @Test
    public void smsBadgesTheDefaultSmsApp() {
        // Only the default SMS package should get the count.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("org.example.zebra");
        MainActivity activity = startHome().get();
        // A received SMS as the radio delivers it: one PDU in 3GPP format.
        byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
        // getMessagesFromIntent reads the pdus and format extras.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        idle();
        assertEquals("1", badge(activity, "Zebra"));
        assertEquals("", badge(activity, "apple"));
    }

    private static byte[] hex(String text) {
        // Each pair of hex digits becomes one byte, and an odd trailing digit is dropped by the
        // division. For example, "FF0A" gives the signed bytes -1 and 10.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void installedAppJoinsAndRemovedAppLeavesTheDrawer() {
        MainActivity activity = startHome().get();
        SampleApps.install("org.example.kiwi", "Kiwi");
        // Robolectric matches manifest receivers by action alone, so the system's part is done here.
        new PackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.kiwi")));
        idle();
        // Kiwi sorts between apple and Zebra once the added-package intent is handled.
        assertEquals("[Gift, apple, Kiwi, Zebra]", drawerLabels(activity).toString());
        new PackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.apple")));
        idle();
        assertEquals("[Gift, Kiwi, Zebra]", drawerLabels(activity).toString());
    }

    @Test
    public void dragToTheHideAreaHidesTheApp() {
        // The controller is kept so the activity can be destroyed and started again, which shows
        // that the hidden state persists.
        ActivityController<MainActivity> controller = startHome();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.content_pager);
        pager.setCurrentItem(1, false);
        longTouch(drawerEntry(activity, "apple"));
        idle();
        // A long touch starts a drag: the pager jumps back to page 0 and the flipper switches to
        // its second child.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipper_hide)).getDisplayedChild());
        // Drops an intent naming apple's component on the hide label, as a finished drag would.
        drop(activity.findViewById(R.id.home_label_hide), new Intent().setComponent(apple));
        assertEquals("[Gift, Zebra]", drawerLabels(activity).toString());
        assertTrue(new FFPackage(app).isHidden("org.example.apple"));
        controller.pause().stop().destroy();
        // A new activity reads the hidden list again, so apple stays out of the drawer.
        assertEquals("[Gift, Zebra]", drawerLabels(startHome().get()).toString());
    }

    @Test
    public void dropOnTheAddAreaKeepsFiveNewestFavouritesThatStartTheirApp() {
        ComponentName last = null;
        for (int i = 1; i <= 6; i++) {
            last = SampleApps.install("org.example.fav" + i, "Fav " + i);
        }
        MainActivity activity = startHome().get();
        for (int i = 1; i <= 6; i++) {
            // Six drops into a row that keeps five, so the oldest, fav1, is pushed out.
            drop(activity.findViewById(R.id.home_label_add), new Intent().setComponent(new ComponentName("org.example.fav" + i, "org.example.fav" + i + ".Main")));
        }
        LinearLayout favourites = activity.findViewById(R.id.home_favorites_apps);
        int buttons = 0;
        for (int i = 0; i < favourites.getChildCount(); i++) {
            if (favourites.getChildAt(i) instanceof ImageButton) buttons++;
        }
        assertEquals(5, buttons);
        // The newest favourite sits at child index 1, and its tag is the component its click
        // starts.
        View newest = favourites.getChildAt(1);
        assertEquals(last, newest.getTag());
        newest.performClick();
        assertEquals(last, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void backClosesThePopupAndHomeScrollsTheDrawerToTop() {
        // Thirty extra apps make the drawer long enough to scroll away from its top.
        for (int i = 10; i < 40; i++) {
            SampleApps.install("org.example.tool" + i, "Tool " + i);
        }
        ActivityController<MainActivity> controller = startHome();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.content_pager);
        pager.setCurrentItem(1, false);
        idle();
        doubleTap(drawerEntry(activity, "apple"));
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        // One back press both closes the popup and returns the pager to the home page.
        activity.onBackPressed();
        idle();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(0, pager.getCurrentItem());

        pager.setCurrentItem(1, false);
        RecyclerView drawer = drawer(activity);
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        idle();
        assertTrue(((GridLayoutManager) drawer.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // A new HOME intent while the activity runs returns to the home page and, after the wait,
        // leaves the drawer scrolled to its first item.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        wait(2000);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, ((GridLayoutManager) drawer.getLayoutManager()).findFirstVisibleItemPosition());
    }
}
