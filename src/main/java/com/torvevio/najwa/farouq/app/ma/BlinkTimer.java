/*
 * Ticks every 500 ms on the thread of the looper the handler was created on, using a task that
 * posts itself again after each tick.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.os.Handler;

/**
 * Runs a tick every interval on the handler's thread while running. The owner starts it by
 * posting task with a delay of interval and setting running, and stops it by removing task and
 * clearing running.
 */
class BlinkTimer {

    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;

    final Runnable task;

    BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                // A run already queued when running is cleared neither ticks nor posts again, so
                // the chain ends there.
                if (running) {
                    tick.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
