// Stand-in for the awareness service's headphone states, which are not served.
package com.google.android.gms.awareness.state;

public interface HeadphoneState {
    int PLUGGED_IN = 1;
    int UNPLUGGED = 2;
}
