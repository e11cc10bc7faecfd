package com.valritix.fflauncher2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valritix.fflauncher2.util.Preferences;
import com.valritix.fflauncher2.util.Timer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs each AsyncTask at once on the calling thread, but the clock's endless Timer on its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {
    private static final ExecutorService TIMERS = Executors.newCachedThreadPool();

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                if (frame.getClassName().equals(Timer.class.getName())) {
                    TIMERS.execute(command);
                    return;
                }
            }
            command.run();
        });
    }

    static ActivityController<MainActivity> startHome() {
        Preferences.setFirstLaunch(RuntimeEnvironment.getApplication(), false);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView drawer(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.content_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof RecyclerView) return (RecyclerView) pager.getChildAt(i);
        }
        throw new AssertionError("no drawer page");
    }

    static List<String> drawerLabels(MainActivity activity) {
        RecyclerView drawer = drawer(activity);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            labels.add(((TextView) drawer.getChildAt(i).findViewById(R.id.ff_app_label)).getText().toString());
        }
        return labels;
    }
}
