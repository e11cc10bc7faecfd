/*
 * Tests how the launcher fills its app category table by looking apps up in a local store server.
 * Each test starts a StoreServer on its catalogue and points AppCategory at it through a system
 * property, and stops the server afterwards. When the table is empty at startup, MainActivity asks
 * for AppSortingService; runSortingService starts that service by hand, holds its background
 * lookup until the loading notification has been checked, then runs it. Other tests cover a filled
 * table, an unreachable store, PackageReceiver lookups for newly added packages, and the home
 * usage row after a headset plug.
 */
package com.valritix.fflauncher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.LinearLayout;

import com.valritix.fflauncher2.applist.AppCategory;
import com.valritix.fflauncher2.applist.AppSortingService;
import com.valritix.fflauncher2.applist.CategoryDBManager;
import com.valritix.fflauncher2.receivers.PackageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import store.StoreServer;

public class StoreCategoriesTest extends LauncherTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreServer store;

    @Before
    public void startStore() throws Exception {
        store = new StoreServer(StoreServer.CATALOGUE);
        // Set before any startHome, so that category lookups reach this server's details address.
        System.setProperty(AppCategory.STORE_DETAILS_PROPERTY, store.getDetailsAddress());
    }

    @After
    public void stopStore() {
        store.stop();
    }

    /**
     * Joins each package's stored category, or none where the table has no row, with spaces; for
     * example 0 for one package and no row for another gives "0 none", and trim drops the last
     * space.
     */
    private String categories(String... packages) {
        CategoryDBManager manager = new CategoryDBManager(app);
        StringBuilder text = new StringBuilder();
        for (String pack : packages) {
            text.append(manager.containsPackage(pack) ? manager.getCategory(pack) : "none").append(' ');
        }
        return text.toString().trim();
    }

    /** Starts the service that MainActivity asked for, as the system would, and lets it finish. */
    private NotificationManager runSortingService() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppSortingService.class.getName(), service.getComponent().getClassName());
        List<Runnable> lookups = new ArrayList<>();
        // Queues every AsyncTask instead of running it, so the loading notification can be checked
        // while the lookup still waits; only the first queued task is run below.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        AppSortingService sorting = Robolectric.buildService(AppSortingService.class, service).create().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(R.id.notification_loading_id, notifications.getActiveNotifications()[0].getId());
        // Runs the queued lookup, then idle lets its results and the service's stop reach the main
        // thread.
        lookups.get(0).run();
        idle();
        assertTrue(shadowOf(sorting).isStoppedBySelf());
        return notifications;
    }

    @Test
    public void firstLoadStoresEveryAppsCategoryForTheContextRow() {
        String[] packages = {"org.example.music", "org.example.video", "org.example.fitness", "org.example.maps",
                "org.example.trips", "org.example.mail", "org.example.nogenre", "org.example.unlisted"};
        for (String pack : packages) {
            SampleApps.install(pack, pack);
        }
        MainActivity activity = startHome().get();
        assertEquals(0, runSortingService().getActiveNotifications().length);
        // One value per package, in order: mail is stored as -1, while nogenre and unlisted get no
        // row at all.
        assertEquals("0 0 1 2 3 -1 none none", categories(packages));

        // A headset plug with state 1 goes through the headphone fence of the stub FenceClient,
        // which makes the home row show the apps for that context.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        LinearLayout row = activity.findViewById(R.id.home_usage_apps);
        // The two checked apps sit at children 1 and 3 of the row's five, and either order passes.
        List<Object> apps = Arrays.asList(row.getChildAt(1).getTag(), row.getChildAt(3).getTag());
        assertEquals(5, row.getChildCount());
        assertTrue(apps.toString(), apps.contains("org.example.music") && apps.contains("org.example.video"));
    }

    @Test
    public void storeDownStoresNothing() {
        // The store is stopped before the load, so every lookup fails; the notification must still
        // go away and no row is written.
        store.stop();
        SampleApps.install("org.example.music", "Music");
        startHome();
        assertEquals(0, runSortingService().getActiveNotifications().length);
        assertEquals("none", categories("org.example.music"));
    }

    @Test
    public void filledTableStartsNoSorting() {
        // Any row in the table counts as filled, so MainActivity starts no service at all.
        new CategoryDBManager(app).register("org.example.music", AppCategory.CATEGORY_ENTERTAINMENT);
        startHome();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void installedPackageIsLookedUpAndStoredOnce() {
        new CategoryDBManager(app).register("org.example.video", AppCategory.CATEGORY_TRAVEL);
        for (String pack : new String[] {"org.example.music", "org.example.video"}) {
            // Calls the receiver directly, as the system would for a newly added package.
            new PackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pack)));
        }
        idle();
        // Music is looked up and stored; video keeps the 3 it was registered with and is not also
        // filed under entertainment.
        assertEquals("0 3", categories("org.example.music", "org.example.video"));
        assertFalse(Arrays.asList(new CategoryDBManager(app).getPackages(AppCategory.CATEGORY_ENTERTAINMENT)).contains("org.example.video"));
    }
}
