// Stand-in for the awareness service's fence request, which is not served: the fences to add and
// the keys of those to remove.
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.List;

public class FenceUpdateRequest {
    private final List<Fence> fences;
    private final List<String> removedKeys;

    private FenceUpdateRequest(List<Fence> fences, List<String> removedKeys) {
        this.fences = fences;
        this.removedKeys = removedKeys;
    }

    /**
     * These getters and the public Fence class exist only in this stub, so that FenceClient can
     * read back the fences and keys the builder collected.
     */
    public List<String> getRemovedKeys() {
        return removedKeys;
    }

    public List<Fence> getFences() {
        return fences;
    }

    public static class Fence {
        public final String key;
        public final AwarenessFence fence;
        public final PendingIntent pendingIntent;

        Fence(String key, AwarenessFence fence, PendingIntent pendingIntent) {
            this.key = key;
            this.fence = fence;
            this.pendingIntent = pendingIntent;
        }
    }

    public static class Builder {
        private final List<Fence> fences = new ArrayList<>();
        private final List<String> removedKeys = new ArrayList<>();

        public Builder addFence(String key, AwarenessFence fence, PendingIntent pendingIntent) {
            fences.add(new Fence(key, fence, pendingIntent));
            return this;
        }

        public Builder removeFence(String key) {
            removedKeys.add(key);
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(fences, removedKeys);
        }
    }
}
