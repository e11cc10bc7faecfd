/*
 * Runs the launcher's main screen: a two-page ViewPager holding a home page and an app grid, plus
 * a clock, a date, an options menu and a Play Store button. onCreate builds both pages, starts a
 * once-a-second timer for the clock and date, and loads installed apps on a background AppLoader
 * whose callback fills the grid and may start category sorting. Events arrive through EventBus
 * subscribers for package changes, notifications, SMS, icon-pack updates and drags, and they
 * update the adapter or the pager. The home page's index depends on the lefty preference, and
 * several methods switch to it.
 */
package com.valritix.fflauncher2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsMessage;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.valritix.fflauncher2.applist.AdItem;
import com.valritix.fflauncher2.applist.AppAdapter;
import com.valritix.fflauncher2.applist.AppItem;
import com.valritix.fflauncher2.applist.AppSortingService;
import com.valritix.fflauncher2.applist.CategoryDBManager;
import com.valritix.fflauncher2.applist.FFPackage;
import com.valritix.fflauncher2.appshortcuts.ShortcutReader;
import com.valritix.fflauncher2.firstlaunch.FirstLaunchActivity;
import com.valritix.fflauncher2.receivers.NotificationReceiver;
import com.valritix.fflauncher2.util.Callback;
import com.valritix.fflauncher2.util.Preferences;
import com.valritix.fflauncher2.util.Timer;
import com.valritix.fflauncher2.views.FadeOutTransformation;
import com.valritix.fflauncher2.views.HomeLayout;

