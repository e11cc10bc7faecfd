/*
 * Robolectric shadow of LauncherApps whose startMainActivity starts nothing. It appends the
 * component to the static started list, or throws ActivityNotFoundException when the package
 * equals broken. This class never clears either static field.
 */
package com.valritix.fflauncher2;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;

import java.util.ArrayList;
import java.util.List;

/** LauncherApps that records the activities it starts, and fails for the package named broken. */
@Implements(LauncherApps.class)
public class RecordingLauncherApps extends ShadowLauncherApps {
    static final List<ComponentName> started = new ArrayList<>();
    static String broken;

    @Implementation
    protected void startMainActivity(ComponentName component, UserHandle user, Rect sourceBounds, Bundle options) {
        // While broken is null, equals is false for every package, so every start is recorded.
        if (component.getPackageName().equals(broken)) throw new ActivityNotFoundException(broken);
        started.add(component);
    }
}
