package com.Alnonor.Williams.Songs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while isRunning. The owner starts it by posting
 * tick and setting isRunning, and stops it by removing tick and clearing isRunning.
 */
public class BlinkTimer {
    /**
     * The main looper runs every tick on the UI thread, whichever thread creates the timer, so
     * action may touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    public boolean isRunning;
    public final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                // A tick that was already queued when the timer stopped must not blink once more.
                if (!isRunning) {
                    return;
                }
                action.run();
                // The next tick is queued only after action returns, so a slow action stretches
                // the period beyond 500 ms.
                handler.postDelayed(this, interval);
            }
        };
    }
}
