package com.valritix.fflauncher2.util;

import android.os.Process;

/**
 * A user profile as the launcher lists it: the profile's serial number and its system handle.
 * Without arguments it is the app's own user.
 */
public class UserHandle {
    private long serialNumber;
    private android.os.UserHandle realHandle;

    public UserHandle(long serialNumber, android.os.UserHandle realHandle) {
        this.serialNumber = serialNumber;
        this.realHandle = realHandle;
    }

    public UserHandle() {
        this(0, Process.myUserHandle());
    }

    public android.os.UserHandle getRealHandle() {
        return realHandle;
    }
}
