/*
 * Repeats a task on the main looper: the tick runs the task, then posts itself again half a second
 * later, until stop() removes it.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkHelper(Runnable task) {
        this.task = task;
    }

    void start() {
        // Removing a pending tick first keeps repeated start() calls from running two chains; the
        // first run comes one full interval after start, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
