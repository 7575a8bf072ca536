/*
 * Repeats a task on the main thread's looper. start posts the first tick 500 ms later, each tick
 * runs the task and then posts itself again, and stop removes the pending tick so the chain ends.
 */
package com.fenrevan.bestsongmomoland2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing first means a second start restarts the delay instead of running two chains at
        // once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
