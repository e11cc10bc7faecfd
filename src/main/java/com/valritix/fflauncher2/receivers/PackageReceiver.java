/*
 * Handles package broadcasts. For an added package it looks up the package's category on a
 * thread-pool thread through AppCategory and stores it in CategoryDBManager if that package has no
 * entry yet. The intent is then posted on the default EventBus without waiting for the lookup. The
 * exception is an added-package intent with no data, which returns before posting.
 */
package com.valritix.fflauncher2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.valritix.fflauncher2.applist.AppCategory;
import com.valritix.fflauncher2.applist.CategoryDBManager;
import com.valritix.fflauncher2.util.Callback;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            if (intent.getData() == null)
                return;
            // The data URI reads package:<name>, so removing the prefix leaves the bare name, e.g.
            // package:com.example.app becomes com.example.app.
            final String pack = intent.getData().toString().replace("package:", "");
            new AppCategory(new Callback<HashMap<String, Integer>>() {
                @Override
                public void call(@Nullable HashMap<String, Integer> result) {
                    // The callback may get null, and a map without this package stores nothing. An
                    // existing entry is never overwritten.
                    if (result != null && result.containsKey(pack)) {
                        CategoryDBManager manager = new CategoryDBManager(context);
                        if (!manager.containsPackage(pack))
                            manager.register(pack, result.get(pack));
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pack);
        }
        EventBus.getDefault().post(intent);
    }
}
