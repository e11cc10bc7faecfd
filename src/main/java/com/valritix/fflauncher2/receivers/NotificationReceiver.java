/*
 * Relays status-bar notifications and the legacy RemoteController media client as events on the
 * default EventBus. Clearable notifications become NotificationInfo per-package deltas: +1 when
 * posted or found active at connect, and -1 when removed. Each RemoteController callback posts a
 * fresh MediaInfo that holds only the values that callback receives. Media commands come in as a
 * MEDIA_ACTION broadcast carrying a MEDIA_ID_EXTRA code, or through sendKey, and go to the client
 * as a key down/up pair. onCreate creates the controller and registers the receiver, and onDestroy
 * undoes both.
 */
package com.valritix.fflauncher2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RemoteController;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import com.valritix.fflauncher2.R;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NotificationReceiver extends NotificationListenerService implements RemoteController.OnClientUpdateListener {

    /**
     * Action for the inner broadcast receiver. The command code goes in MEDIA_ID_EXTRA as one of
     * the MEDIA_ACTION_* values below.
     */
    public static final String MEDIA_ACTION = "media_action";
    public static final String MEDIA_ID_EXTRA = "media_id_extra";

    /**
     * Codes that sendKey understands. Any other value, including the 0 that a missing extra
     * yields, sends nothing.
     */
    public static final int MEDIA_ACTION_PREVIOUS = 1;
    public static final int MEDIA_ACTION_PLAY = 2;
    public static final int MEDIA_ACTION_PAUSE = 3;
    public static final int MEDIA_ACTION_NEXT = 4;

    /**
     * Set only when the AudioManager exists and null otherwise. sendKey checks it, and onDestroy
     * uses it to decide whether there is anything to unregister.
     */
    private RemoteController controller;

    @Override
    public void onCreate() {
        super.onCreate();
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (manager != null) {
            // The service is both the context and the OnClientUpdateListener, so client updates
            // arrive in the onClient* methods below.
            controller = new RemoteController(this, this);
            // Asks for metadata artwork bitmaps of at most 64 by 64 pixels.
            controller.setArtworkConfiguration(64, 64);
            manager.registerRemoteController(controller);
            // The receiver is registered only inside this branch, which is why onDestroy
            // unregisters it under the same non-null checks.
            registerReceiver(mediaActionReceiver, new IntentFilter(MEDIA_ACTION));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (manager != null && controller != null) {
            manager.unregisterRemoteController(controller);
            unregisterReceiver(mediaActionReceiver);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Only clearable notifications are counted, so non-clearable ones never change a package's
        // count.
        if (sbn.isClearable())
            EventBus.getDefault().post(new NotificationInfo(sbn.getPackageName(), 1));
        // A notification whose id equals the app's test id is also posted whole, so a subscriber
        // receives the StatusBarNotification itself.
        if (sbn.getId() == R.id.notification_test_id) {
            EventBus.getDefault().post(sbn);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Mirrors onNotificationPosted with -1. A subscriber summing values per package gets back
        // to 0 once that package's clearable notifications are all gone.
        if (sbn.isClearable())
            EventBus.getDefault().post(new NotificationInfo(sbn.getPackageName(), -1));
    }

    @Override
    public void onListenerConnected() {
        // Replays each active clearable notification as +1 when the listener binds, since
        // onNotificationPosted is not called for notifications already showing.
        for (StatusBarNotification sbn : getActiveNotifications())
            if (sbn.isClearable())
                EventBus.getDefault().post(new NotificationInfo(sbn.getPackageName(), 1));
    }

    @Override
    public void onClientChange(boolean clearing) {
        // Only clearing is set; every other MediaInfo field keeps its default.
        new MediaInfo().setClearing(clearing).post();
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        new MediaInfo().setState(state).post();
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        // This overload also carries position and speed, e.g. state with currentPos 42000 ms and
        // speed 1.0 in one event.
        new MediaInfo().setState(state).setCurrentPos(currentPosMs).setSpeed(speed).post();
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        // The flags are the client's supported transport controls as a bitmask.
        new MediaInfo().setFlags(transportControlFlags).post();
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        // The editor is passed on as is, and subscribers read track metadata from it.
        new MediaInfo().setEditor(metadataEditor).post();
    }

    /**
     * Maps a MEDIA_ACTION_* code to its media key code and sends a down event then an up event,
     * which together form one key press. An unknown code leaves both events null and sends
     * nothing, and nothing is sent while the controller is null.
     */
    @Subscribe
    public void sendKey(int action) {
        if (controller != null) {
            KeyEvent down = null;
            KeyEvent up = null;
            switch (action) {
                case MEDIA_ACTION_PLAY:
                    down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
                    up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
                    break;
                case MEDIA_ACTION_PAUSE:
                    down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
                    up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
                    break;
                case MEDIA_ACTION_NEXT:
                    down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                    up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                    break;
                case MEDIA_ACTION_PREVIOUS:
                    down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    break;
            }
            if (down != null && up != null) {
                controller.sendMediaKeyEvent(down);
                controller.sendMediaKeyEvent(up);
            }
        }
    }

    private BroadcastReceiver mediaActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is tested for null first so equals cannot throw.
            if (intent.getAction() != null && intent.getAction().equals(MEDIA_ACTION)) {
                int key = intent.getIntExtra(MEDIA_ID_EXTRA, 0);
                sendKey(key);
            }
        }
    };

    /**
     * Event for one notification change. value is +1 for a clearable notification posted or found
     * at connect, and -1 for one removed.
     */
    public static class NotificationInfo {

        public NotificationInfo(String packageName, int value) {
            this.packageName = packageName;
            this.value = value;
        }

        private String packageName;
        private int value;

        public String getPackageName() {
            return packageName;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Event for one RemoteController update. It is built with setters that each return this, so
     * calls chain, and is sent with post(). Fields the callback did not set stay at their defaults
     * of 0, false or null, so a 0 state may simply mean that callback did not report one.
     */
    public static class MediaInfo {

        public MediaInfo() {
        }

        private int state = 0;
        private long currentPos = 0;
        private float speed = 0f;
        private RemoteController.MetadataEditor editor = null;
        private int flags = 0;
        private boolean clearing = false;

        public int getState() {
            return state;
        }

        public MediaInfo setState(int state) {
            this.state = state;
            return this;
        }

        public long getCurrentPos() {
            return currentPos;
        }

        public MediaInfo setCurrentPos(long currentPos) {
            this.currentPos = currentPos;
            return this;
        }

        public float getSpeed() {
            return speed;
        }

        public MediaInfo setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        @Nullable
        public RemoteController.MetadataEditor getEditor() {
            return editor;
        }

        public MediaInfo setEditor(RemoteController.MetadataEditor editor) {
            this.editor = editor;
            return this;
        }

        public int getFlags() {
            return flags;
        }

        public MediaInfo setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public boolean isClearing() {
            return clearing;
        }

        public MediaInfo setClearing(boolean clearing) {
            this.clearing = clearing;
            return this;
        }

        public void post() {
            // Posts this very instance on the default EventBus.
            EventBus.getDefault().post(this);
        }

        @Override
        public String toString() {
            // Locale.US fixes the number format, e.g. speed 1.5 prints as 1.500000 and not with a
            // comma decimal.
            return String.format(Locale.US,
                    "[State=%s, CurrentPos=%d, Speed=%f, Flags=%d, Clearing=%s, MetadataEditor=%s]",
                    state, currentPos, speed,
                    flags, String.valueOf(clearing),
                    (editor != null) ? editor.toString() : "null");
        }
    }
}
