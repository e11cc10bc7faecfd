// Stand-in for the awareness service's snapshot client, which is not served. There is no activity
// sensor here: it answers with the activity that a test's own call has set, and fails while none is.
package com.google.android.gms.awareness;

import android.os.SystemClock;

import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotClient {
    private static DetectedActivity detectedActivity;

    public static void setDetectedActivity(DetectedActivity activity) {
        detectedActivity = activity;
    }

    public Task<DetectedActivityResponse> getDetectedActivity() {
        if (detectedActivity == null) {
            return Tasks.forException(new IllegalStateException("No detected activity"));
        }
        return Tasks.forResult(new DetectedActivityResponse(new ActivityRecognitionResult(detectedActivity,
                System.currentTimeMillis(), SystemClock.elapsedRealtime())));
    }
}
