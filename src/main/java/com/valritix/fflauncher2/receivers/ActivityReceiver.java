package com.valritix.fflauncher2.receivers;

import android.content.Context;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valritix.fflauncher2.util.Callback;

/**
 * Asks the awareness snapshot for what the user is doing.
 */
public class ActivityReceiver {

    /**
     * Calls back on the main thread with the most probable activity, or with null when none can be
     * had.
     */
    public static void getActivity(Context context, final Callback<DetectedActivity> callback) {
        Awareness.getSnapshotClient(context).getDetectedActivity()
                .addOnSuccessListener(new OnSuccessListener<DetectedActivityResponse>() {
                    @Override
                    public void onSuccess(DetectedActivityResponse response) {
                        callback.call(response.getActivityRecognitionResult().getMostProbableActivity());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.call(null);
                    }
                });
    }
}
