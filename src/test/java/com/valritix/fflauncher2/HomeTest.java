/*
 * Checks MainActivity's home page: the clock and date, page order, the context row of app buttons
 * and what fills it, the media card, the options menu, the store button and the swipe to quick
 * settings. Two shadows record calls instead of acting on them. RecordingStatusBar notes that the
 * settings panel was expanded, and RecordingRemoteController keeps the key code of each media key
 * pressed down. Both keep static state, so the tests that read it reset it first. The home and row
 * helpers find the home page inside the pager and list the row's buttons by the package their tags
 * name.
 */
package com.valritix.fflauncher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.StatusBarManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.awareness.SnapshotClient;
import com.google.android.gms.location.DetectedActivity;
import com.valritix.fflauncher2.applist.AppCategory;
import com.valritix.fflauncher2.applist.CategoryDBManager;
import com.valritix.fflauncher2.receivers.NotificationReceiver;
import com.valritix.fflauncher2.util.AppStatsCompat;
import com.valritix.fflauncher2.util.Timer;
import com.valritix.fflauncher2.views.HomeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@Config(shadows = {HomeTest.RecordingStatusBar.class, HomeTest.RecordingRemoteController.class})
public class HomeTest extends LauncherTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Implements(StatusBarManager.class)
    public static class RecordingStatusBar {
        static boolean expanded;

        @Implementation
        protected void expandSettingsPanel() {
            expanded = true;
        }
    }

    @Implements(RemoteController.class)
    public static class RecordingRemoteController {
        static final List<Integer> keys = new ArrayList<>();

        @Implementation
        protected boolean sendMediaKeyEvent(KeyEvent event) {
            // Only ACTION_DOWN is kept, so a key sent as down and then up is recorded once.
            if (event.getAction() == KeyEvent.ACTION_DOWN) keys.add(event.getKeyCode());
            return true;
        }
    }

    // Finds the page by type rather than by index, and throws AssertionError when no child is a
    // HomeLayout.
    private static HomeLayout home(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.content_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof HomeLayout) return (HomeLayout) pager.getChildAt(i);
        }
        throw new AssertionError("no home page");
    }

    /** The packages of the context row's buttons, in order. */
    private static List<String> row(MainActivity activity) {
        LinearLayout row = activity.findViewById(R.id.home_usage_apps);
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            // A button's tag may be a ComponentName, a UsageStats or any other object, which is
            // read by its toString; children without a tag are skipped.
            Object tag = row.getChildAt(i).getTag();
            if (tag instanceof ComponentName) packages.add(((ComponentName) tag).getPackageName());
            else if (tag instanceof UsageStats) packages.add(((UsageStats) tag).getPackageName());
            else if (tag != null) packages.add(tag.toString());
        }
        return packages;
    }

    // Sleeps past one second, then runs what the clock timer posted to the main looper.
    private static void tick() throws InterruptedException {
        Thread.sleep(1200);
        idle();
    }

    @Test
    public void clockAndDateTickAndTwoPagesShow() throws Exception {
        MainActivity activity = startHome().get();
        TextView clock = activity.findViewById(R.id.clock_label);
        TextView date = activity.findViewById(R.id.date_label);
        // Labels are blanked so that only a tick after this point can fill them.
        clock.setText("");
        date.setText("");
        tick();
        // The last tick may have come just before the minute turned.
        Date now = new Date();
        // 1500 ms covers the 1200 ms sleep plus slack. For example, if the tick came at 10:59:59.5
        // and the check at 11:00:00.7, the labels show 10:59, and tickTime, 10:59:59.2, matches
        // them.
        Date tickTime = new Date(now.getTime() - 1500);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        DateFormat day = DateFormat.getDateInstance(DateFormat.LONG);
        assertTrue(clock.getText() + " " + date.getText(), (time.format(now) + day.format(now)).equals(clock.getText().toString() + date.getText())
                || (time.format(tickTime) + day.format(tickTime)).equals(clock.getText().toString() + date.getText()));
        // One indicator child per page, and home at left 0 makes it the first page.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.indicator)).getChildCount());
        assertEquals(0, home(activity).getLeft());
    }

    @Test
    public void pausedClockTimerEndsWhenStopped() throws InterruptedException {
        Timer timer = new Timer(10);
        // A one-element array, so the lambda can store the thread that ran the callback.
        Thread[] loop = new Thread[1];
        timer.callAsync(result -> loop[0] = Thread.currentThread());
        timer.start();
        Thread.sleep(100);
        timer.pause();
        Thread.sleep(100);
        timer.stop();
        Thread.sleep(200);
        // 200 ms after stop, the callback's thread no longer runs inside Timer, so stopping a
        // paused timer ends its loop.
        assertFalse(Arrays.toString(loop[0].getStackTrace()).contains(Timer.class.getName()));
    }

    @Test
    public void leftyModePutsTheDrawerFirst() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lefty_mode", true).commit();
        MainActivity activity = startHome().get();
        ViewPager pager = activity.findViewById(R.id.content_pager);
        pager.setCurrentItem(0, false);
        // In lefty mode, back from page 0 goes to page 1, the home page, which sits one pager
        // width to the right.
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(pager.getWidth(), home(activity).getLeft());
    }

    @Test
    public void headphonesFillTheRowWithEntertainmentApps() {
        SampleApps.install("org.example.music", "Music");
        new CategoryDBManager(app).register("org.example.music", AppCategory.CATEGORY_ENTERTAINMENT);
        MainActivity activity = startHome().get();
        // A state of 1 means plugged in and 0 unplugged; only the entertainment app fills the row,
        // and unplugging empties it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals("[org.example.music]", row(activity).toString());
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals("[]", row(activity).toString());
    }

    @Test
    public void detectedActivityPicksTheRow() {
        CategoryDBManager categories = new CategoryDBManager(app);
        String[] packages = {"org.example.fitness", "org.example.transit", "org.example.trips", "org.example.recent"};
        for (int i = 0; i < packages.length; i++) {
            SampleApps.install(packages[i], packages[i]);
            // The first three packages get categories 1, 2 and 3; recent gets no category, only a
            // launch record.
            if (i < 3) categories.register(packages[i], i + 1);
        }
        AppStatsCompat.registerPackage(app, new ComponentName("org.example.recent", "org.example.recent.Main"));
        MainActivity activity = startHome().get();
        // Each case pairs an activity type with the index of the package expected in the row. For
        // example, RUNNING expects index 0, fitness, which has category 1, and STILL expects index
        // 3, the recent launch.
        int[][] cases = {{DetectedActivity.IN_VEHICLE, 2}, {DetectedActivity.ON_BICYCLE, 2}, {DetectedActivity.ON_FOOT, 1},
                {DetectedActivity.WALKING, 1}, {DetectedActivity.RUNNING, 0}, {DetectedActivity.STILL, 3}};
        for (int[] c : cases) {
            SnapshotClient.setDetectedActivity(new DetectedActivity(c[0], 90));
            // reload makes the home page read the newly set activity again.
            home(activity).reload();
            idle();
            assertEquals("activity " + c[0], "[" + packages[c[1]] + "]", row(activity).toString());
        }
    }

    @Test
    public void recentRowShowsFiveNewestLaunchesWithoutTheLauncher() throws InterruptedException {
        for (int i = 1; i <= 6; i++) {
            SampleApps.install("org.example.app" + i, "App " + i);
            AppStatsCompat.registerPackage(app, new ComponentName("org.example.app" + i, "org.example.app" + i + ".Main"));
            // The 5 ms gaps give each launch a distinct, later time, so newest-first order is well
            // defined.
            Thread.sleep(5);
        }
        // The launcher's own launch is the newest but must not appear in the row.
        AppStatsCompat.registerPackage(app, new ComponentName(app, MainActivity.class));
        MainActivity activity = startHome().get();
        assertEquals("[org.example.app6, org.example.app5, org.example.app4, org.example.app3]", row(activity).toString());
    }

    @Test
    public void usageStatsComeFirstAndARowButtonStartsItsApp() {
        SampleApps.install("org.example.used", "Used");
        SampleApps.install("org.example.launched", "Launched");
        AppStatsCompat.registerPackage(app, new ComponentName("org.example.launched", "org.example.launched.Main"));
        long now = System.currentTimeMillis();
        UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("org.example.used")
                .setFirstTimeStamp(now - 3600000).setLastTimeStamp(now).setLastTimeUsed(now).build();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
        UsageStats yesterday = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("org.example.used")
                .setFirstTimeStamp(now - 90000000).setLastTimeStamp(now - 86400000).setLastTimeUsed(now - 86400000).build();
        // Two daily stats for the same package, one ending now and one a day ago. The row holds
        // used once, and launched does not appear even though it has a launch record.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, yesterday);
        MainActivity activity = startHome().get();
        assertEquals("[org.example.used]", row(activity).toString());
        LinearLayout row = activity.findViewById(R.id.home_usage_apps);
        // Earlier starts are cleared so the next started activity is the one the click makes;
        // child 1 is the used button.
        shadowOf(activity).clearNextStartedActivities();
        row.getChildAt(1).performClick();
        assertEquals("org.example.used", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void mediaCardShowsTheClientAndItsButtonsSendMediaKeys() {
        RecordingRemoteController.keys.clear();
        MainActivity activity = startHome().get();
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();
        RemoteController.MetadataEditor editor = new RemoteController(app, receiver).editMetadata();
        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        editor.putBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The playback state is set before the metadata, so the card shows as playing; its
        // play/pause tag is true.
        receiver.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PLAYING);
        receiver.onClientMetadataUpdate(editor);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_card).getVisibility());
        assertEquals("Song", ((TextView) activity.findViewById(R.id.media_card_name)).getText().toString());
        assertEquals("Band", ((TextView) activity.findViewById(R.id.media_card_artist)).getText().toString());
        assertEquals(true, activity.findViewById(R.id.media_card_play_pause).getTag());
        activity.findViewById(R.id.media_card_skip_previous).performClick();
        // While playing, the first play/pause press sends PAUSE and the second sends PLAY, so the
        // button toggles with each press.
        activity.findViewById(R.id.media_card_play_pause).performClick();
        activity.findViewById(R.id.media_card_play_pause).performClick();
        activity.findViewById(R.id.media_card_skip_next).performClick();
        idle();
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_NEXT), RecordingRemoteController.keys);
        // A cleared client hides the card again.
        receiver.onClientChange(true);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.media_card).getVisibility());
    }

    @Test
    public void optionsMenuAndStoreButtonStartTheirScreens() {
        MainActivity activity = startHome().get();
        pickMenuItem(activity, R.id.menu_launcher_settings);
        // The settings screen is started for a result, with request code 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        pickMenuItem(activity, R.id.menu_show_hidden_apps);
        assertEquals(HiddenAppsAcivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        pickMenuItem(activity, R.id.menu_set_wallpaper);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
        pickMenuItem(activity, R.id.menu_system_settings);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Without the store package, the button opens a web address; once the package is
        // installed, it starts that package's component.
        activity.findViewById(R.id.launcher_playstore).performClick();
        assertEquals(Uri.parse("http://play.google.com"), shadowOf(activity).getNextStartedActivity().getData());
        ComponentName store = SampleApps.install("com.android.vending", "Store");
        activity.findViewById(R.id.launcher_playstore).performClick();
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void swipeDownExpandsQuickSettings() {
        RecordingStatusBar.expanded = false;
        MainActivity activity = startHome().get();
        View area = activity.findViewById(R.id.home_no_drop);
        long start = SystemClock.uptimeMillis();
        // A drag from y 10 to 300 at a fixed x within 60 ms: dy is 290 with no sideways movement,
        // a fast downward swipe.
        area.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 50, 10, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(start, start + 30, MotionEvent.ACTION_MOVE, 50, 150, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, 50, 300, 0));
        assertTrue(RecordingStatusBar.expanded);
    }
}