import es.dmoral.toasty.Toasty;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
	private Timer timer;
	private TextView clockView;
	private TextView dateView;
	private AppAdapter appAdapter;
	private RecyclerView ffRecycler;
	private HomeLayout homePage;
	private ViewPager contentPager;
	/**
	 * Set by an icon-pack event; the next onResume then recreates the activity, and the recreated
	 * instance starts with it false again.
	 */
	private boolean restarFromPack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		// Global Toasty styling, applied once here so later toasts anywhere in the app share these
		// colours.
		Toasty.Config.getInstance()
				.setWarningColor(Color.parseColor("#00acc1"))
				.setSuccessColor(Color.parseColor("#388e3c"))
				.setInfoColor(Color.parseColor("#2196f3"))
				.setErrorColor(Color.parseColor("#d32f2f"))
				.setTextColor(Color.WHITE)
				.tintIcon(true)
				.apply();
		// The app grid is created in code rather than from the layout, because it is handed
		// directly to the pager as a page view.
		ffRecycler = new RecyclerView(this);
		homePage = new HomeLayout(this);
		ffRecycler.setClipToPadding(false);
		if (Preferences.useDarkBackground(this)) {
			ffRecycler.setBackgroundColor(getResources().getColor(R.color.semitransparent));
		}
		// Bottom padding with clipToPadding off lets the last row scroll clear of the bottom of
		// the screen.
		ffRecycler.setPadding(0, 5, 0, 150);
		contentPager = findViewById(R.id.content_pager);
		HomePager adapter;
		// Page order follows the lefty preference: lefty puts Apps at index 0 and Home at index 1,
		// otherwise Home is index 0, which is why other methods compute the home index as isLefty
		// ? 1 : 0.
		if (Preferences.isLefty(this)) {
			adapter = new HomePager(ffRecycler, homePage);
			adapter.setTitles("Apps", "Home");
		} else {
			adapter = new HomePager(homePage, ffRecycler);
			adapter.setTitles("Home", "Apps");
		}
		clockView = findViewById(R.id.clock_label);
		dateView = findViewById(R.id.date_label);
		CircleIndicator indicator = findViewById(R.id.indicator);
		contentPager.setAdapter(adapter);
		contentPager.setPageTransformer(false, new FadeOutTransformation());
		indicator.setViewPager(contentPager);
		// Ticks every 1000 ms, and each tick redraws the clock and date using the device's locale
		// formats.
		timer = new Timer(1000L);
		timer.setCallback(new Callback<Void>() {
			// Formatters are created once inside the callback and reused on every tick.
			DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.LONG);
			DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

			@Override
			public void call(@Nullable Void result) {
				Date date = new Date(System.currentTimeMillis());
				clockView.setText(timeFormat.format(date));
				dateView.setText(format.format(date));
			}
		});
		findViewById(R.id.launcher_options).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupMenu menu = new PopupMenu(MainActivity.this, view);
				menu.inflate(R.menu.launcher_menu);
				menu.setOnMenuItemClickListener(MainActivity.this);
				menu.show();
			}
		});
		findViewById(R.id.launcher_playstore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If the Play Store has no launch intent, startActivity throws and the catch opens
				// the Play website in a browser instead.
				try {
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
					startActivity(launchIntent);
				} catch (Exception e) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://play.google.com"));
					startActivity(intent);
				}
			}
		});
		// Runs on the main thread after loading: an AdItem is inserted at position 0 so the ad
		// shows as the first grid cell before the apps.
		AppLoader appLoader = new AppLoader(new Callback<List<AppItem>>() {
			@Override
			public void call(List<AppItem> result) {
				appAdapter = new AppAdapter(MainActivity.this);
				result.add(0, new AdItem(MainActivity.this));
				appAdapter.addAll(result);
				ffRecycler.setAdapter(appAdapter);
				GridLayoutManager manager = new GridLayoutManager(MainActivity.this, Preferences.useFourRows(MainActivity.this) ? 4 : 3);
				ffRecycler.setLayoutManager(manager);
				appAdapter.notifyDataSetChanged();
				// Category sorting starts only after the app list exists, and only when the
				// category database is empty.
				beginCategoryRequest();
			}
		});
		appLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		timer.start();
		// Both this activity and the home page get bus events; they are unregistered in onDestroy
		// to match.
		EventBus.getDefault().register(this);
		EventBus.getDefault().register(homePage);
	}

	@Override
	public void onBackPressed() {
		// Back never leaves the launcher: it broadcasts a request to hide any open popup and
		// returns to the home page.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_HIDE_POPUP"));
		contentPager.setCurrentItem(Preferences.isLefty(this) ? 1 : 0);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Pressing the home button while already in the launcher delivers a new intent: it jumps
		// to the home page and smoothly scrolls the app grid back to the first item.
		contentPager.setCurrentItem(Preferences.isLefty(this) ? 1 : 0);
		try {
			// Scroll the app list back to the top, snapping the first item to the start
			RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(this) {
				@Override
				protected int getVerticalSnapPreference() {
					return SNAP_TO_START;
				}
			};
			scroller.setTargetPosition(0);
			// Before the app list has loaded, the grid has no layout manager; the resulting
			// exception is swallowed and no scroll happens.
			ffRecycler.getLayoutManager().startSmoothScroll(scroller);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the home page, the clock timer and both bus registrations made in onCreate.
		homePage.onDestroy();
		timer.stop();
		EventBus.getDefault().unregister(this);
		EventBus.getDefault().unregister(homePage);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag is cleared before the first-launch screen opens, so it is shown only once.
		if (Preferences.isFirstLaunch(this)) {
			Preferences.setFirstLaunch(this, false);
			startActivity(new Intent(this, FirstLaunchActivity.class));
		}
		homePage.updateLayoutState();
		homePage.getUsedApps();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An icon-pack change rebuilds the whole activity so icons are reloaded; otherwise the
		// grid is redrawn and the home page reloaded.
		if (restarFromPack) {
			recreate();
		} else {
			if (appAdapter != null) appAdapter.notifyDataSetChanged();
			homePage.reload();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.menu_launcher_settings:
				// Request code 1 ties the settings result to onActivityResult below.
				startActivityForResult(new Intent(this, SettingsActivity.class), 1);
				break;
			case R.id.menu_show_hidden_apps:
				startActivity(new Intent(this, HiddenAppsAcivity.class));
				break;
			case R.id.menu_set_wallpaper:
				startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
				break;
			case R.id.menu_system_settings:
				startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				// Settings asks for a restart through the extra_should_restart extra; without it,
				// nothing is rebuilt.
				boolean should = data.getBooleanExtra("extra_should_restart", false);
				if (should) recreate();
			}
		}
	}

	/**
	 * Package events carry the package in the data Uri as "package:<name>", so the prefix is
	 * stripped; removal and hiding remove the entry, while install and un-hiding add it back.
	 */
	@Subscribe
	public void onPackage(Intent intent) {
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && intent.getData() != null) {
			appAdapter.removePackage(intent.getData().toString().replace("package:", ""));
		}
		if (intent.getAction() != null && intent.getAction().equals(FFPackage.ACTION_PACKAGE_HIDDEN) && intent.getData() != null) {
			appAdapter.removePackage(intent.getData().toString().replace("package:", ""));
		}
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && intent.getData() != null) {
			appAdapter.addPackage(intent.getData().toString().replace("package:", ""));
		}
		if (intent.getAction() != null && intent.getAction().equals(FFPackage.ACTION_PACKAGE_VISIBLE) && intent.getData() != null) {
			appAdapter.addPackage(intent.getData().toString().replace("package:", ""));
		}
	}

	@Subscribe
	public void notificationReceived(NotificationReceiver.NotificationInfo info) {
		appAdapter.setNotification(info.getPackageName(), info.getValue());
	}

	/**
	 * Only sets the flag; the restart itself happens in onResume.
	 */
	@Subscribe
	public void updateIconPack(Uri uri) {
		restarFromPack = true;
	}

	/**
	 * A drag from the app grid moves to the home page and readies its drop targets.
	 */
	@Subscribe
	public void dragStarted(AppItem appItem) {
		contentPager.setCurrentItem(Preferences.isLefty(this) ? 1 : 0);
		homePage.prepareDropAreas();
	}

	/**
	 * The badge count for the default SMS app is the number of messages in this batch.
	 */
	@Subscribe
	public void smsReceived(SmsMessage[] messages) {
		String packageName = Telephony.Sms.getDefaultSmsPackage(this);
		appAdapter.setNotification(packageName, messages.length);
	}

	/**
	 * Same loading pattern as the hidden-apps screen but reversed: hidden packages are skipped,
	 * icons come from IconsHandler, and each item also gets its shortcuts.
	 */
	private static class AppLoader extends AsyncTask<Context, Void, List<AppItem>> {
		private Callback<List<AppItem>> callback;

		private AppLoader(Callback<List<AppItem>> callbackApp) {
			callback = callbackApp;
		}

		@Override
		protected List<AppItem> doInBackground(Context... params) {
			final Context context = params[0];
			IconsHandler iconsHandler = new IconsHandler(context);
			List<AppItem> appItems = new ArrayList<>();
			FFPackage ffPackage = new FFPackage(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
				if (manager == null) return appItems;
				LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
				if (apps == null) return appItems;
				for (UserHandle userHandle : manager.getUserProfiles()) {
					com.valritix.fflauncher2.util.UserHandle fuser = new com.valritix.fflauncher2.util.UserHandle(manager.getSerialNumberForUser(userHandle), userHandle);
					for (LauncherActivityInfo info : apps.getActivityList(null, userHandle)) {
						try {
							ApplicationInfo application = info.getApplicationInfo();
							// Hidden packages are left out here and listed only by
							// HiddenAppsAcivity.
							if (ffPackage.isHidden(application.packageName)) continue;
							ComponentName componentName = new ComponentName(application.packageName, info.getName());
							// Shortcuts are read per activity, so a package with several launcher
							// activities is read once for each.
							ShortcutReader reader = new ShortcutReader(context, application.packageName);
							AppItem appItem = new AppItem(componentName, fuser).setIcon(iconsHandler.getDrawableIconForPackage(componentName, fuser));
							appItem.setShortcuts(reader.getShortcuts());
							appItems.add(appItem);
						} catch (Exception e) {
							// Errors on one app skip only that item; before Lollipop the
							// equivalent catch is silent.
							e.printStackTrace();
						}
					}
				}
			} else {
				PackageManager manager = context.getPackageManager();
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> appsList = manager.queryIntentActivities(mainIntent, 0);
				for (ResolveInfo resolveInfo : appsList) {
					try {
						ApplicationInfo application = resolveInfo.activityInfo.applicationInfo;
						if (ffPackage.isHidden(application.packageName)) continue;
						ComponentName componentName = new ComponentName(application.packageName, resolveInfo.activityInfo.name);
						com.valritix.fflauncher2.util.UserHandle userHandle = new com.valritix.fflauncher2.util.UserHandle();
						ShortcutReader reader = new ShortcutReader(context, application.packageName);
						AppItem appItem = new AppItem(componentName, userHandle).setIcon(iconsHandler.getDrawableIconForPackage(componentName, userHandle));
						appItem.setShortcuts(reader.getShortcuts());
						appItems.add(appItem);
					} catch (Exception e) {
					}
				}
			}
			// Sorted case-insensitively by label, so the AdItem added later at index 0 stays ahead
			// of every app.
			Collections.sort(appItems, new Comparator<AppItem>() {
				@Override
				public int compare(AppItem o1, AppItem o2) {
					return o1.getLabel(context).toString().compareToIgnoreCase(o2.getLabel(context).toString());
				}
			});
			return appItems;
		}

		@Override
		protected void onPostExecute(List<AppItem> appItems) {
			callback.call(appItems);
		}
	}

	/**
	 * Serves a fixed set of prebuilt views; the page count equals the number of views passed in.
	 */
	private class HomePager extends PagerAdapter {
		private View[] views;
		private String[] titles;

		public HomePager(View... views) {
			this.views = views;
			this.titles = new String[views.length];
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			View view = views[position];
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return views.length;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return view == object;
		}

		/**
		 * Stores a title and notifies the pager so it refreshes.
		 */
		public void setTitle(String title, int pos) {
			if (pos < 0 || pos > views.length)
				throw new IndexOutOfBoundsException();
			titles[pos] = title;
			notifyDataSetChanged();
		}

		/**
		 * Replaces the whole title array, without notifying the pager.
		 */
		public void setTitles(String... titles) {
			this.titles = titles;
		}
	}

	/**
	 * Starts AppSortingService only when CategoryDBManager reports no categories stored yet.
	 */
	private void beginCategoryRequest() {
		if (CategoryDBManager.isEmpty(this)) {
			Intent intent = new Intent(this, AppSortingService.class);
			startService(intent);
		}
	}
}
