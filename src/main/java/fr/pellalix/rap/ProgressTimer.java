package fr.pellalix.rap;

import android.os.Handler;

/**
 * Runs a task every interval while running is set; whoever starts it posts task once and sets
 * running, whoever stops it removes task and clears running.
 */
final class ProgressTimer {
    final Handler handler = new Handler();
    /**
     * Two runs per second.
     */
    final long interval = 500L;
    boolean running;
    final Runnable task;

    ProgressTimer(final Runnable runnable) {
        this.task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Clearing running stops the chain after the current run even if task was never
                // removed.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
