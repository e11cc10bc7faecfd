// Stand-in for the awareness service's fence client, which is not served. A headphone fence
// follows the system's headset-plug broadcast: on each one it sends the fence's PendingIntent with
// the fence key and state, which FenceState.extract reads back. A fence added again under the same
// key replaces the earlier one; a removed fence sends nothing more.
package com.google.android.gms.awareness;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.awareness.state.HeadphoneState;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FenceClient {
    private static final Map<String, BroadcastReceiver> fences = new HashMap<>();
    private static Context registeredOn;
    private final Context context;

    FenceClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> updateFences(FenceUpdateRequest request) {
        if (registeredOn != context) {
            fences.clear();
            registeredOn = context;
        }
        for (final FenceUpdateRequest.Fence fence : request.getFences()) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int state = intent.getIntExtra("state", 0) == 1 ? HeadphoneState.PLUGGED_IN : HeadphoneState.UNPLUGGED;
                    Intent fillIn = FenceState.fillIn(fence.key, state == fence.fence.getHeadphoneState() ? FenceState.TRUE : FenceState.FALSE);
                    try {
                        fence.pendingIntent.send(context, 0, fillIn);
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }
            };
            BroadcastReceiver old = fences.put(fence.key, receiver);
            if (old != null) {
                context.unregisterReceiver(old);
            }
            context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        }
        for (String key : request.getRemovedKeys()) {
            BroadcastReceiver old = fences.remove(key);
            if (old != null) {
                context.unregisterReceiver(old);
            }
        }
        return Tasks.forResult(null);
    }
}
