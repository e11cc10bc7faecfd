/*
 * Runs a repeating tick on an AsyncTask. Each round the background loop calls the optional
 * callAsync callback on its own thread, then triggers the optional callback on the main thread,
 * then sleeps for interval milliseconds. While paused the loop only sleeps. stop() ends it for
 * good: calling start() afterwards only clears paused and does not run the task again.
 */
package com.valritix.fflauncher2.util;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

public class Timer {

    private static class Task extends AsyncTask<Void, Void, Void> {

        private long interval;
        private Callback<Void> callback;
        private Callback<Void> callAsync;

        // Volatile, as pause and resume set it from another thread than the loop's.
        private volatile boolean paused;

        @Override
        protected Void doInBackground(Void... params) {
            // The loop ends only when a callback or the sleep throws. cancel(true) in stop()
            // interrupts the thread, and the sleep, which a paused loop takes too, then throws
            // InterruptedException.
            while (true) {
                try {
                    if (!paused) {
                        if (callAsync != null)
                            callAsync.call(null);
                        // publishProgress leads to onProgressUpdate on the main thread, so
                        // callback runs there while callAsync runs on the worker thread.
                        publishProgress();
                    }
                    Thread.sleep(interval);
                } catch (Exception e) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (callback != null)
                callback.call(null);
        }
    }

    public Timer() {
        // Defaults to 100 ms, which is at most ten ticks a second.
        this(100);
    }

    public Timer(long interval) {
        task = new Task();
        task.interval = interval;
        task.callback = null;
    }

    private Task task;
    private boolean started = false;

    public long getInterval() {
        return task.interval;
    }

    public void setInterval(long interval) {
        // The loop reads interval before each sleep, so a change applies from the next round.
        task.interval = interval;
    }

    public void setCallback(@Nullable Callback<Void> callback) {
        task.callback = callback;
    }

    public void start() {
        // A second start only unpauses, because the same task is never executed twice.
        if (started) {
            task.paused = false;
            return;
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        started = true;
    }

    public void pause() {
        task.paused = true;
    }

    public void resume() {
        if (!started) start();
        else {
            task.paused = false;
        }
    }

    public void stop() {
        task.cancel(true);
    }

    public void callAsync(Callback<Void> callback) {
        task.callAsync = callback;
    }

}
