/*
 * Builds a home screen with a row of pinned shortcuts kept in Preferences, a row of suggested apps
 * and a media card. The suggested row is rebuilt from three sources: an Awareness headphone fence
 * delivered through a private broadcast, the detected physical activity fetched in reload, and
 * usage history. Category rows come from CategoryDBManager and fall back to recently used apps
 * when empty. The headphonesConnected flag is shared between the fence receiver and reload, so an
 * activity with no category of its own still honours headphones. Media updates arrive through the
 * EventBus subscriber mediaReceived, and the card's buttons answer with MEDIA_ACTION broadcasts.
 */
package com.valritix.fflauncher2.views;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.awareness.fence.HeadphoneFence;
import com.google.android.gms.awareness.state.HeadphoneState;
import com.google.android.gms.location.DetectedActivity;
import com.valritix.fflauncher2.IconsHandler;
import com.valritix.fflauncher2.R;
import com.valritix.fflauncher2.applist.AppCategory;
import com.valritix.fflauncher2.applist.AppItem;
import com.valritix.fflauncher2.applist.CategoryDBManager;
import com.valritix.fflauncher2.applist.FFPackage;
import com.valritix.fflauncher2.receivers.ActivityReceiver;
import com.valritix.fflauncher2.receivers.NotificationReceiver;
import com.valritix.fflauncher2.util.AppStatsCompat;
import com.valritix.fflauncher2.util.Callback;
import com.valritix.fflauncher2.util.Preferences;
import com.valritix.fflauncher2.util.UserHandle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Home screen view holding favourite shortcuts, a context-chosen app row and a media card. The
 * owner must call onDestroy to unregister the headphone receiver and remove the headphone fence that
 * the constructor registers.
 */
public class HomeLayout extends FrameLayout {

    /**
     * Last headphone fence state seen by headphoneReceiver; reload reads it when the detected
     * activity has no category of its own. It stays false until the first fence callback.
     */
    private boolean headphonesConnected = false;

    /**
     * The same action is used for the fence's PendingIntent and for the receiver's filter, so
     * fence callbacks land in headphoneReceiver.
     */
    private static final String ACTION_HEADPHONES_STATE = "com.valritix.fflauncher2.views.ACTION_HEADPHONES_STATE";
    /**
     * Key that names the fence when the constructor adds it, when onDestroy removes it, and when
     * headphoneReceiver matches incoming states.
     */
    private static final String HEADPHONE_FENCE = "headphoneFence";

