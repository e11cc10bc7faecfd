// Stand-in for the awareness service's fence, which is not served: the headphone state it waits for.
package com.google.android.gms.awareness.fence;

public class AwarenessFence {
    private final int headphoneState;

    AwarenessFence(int headphoneState) {
        this.headphoneState = headphoneState;
    }

    public int getHeadphoneState() {
        return headphoneState;
    }
}
