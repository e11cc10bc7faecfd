// Stand-in for the awareness service's headphone fence, which is not served.
package com.google.android.gms.awareness.fence;

public class HeadphoneFence {
    public static AwarenessFence during(int headphoneState) {
        return new AwarenessFence(headphoneState);
    }
}
