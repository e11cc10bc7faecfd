/*
 * Shows, in a grid with a banner ad and an up button, the launchable apps that FFPackage reports
 * as hidden. onCreate starts an AppLoader on the thread pool and passes the activity as its
 * Context. The loader collects the hidden launcher activities for each user profile and sorts them
 * by label. It then hands the list back on the main thread through a Callback, which builds the
 * AppAdapter, installs the grid and hides the progress view. The ad is requested separately on
 * every start.
 */
package com.valritix.fflauncher2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valritix.fflauncher2.applist.AppAdapter;
import com.valritix.fflauncher2.applist.AppItem;
import com.valritix.fflauncher2.applist.FFPackage;
import com.valritix.fflauncher2.util.Callback;
import com.valritix.fflauncher2.util.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HiddenAppsAcivity extends AppCompatActivity {
	private AppAdapter appAdapter;
	private RecyclerView recyclerView;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hidden_apps_acivity);
		adView = findViewById(R.id.hidden_apps_ad_view);
		Toolbar toolbar = findViewById(R.id.hidden_apps_action_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.hidden_apps);
		recyclerView = findViewById(R.id.hidden_apps_list);
		// The callback runs from onPostExecute on the main thread, so it can touch views; until it
		// runs, the list has no adapter and the progress view stays visible.
		AppLoader loader = new AppLoader(new Callback<List<AppItem>>() {
			@Override
			public void call(List<AppItem> result) {
				appAdapter = new AppAdapter(HiddenAppsAcivity.this);
				appAdapter.setUseBlackText(true);
				appAdapter.addAll(result);
				recyclerView.setAdapter(appAdapter);
				// Span count is 4 when Preferences.useFourRows is true, otherwise 3.
				GridLayoutManager manager = new GridLayoutManager(HiddenAppsAcivity.this, Preferences.useFourRows(HiddenAppsAcivity.this) ? 4 : 3);
				recyclerView.setLayoutManager(manager);
				appAdapter.notifyDataSetChanged();
				findViewById(R.id.hidden_apps_progress).setVisibility(View.GONE);
			}
		});
		// The thread pool executor lets this load run alongside other AsyncTasks instead of
		// queueing behind them on the serial executor.
		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh ad request is issued on every onStart, so returning to this screen reloads the
		// banner.
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		adView.loadAd(adRequest);
	}

	/**
	 * Static nested class, so it holds no implicit reference to the activity; the Context arrives
	 * only as the execute argument.
	 */
	private static class AppLoader extends AsyncTask<Context, Void, List<AppItem>> {
		private Callback<List<AppItem>> callback;

		public AppLoader(Callback<List<AppItem>> callbackApp) {

			callback = callbackApp;
		}

		@Override
		protected List<AppItem> doInBackground(Context... params) {
			final Context context = params[0];
			List<AppItem> appItems = new ArrayList<>();
			FFPackage ffPackage = new FFPackage(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
				// If either system service is unavailable, an empty list is returned and the
				// screen shows an empty grid once the progress view is hidden.
				if (manager == null) return appItems;
				LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
				if (apps == null) return appItems;
				for (UserHandle userHandle : manager.getUserProfiles()) {
					com.valritix.fflauncher2.util.UserHandle fuser = new com.valritix.fflauncher2.util.UserHandle(manager.getSerialNumberForUser(userHandle), userHandle);
					// A null package name asks LauncherApps for launcher activities of every
					// package in this profile.
					for (LauncherActivityInfo info : apps.getActivityList(null, userHandle)) {
						try {
							ApplicationInfo application = info.getApplicationInfo();
							// Inverse of the main app list: only packages FFPackage marks hidden
							// are kept here.
							if(!ffPackage.isHidden(application.packageName)) continue;
							ComponentName componentName = new ComponentName(application.packageName, info.getName());
							AppItem appItem = new AppItem(componentName, fuser).setIcon(application.loadIcon(context.getPackageManager()));
							appItem.setHidden(true);
							appItems.add(appItem);
						} catch (Exception e) {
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
						if(!ffPackage.isHidden(application.packageName)) continue;
						ComponentName componentName = new ComponentName(application.packageName, resolveInfo.activityInfo.name);
						// Before Lollipop only one user is handled, so every item gets the
						// no-argument UserHandle.
						com.valritix.fflauncher2.util.UserHandle userHandle = new com.valritix.fflauncher2.util.UserHandle();
						AppItem appItem = new AppItem(componentName, userHandle).setIcon(application.loadIcon(context.getPackageManager()));
						appItem.setHidden(true);
						appItems.add(appItem);
					} catch (Exception e) {
					}
				}
			}
			// Case-insensitive label order, e.g. "Calendar" sorts before "camera"; labels are
			// resolved again on every comparison.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow acts like back; the method returns true for any item.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
}
