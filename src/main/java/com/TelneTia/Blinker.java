package com.TelneTia;

import android.os.Handler;

/**
 * Runs a runnable every interval while running is set; the caller starts and stops it through
 * handler and task.
 */
public class Blinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) handler.postDelayed(this, interval);
            }
        };
    }
}