    /**
     * Inflates the layout into this view, registers the receiver, then adds the fence, so a
     * broadcast sent as soon as the fence is active already has a listener. After that it builds
     * the drop targets, the media card and the pinned row. setupDropArea must run before
     * prepareDropAreas, which uses the flippers it looks up.
     */
    public HomeLayout(@NonNull Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.home_layout, this, true);
        // A downward swipe on the non-drop area asks the "statusbar" system service to open the
        // settings panel; if the service is null, the swipe does nothing.
        findViewById(R.id.home_no_drop).setOnTouchListener(new OnSwipeTouchListener(context) {
            public void onSwipeBottom(View v) {
                StatusBarManager statusBar = (StatusBarManager) context.getSystemService("statusbar");
                if (statusBar != null) {
                    statusBar.expandSettingsPanel();
                }
            }
        });
        Intent headphoneIntent = new Intent(ACTION_HEADPHONES_STATE);
        // Wraps the private action in a broadcast PendingIntent, which the fence API sends
        // whenever it reports the fence's state.
        PendingIntent headphonePendingIntent = PendingIntent.getBroadcast(context, 5, headphoneIntent, 0);
        context.registerReceiver(headphoneReceiver, new IntentFilter(ACTION_HEADPHONES_STATE));
        // The fence is TRUE while headphones are plugged in, and its state reaches
        // headphoneReceiver. The suggested row is not filled in the constructor; it waits for this
        // callback or for reload.
        Awareness.getFenceClient(context).updateFences(new FenceUpdateRequest.Builder()
                .addFence(HEADPHONE_FENCE, HeadphoneFence.during(HeadphoneState.PLUGGED_IN), headphonePendingIntent)
                .build());
        setupDropArea();
        setupMedia();
        updateLayoutState();
    }

    /**
     * Flippers behind the add and hide drop targets: child 1 shows the drop target during a drag,
     * and child 0 restores the normal toolbar.
     */
    private ViewFlipper toolbarFlipperShortcut;
    private ViewFlipper toolbarFlipperHide;

    /**
     * FenceState.extract reads the key and state from the broadcast, and states for any other key
     * are ignored.
     */
    private BroadcastReceiver headphoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FenceState fenceState = FenceState.extract(intent);

            if (TextUtils.equals(fenceState.getFenceKey(), HEADPHONE_FENCE)) {
                // FALSE and UNKNOWN both count as unplugged and show recent apps. TRUE shows
                // the entertainment category, which itself falls back to recent apps when empty.
                switch (fenceState.getCurrentState()) {
                    case FenceState.FALSE:
                    case FenceState.UNKNOWN:
                        headphonesConnected = false;
                        getUsedApps();
                        break;
                    case FenceState.TRUE:
                        loadApps(AppCategory.CATEGORY_ENTERTAINMENT);
                        headphonesConnected = true;
                        break;
                }
            }
        }
    };

    /**
     * Undoes both registrations made in the constructor, so it must be called exactly once; a
     * second unregisterReceiver on the same receiver throws IllegalArgumentException.
     */
    public void onDestroy() {
        getContext().unregisterReceiver(headphoneReceiver);
        Awareness.getFenceClient(getContext()).updateFences(new FenceUpdateRequest.Builder()
                .removeFence(HEADPHONE_FENCE)
                .build());
    }

    /**
     * Each listener returns true for every event, including ACTION_DRAG_STARTED, which keeps it
     * receiving the drag through to ACTION_DROP and ACTION_DRAG_ENDED.
     */
    private void setupDropArea() {
        toolbarFlipperShortcut = findViewById(R.id.flipper_shortcut);
        toolbarFlipperHide = findViewById(R.id.flipper_hide);
        findViewById(R.id.home_label_add).setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP:
                        // The dragged item's intent is read from the first ClipData item; saveItem
                        // stores it in Preferences and rebuilds the pinned row.
                        saveItem(event.getClipData().getItemAt(0).getIntent());
                        updateLayoutState();
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Drag end also arrives after a drop, so the toolbar returns to child 0
                        // whether or not anything was dropped.
                        toolbarFlipperHide.setDisplayedChild(0);
                        toolbarFlipperShortcut.setDisplayedChild(0);
                        break;
                }
                return true;
            }
        });

        findViewById(R.id.home_label_hide).setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP:
                        // Hides the whole package of the dropped component, then posts an
                        // ACTION_PACKAGE_HIDDEN intent with a package: URI on the default
                        // EventBus, so subscribers learn which package was hidden.
                        AppItem item = new AppItem(event.getClipData().getItemAt(0).getIntent());
                        FFPackage.hideApp(getContext(), item.getComponentName().getPackageName());
                        Intent hiddenIntent = new Intent(FFPackage.ACTION_PACKAGE_HIDDEN);
                        hiddenIntent.setData(Uri.parse("package:" + item.getComponentName().getPackageName()));
                        EventBus.getDefault().post(hiddenIntent);
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        toolbarFlipperHide.setDisplayedChild(0);
                        toolbarFlipperShortcut.setDisplayedChild(0);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Shows both drop targets by switching the flippers to child 1; the drag-end handlers switch
     * them back to child 0.
     */
    public void prepareDropAreas() {
        toolbarFlipperHide.setDisplayedChild(1);
        toolbarFlipperShortcut.setDisplayedChild(1);
    }

    /**
     * Rebuilds the pinned row from scratch from Preferences.getItems. Buttons are interleaved with
     * zero-width spans of weight 1, so n items give n + 1 equal gaps around the 64dp buttons, and
     * an empty list leaves a single span.
     */
    public void updateLayoutState() {
        LinearLayout manualContainer = findViewById(R.id.home_favorites_apps);
        manualContainer.removeAllViews();
        AppItem items[] = Preferences.getItems(getContext());
        View span = new View(getContext());
        manualContainer.addView(span, generateSpanParams());
        IconsHandler handler = new IconsHandler(getContext());
        for (AppItem item : items) {
            Log.i("Component", item.getComponentName().toString());
            ImageButton btn = actionButton();
            // If the icon lookup throws NullPointerException, the button falls back to the system
            // default activity icon, so a pinned item always keeps its button, unlike in the
            // suggested rows.
            try {
                Drawable icon = handler.getDrawableIconForPackage(item.getComponentName(), new UserHandle());
                btn.setImageDrawable(icon);
            } catch (NullPointerException npe) {
                btn.setImageDrawable(getContext().getPackageManager().getDefaultActivityIcon());
            }
            // The component is kept in the tag, and the click builds an explicit intent from it,
            // so the handler needs no reference to the item.
            btn.setTag(item.getComponentName());
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComponentName c = (ComponentName) v.getTag();
                    Intent intent = new Intent();
                    intent.setComponent(c);
                    getContext().startActivity(intent);
                }
            });
            manualContainer.addView(btn, generateParams());
            View nSpan = new View(getContext());
            manualContainer.addView(nSpan, generateSpanParams());
        }
    }

    /**
     * Asks ActivityReceiver for the current detected activity and chooses the suggested row from
     * it. For example, RUNNING loads health and fitness apps, while STILL with headphones plugged
     * in loads entertainment, and STILL without headphones loads recent apps.
     */
    public void reload() {
        ActivityReceiver.getActivity(getContext(), new Callback<DetectedActivity>() {
            @Override
            public void call(@Nullable DetectedActivity result) {
                // With no activity result, the choice rests only on the headphone state.
                if (result == null) {
                    if (headphonesConnected) {
                        loadApps(AppCategory.CATEGORY_ENTERTAINMENT);
                    } else {
                        getUsedApps();
                    }
                } else {
                    // Vehicle, bicycle, foot, walking and running return, keeping their category
                    // row. Any other type gets the headphone row (entertainment) or recent apps
                    // below instead.
                    switch (result.getType()) {
                        case DetectedActivity.IN_VEHICLE:
                        case DetectedActivity.ON_BICYCLE:
                            loadApps(AppCategory.CATEGORY_TRAVEL);
                            return;
                        case DetectedActivity.ON_FOOT:
                        case DetectedActivity.WALKING:
                            loadApps(AppCategory.CATEGORY_TRANSPORTATION);
                            return;
                        case DetectedActivity.RUNNING:
                            loadApps(AppCategory.CATEGORY_HEALTH_AND_FITNESS);
                            return;
                        default:
                            break;
                    }
                    if (headphonesConnected) {
                        loadApps(AppCategory.CATEGORY_ENTERTAINMENT);
                    } else {
                        getUsedApps();
                    }
                }
            }
        });
    }

    /**
     * A clearing event hides the card, but the playback-state switch below can change that again:
     * STOPPED hides the card, PAUSED or PLAYING shows it, and any other state keeps the first
     * choice.
     */
    @Subscribe
    public void mediaReceived(NotificationReceiver.MediaInfo mediaInfo) {
        findViewById(R.id.media_card).setVisibility(mediaInfo.isClearing() ? View.GONE : View.VISIBLE);
        ImageView artwork = findViewById(R.id.media_card_artwork);
        TextView title = findViewById(R.id.media_card_name);
        TextView artist = findViewById(R.id.media_card_artist);
        // Without an editor, the previous artwork and texts stay. With one, missing artwork falls
        // back to the default artwork and a missing title or artist falls back to the unknown
        // string.
        if (mediaInfo.getEditor() != null) {
            RemoteController.MetadataEditor metadata = mediaInfo.getEditor();
            artwork.setImageBitmap(metadata.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, resolveDefaultArtwork()));
            title.setText(metadata.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, getResources().getString(R.string.unknown)));
            artist.setText(metadata.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, getResources().getString(R.string.unknown)));
        }
        ImageButton playPause = findViewById(R.id.media_card_play_pause);
        // The tag records whether playback is running; the play/pause click handler reads it to
        // choose between pause and play.
        switch (mediaInfo.getState()) {
            case RemoteControlClient.PLAYSTATE_STOPPED:
                playPause.setImageResource(R.drawable.ic_play_arrow_grey_800_24dp);
                findViewById(R.id.media_card).setVisibility(View.GONE);
                playPause.setTag(false);
                break;
            case RemoteControlClient.PLAYSTATE_PAUSED:
                playPause.setImageResource(R.drawable.ic_play_arrow_grey_800_24dp);
                playPause.setTag(false);
                findViewById(R.id.media_card).setVisibility(View.VISIBLE);
                break;
            case RemoteControlClient.PLAYSTATE_PLAYING:
                playPause.setImageResource(R.drawable.ic_pause_grey_800_24dp);
                playPause.setTag(true);
                findViewById(R.id.media_card).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Fills the suggested row with recent apps, using UsageStatsManager from API 22 and
     * AppStatsCompat below it. Any exception from the API 22 path, including the one it throws
     * when the service is missing, falls back to the older path, which clears the row first, so
     * partly added buttons are discarded.
     */
    public void getUsedApps() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                getUsedAppsApi22();
            } else {
                getUsedAppsBelow22();
            }
        } catch (Exception e) {
            e.printStackTrace();
            getUsedAppsBelow22();
        }
    }

    /**
     * Persists the dropped item through Preferences and redraws the pinned row.
     */
    private void saveItem(Intent intent) {
        AppItem item = new AppItem(intent);
        Preferences.saveItem(getContext(), item);
        updateLayoutState();
    }

    // Media stuff

    private void setupMedia() {
        // The card starts hidden until mediaReceived shows it.
        findViewById(R.id.media_card).setVisibility(View.GONE);
        // Tapping the card toggles the control strip between visible and gone.
        findViewById(R.id.media_card).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout controls = findViewById(R.id.media_card_controls);
                controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.media_card_skip_previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendIntent(NotificationReceiver.MEDIA_ACTION_PREVIOUS);
            }
        });
        findViewById(R.id.media_card_play_pause).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag means no playback state has been received yet, so the first tap
                // counts as play. The icon and tag flip at once instead of waiting for the next
                // media event.
                if (v.getTag() != null) {
                    boolean playing = (boolean) v.getTag();
                    if (playing) {
                        sendIntent(NotificationReceiver.MEDIA_ACTION_PAUSE);
                        ((ImageView) v).setImageResource(R.drawable.ic_play_arrow_grey_800_24dp);
                        v.setTag(false);
                    } else {
                        sendIntent(NotificationReceiver.MEDIA_ACTION_PLAY);
                        ((ImageView) v).setImageResource(R.drawable.ic_pause_grey_800_24dp);
                        v.setTag(true);
                    }
                } else {
                    sendIntent(NotificationReceiver.MEDIA_ACTION_PLAY);
                    ((ImageView) v).setImageResource(R.drawable.ic_pause_grey_800_24dp);
                    v.setTag(true);
                }
            }
        });
        findViewById(R.id.media_card_skip_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendIntent(NotificationReceiver.MEDIA_ACTION_NEXT);
            }
        });
        ImageView artwork = findViewById(R.id.media_card_artwork);
        // If the asset cannot be opened, resolveDefaultArtwork returns null and the artwork view
        // shows nothing.
        artwork.setImageBitmap(resolveDefaultArtwork());
    }

    /**
     * Broadcasts MEDIA_ACTION with one of NotificationReceiver's MEDIA_ACTION_* ids in
     * MEDIA_ID_EXTRA.
     */
    private void sendIntent(int id) {
        Intent intent = new Intent(NotificationReceiver.MEDIA_ACTION);
        intent.putExtra(NotificationReceiver.MEDIA_ID_EXTRA, id);
        getContext().sendBroadcast(intent);
    }

    // State stuff

    private void loadApps(int category) {
        // An empty category list falls back to recent apps.
        CategoryDBManager manager = new CategoryDBManager(getContext());
        String apps[] = manager.getPackages(category);
        if (apps.length == 0) {
            getUsedApps();
        } else {
            // The row is cleared only when the category has packages; the fallback to recent apps
            // clears the row itself.
            LinearLayout used_apps = findViewById(R.id.home_usage_apps);
            used_apps.removeAllViews();
            View span1 = new View(getContext());
            used_apps.addView(span1, generateSpanParams());
            IconsHandler handler = new IconsHandler(getContext());
            int counter = 0;
            // Packages with no launch intent, or whose icon lookup throws NullPointerException,
            // are skipped without counting, and the loop stops after five buttons. For example,
            // with seven packages where the second has no launch intent, the buttons come from
            // packages one and three through six.
            for (String app : apps) {
                ImageButton btn = actionButton();
                try {
                    Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(app);
                    Drawable icon = handler.getDrawableIconForPackage(intent.getComponent(), new UserHandle());
                    btn.setImageDrawable(icon);
                } catch (NullPointerException npe) {
                    continue;
                }
                counter++;
                // The tag holds the package name, and the click resolves the launch intent again
                // when tapped.
                btn.setTag(app);
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(getContext().getPackageManager().getLaunchIntentForPackage(v.getTag().toString()));
                    }
                });
                used_apps.addView(btn, generateParams());
                View span = new View(getContext());
                used_apps.addView(span, generateSpanParams());
                if (counter == 5) break;
            }
        }
    }

    /**
     * Fixed 64dp width at full row height; for example, this is 128px at 320dpi.
     */
    @NonNull
    private LinearLayout.LayoutParams generateParams() {
        return new LinearLayout.LayoutParams(dpToPx(64), LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Zero width with weight 1, so all spans share equally the space left after the fixed-width
     * buttons.
     */
    @NonNull
    private LinearLayout.LayoutParams generateSpanParams() {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
    }

    /**
     * Asks AppStatsCompat for 5 components and skips the launcher's own package and any component
     * whose icon lookup throws, so the row can hold fewer entries than requested. Components
     * launch through an explicit intent, as in the pinned row.
     */
    private void getUsedAppsBelow22() {
        LinearLayout used_apps = findViewById(R.id.home_usage_apps);
        used_apps.removeAllViews();
        View span1 = new View(getContext());
        used_apps.addView(span1, generateSpanParams());
        IconsHandler handler = new IconsHandler(getContext());
        for (ComponentName componentName : AppStatsCompat.getPackages(getContext(), 5)) {
            if (componentName.getPackageName().equals("com.valritix.fflauncher2")) continue;
            ImageButton btn = actionButton();
            try {
                Drawable icon = handler.getDrawableIconForPackage(componentName, new UserHandle());
                btn.setImageDrawable(icon);
            } catch (NullPointerException npe) {
                continue;
            }
            btn.setTag(componentName);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComponentName c = (ComponentName) v.getTag();
                    Intent intent = new Intent();
                    intent.setComponent(c);
                    getContext().startActivity(intent);
                }
            });
            used_apps.addView(btn, generateParams());
            View span = new View(getContext());
            used_apps.addView(span, generateSpanParams());
        }
    }

    /**
     * Queries daily usage buckets for the past week and shows at most five distinct packages, most
     * recently used first. A missing service throws, so getUsedApps falls back; an empty result
     * falls back to the older path directly.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void getUsedAppsApi22() throws Exception {
        LinearLayout used_apps = findViewById(R.id.home_usage_apps);
        used_apps.removeAllViews();
        View span1 = new View(getContext());
        used_apps.addView(span1, generateSpanParams());
        UsageStatsManager usageStatsManager = (UsageStatsManager) getContext().getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) throw new Exception();
        // endTime is now; the same Calendar is then moved back seven days to give startTime.
        Calendar cal = Calendar.getInstance();
        long endTime = cal.getTimeInMillis();
        cal.add(Calendar.DATE, -7);
        long startTime = cal.getTimeInMillis();
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
        // Sorts by lastTimeUsed, newest first, because rhs is compared before lhs; for example,
        // times 300, 100, 200 sort to 300, 200, 100.
        Collections.sort(stats, new Comparator<UsageStats>() {
            @Override
            public int compare(UsageStats lhs, UsageStats rhs) {
                return Long.compare(rhs.getLastTimeUsed(), lhs.getLastTimeUsed());
            }
        });
        int counter = 0;
        // Daily buckets list an app once for each day it was used; only its newest entry shows.
        Set<String> listed = new HashSet<>();
        IconsHandler handler = new IconsHandler(getContext());
        if (stats.size() != 0) {
            for (int i = 0; i < stats.size(); i++) {
                UsageStats usageStats = stats.get(i);
                if (usageStats.getPackageName().equals("com.valritix.fflauncher2")) continue;
                if (!listed.add(usageStats.getPackageName())) continue;
                ImageButton btn = actionButton();
                try {
                    final PackageManager packageManager = getContext().getPackageManager();
                    // A package without a launch intent makes getComponent throw and is skipped.
                    // It is already in listed, so its older daily entries are skipped too.
                    Intent intent = packageManager.getLaunchIntentForPackage(usageStats.getPackageName());
                    Drawable icon = handler.getDrawableIconForPackage(intent.getComponent(), new UserHandle());
                    btn.setImageDrawable(icon);
                } catch (NullPointerException npe) {
                    continue;
                }
                counter++;
                // The whole UsageStats object is the tag; the click reads its package name to
                // build the launch intent.
                btn.setTag(usageStats);
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UsageStats stats1 = (UsageStats) v.getTag();
                        getContext().startActivity(getContext().getPackageManager().getLaunchIntentForPackage(stats1.getPackageName()));
                    }
                });
                used_apps.addView(btn, generateParams());
                View span = new View(getContext());
                used_apps.addView(span, generateSpanParams());
                if (counter == 5) break;
            }
        } else {
            getUsedAppsBelow22();
        }
    }

    /**
     * Builds the icon-fitting button used by the pinned row and by every suggested-row path.
     */
    private ImageButton actionButton() {
        ImageButton img = new ImageButton(getContext());
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Removes the default button background.
        img.setBackgroundColor(Color.TRANSPARENT);
        return img;
    }

    /**
     * Scales by densityDpi / 160 and truncates; for example, 64dp is 64 * 3 = 192px at 480dpi and
     * 64 * 1.5 = 96px at 240dpi.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Reads default_artwork.png from the app's assets and returns null if the file cannot be
     * opened; callers pass that null on as the artwork.
     */
    @Nullable
    private Bitmap resolveDefaultArtwork() {
        AssetManager assets = getContext().getAssets();
        Bitmap bitmap = null;
        try {
            InputStream stream = assets.open("default_artwork.png");
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (IOException ignored) {

        }
        return bitmap;
    }
}
