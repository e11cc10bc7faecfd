/*
 * Runs the whole launcher once under Robolectric and prints what it shows instead of asserting
 * anything. It installs five sample packages, points AppCategory's store-details property at a
 * local StoreServer, and builds MainActivity from a HOME intent, closing FirstLaunchActivity if
 * the launcher started it. It then idles the main looper until the drawer has children. If a
 * service was started, it runs AppSortingService, waits for its notifications to clear and prints
 * each sample's stored category. The server is stopped only after that, and the home page is saved
 * before the pager is moved to the drawer page.
 */
package com.valritix.fflauncher2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valritix.fflauncher2.applist.AppCategory;
import com.valritix.fflauncher2.applist.AppSortingService;
import com.valritix.fflauncher2.applist.CategoryDBManager;
import com.valritix.fflauncher2.firstlaunch.FirstLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import store.StoreServer;

/**
 * Starts the launcher as a device would: installs sample apps, sends the HOME intent, presses Done
 * on the first-launch screen, starts the category service against the store stand-in, then prints
 * what the screen shows and saves the home and drawer pages as PNG files in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each pair is a package name and the label its launcher activity gets.
        String[][] samples = {{"org.example.mail", "Mail"}, {"org.example.camera", "camera"},
                {"org.example.music", "Music"}, {"org.example.maps", "Maps"}, {"org.example.browser", "Browser"}};
        for (String[] sample : samples) {
            SampleApps.install(sample[0], sample[1]);
        }
        // The store's web server can't be had here: its stand-in answers on this machine.
        StoreServer store = new StoreServer(StoreServer.CATALOGUE);
        // Set before the launcher and its service are built, so the category lookups made during
        // this run read the local server's address.
        System.setProperty(AppCategory.STORE_DETAILS_PROPERTY, store.getDetailsAddress());
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // Pops the first activity the application asked to start; it may be null or some other
        // component, so the class name is checked before the screen is built.
        Intent firstLaunch = shadowOf(app).getNextStartedActivity();
        if (firstLaunch != null && firstLaunch.getComponent().getClassName().equals(FirstLaunchActivity.class.getName())) {
            FirstLaunchActivity screen = Robolectric.buildActivity(FirstLaunchActivity.class, firstLaunch).setup().get();
            // Finds the button by its text; isFinishing then shows whether the click closed the
            // screen.
            LauncherTestBase.button(screen, "Done").performClick();
            System.out.println("First launch screen closed: " + screen.isFinishing());
        }
        RecyclerView drawer = LauncherTestBase.drawer(launcher);
        // Waits at most 100 rounds of 50 ms, about 5 seconds, for the drawer's first child. Each
        // round sleeps so background work can finish, then runs what that work posted to the main
        // looper.
        for (int i = 0; i < 100 && drawer.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Without a started service, no categories are printed and the run goes straight to the
        // screen dump.
        Intent sorting = shadowOf(app).getNextStartedService();
        if (sorting != null) {
            // Only create() is run on the service, not onStartCommand.
            Robolectric.buildService(AppSortingService.class, sorting).create();
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // Up to about 5 seconds more while any notification is still active, which is taken as
            // the service still working.
            for (int i = 0; i < 100 && notifications.getActiveNotifications().length > 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            CategoryDBManager categories = new CategoryDBManager(app);
            for (String[] sample : samples) {
                // containsPackage guards getCategory: a package with no stored category prints
                // "none".
                System.out.println("Category of " + sample[0] + ": " + (categories.containsPackage(sample[0]) ? categories.getCategory(sample[0]) : "none"));
            }
        }
        // Stopped only after the last category has been read, because the service's lookups go to
        // this server.
        store.stop();
        System.out.println("Clock: " + ((TextView) launcher.findViewById(R.id.clock_label)).getText());
        System.out.println("Date: " + ((TextView) launcher.findViewById(R.id.date_label)).getText());
        System.out.println("Drawer: " + String.join(", ", LauncherTestBase.drawerLabels(launcher)));
        // Counts only ImageButtons, so the printed numbers are launchable buttons, not every child
        // of the row.
        System.out.println("Favourites row: " + buttons(launcher.findViewById(R.id.home_favorites_apps)) + " buttons");
        System.out.println("Context row: " + buttons(launcher.findViewById(R.id.home_usage_apps)) + " buttons");
        save(launcher.getWindow().getDecorView(), "home.png");
        ((ViewPager) launcher.findViewById(R.id.content_pager)).setCurrentItem(1, false);
        // With smooth scrolling off the page changes at once; idling lets the layout pass run
        // before the drawer page is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        save(launcher.getWindow().getDecorView(), "drawer.png");
    }

    /**
     * Counts the row's direct children that are ImageButtons; any other child view is skipped.
     */
    private static int buttons(LinearLayout row) {
        int count = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof android.widget.ImageButton) count++;
        }
        return count;
    }

    private static void save(View view, String name) throws Exception {
        // Uses the view's laid-out size; a view not yet laid out has width or height 0, which
        // createBitmap rejects with an exception.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The window shows the wallpaper, which nothing draws here: a dark colour stands for it.
        canvas.drawColor(Color.rgb(38, 50, 56));
        view.draw(canvas);
        // The target directory must already exist, or FileOutputStream throws.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getPath());
    }
}
