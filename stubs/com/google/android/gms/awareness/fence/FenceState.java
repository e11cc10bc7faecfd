// Stand-in for the awareness service's fence state, which is not served: the key and state that
// FenceClient puts into the fence's PendingIntent.
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public class FenceState {
    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;
    private static final String EXTRA_KEY = "com.google.android.gms.awareness.fence.KEY";
    private static final String EXTRA_STATE = "com.google.android.gms.awareness.fence.STATE";

    private final String fenceKey;
    private final int currentState;

    private FenceState(String fenceKey, int currentState) {
        this.fenceKey = fenceKey;
        this.currentState = currentState;
    }

    /**
     * fillIn exists only in this stub: FenceClient writes the key and state as plain extras, and
     * extract reads them back.
     */
    public static Intent fillIn(String fenceKey, int state) {
        return new Intent().putExtra(EXTRA_KEY, fenceKey).putExtra(EXTRA_STATE, state);
    }

    public static FenceState extract(Intent intent) {
        return new FenceState(intent.getStringExtra(EXTRA_KEY), intent.getIntExtra(EXTRA_STATE, UNKNOWN));
    }

    public String getFenceKey() {
        return fenceKey;
    }

    public int getCurrentState() {
        return currentState;
    }
}
