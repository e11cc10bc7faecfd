/*
 * Shared base for the launcher's Robolectric tests. Before each test it reroutes AsyncTasks: work
 * started from Timer goes to a cached thread pool, and any other task runs inline. After each test
 * it shuts that pool down. Static helpers start MainActivity as the home screen and advance the
 * paused main looper. They find drawer entries inside the ViewPager's RecyclerView page, and fake
 * taps, long presses, drops, menu picks and button lookups. Several helpers end by idling the
 * looper, so posted work and layout have run before the test asserts.
 */
package com.valritix.fflauncher2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.awareness.SnapshotClient;
import com.valritix.fflauncher2.applist.AppCategory;
import com.valritix.fflauncher2.util.Preferences;
import com.valritix.fflauncher2.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs each AsyncTask at once on the calling thread, but the clock's endless Timer on its own, which
 * ends with the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {
    /**
     * Pool for tasks started from Timer. JUnit makes a new instance for each test, so every test
     * gets a fresh pool that stopTimers later shuts down.
     */
    private final ExecutorService timers = Executors.newCachedThreadPool();

    @Before
    public void runTasksInPlace() {
        // No store answers here unless a test starts one.
        System.setProperty(AppCategory.STORE_DETAILS_PROPERTY, "http://127.0.0.1:9/store/apps/details");
        // Clears the detected activity that SnapshotClient holds statically, so a value set by an
        // earlier test does not leak into this one.
        SnapshotClient.setDetectedActivity(null);
        // The executor inspects the current call stack. If Timer appears anywhere on it, the task
        // goes to the pool so its endless loop cannot block the test thread. Any other task runs
        // at once, so its result is ready when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                if (frame.getClassName().equals(Timer.class.getName())) {
                    timers.execute(command);
                    return;
                }
            }
            command.run();
        });
    }

    /** Interrupts the clocks' sleep, as MainActivity's onDestroy does, so that none ticks into the next test. */
    @After
    public void stopTimers() throws InterruptedException {
        // shutdownNow interrupts the running timer tasks. awaitTermination then waits up to ten
        // seconds, and its boolean result is not checked, so a task still running after that does
        // not fail the test.
        timers.shutdownNow();
        timers.awaitTermination(10, TimeUnit.SECONDS);
    }

    /**
     * Turns off the first-launch flag so MainActivity opens straight to the home screen, then
     * creates, starts and resumes it through setup with a HOME intent.
     */
    static ActivityController<MainActivity> startHome() {
        Preferences.setFirstLaunch(RuntimeEnvironment.getApplication(), false);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home).setup();
        idle();
        return controller;
    }

    /** Runs what the main thread has to do, and the next frames. */
    static void idle() {
        wait(100);
    }

    /**
     * Searches only the pages the pager has attached as child views and returns the first
     * RecyclerView among them. If there is none, it throws AssertionError.
     */
    static RecyclerView drawer(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.content_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof RecyclerView) return (RecyclerView) pager.getChildAt(i);
        }
        throw new AssertionError("no drawer page");
    }

    /**
     * Reads labels from the drawer's attached child views in child order, so only items the
     * RecyclerView has laid out appear, e.g. [Gift, Secret, Zebra].
     */
    static List<String> drawerLabels(MainActivity activity) {
        RecyclerView drawer = drawer(activity);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            labels.add(((TextView) drawer.getChildAt(i).findViewById(R.id.ff_app_label)).getText().toString());
        }
        return labels;
    }

    static View drawerEntry(MainActivity activity, String label) {
        RecyclerView drawer = drawer(activity);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = drawer.getChildAt(i).findViewById(R.id.ff_app_label);
            if (text.getText().toString().equals(label)) return drawer.getChildAt(i);
        }
        throw new AssertionError(label + " is not in the drawer");
    }

    /**
     * Builds one event at (10, 10) with both down time and event time set to now. recycle hands it
     * back to the pool once dispatch returns.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void wait(int millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then, so
        // any post delayed less than millis fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        // Waits 50 ms past the double-tap timeout, so a gesture detector waiting for a second tap
        // settles on a single tap.
        wait(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    static void doubleTap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        // The 100 ms gap between the two taps is shorter than the default double-tap timeout of
        // 300 ms, so the pair counts as one double tap.
        wait(100);
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        wait(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    static void longTouch(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        // Holds the press 100 ms past the long-press timeout before lifting, so the long-press
        // callback fires while the finger is still down.
        wait(ViewConfiguration.getLongPressTimeout() + 100);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** Drops what a drag from the drawer carries, the app's launch intent, on the view. */
    static void drop(View target, Intent intent) {
        ClipData data = ClipData.newIntent("app", intent);
        // DROP carries the intent as ClipData. DRAG_ENDED then follows with result true, as after
        // a successful drop, so views that react to the end of a drag reset themselves.
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, null, null, data, null, null, false));
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, 0, 0, 0, 0, 0, null, null, null, null, null, true));
        idle();
    }

    /** Opens the launcher's options menu and picks the item. */
    static void pickMenuItem(MainActivity activity, int id) {
        activity.findViewById(R.id.launcher_options).performClick();
        // Relies on the options button showing a PopupMenu. The item's listener is invoked
        // directly with the item found by id, instead of clicking through the shown menu.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /** The screen's button that shows the text. */
    static Button button(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches case-insensitively and by contained text, so the first match
        // is returned. The cast fails if that view is not a Button.
        return (Button) found.get(0);
    }
}
