package com.allefen.jassmanak;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms between start() and stop(). */
class BlinkTimer
{
    /**
     * The first tick comes one full interval after start(), not at once.
     */
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            // Each run posts the next one, so ticks keep coming until stop() removes the pending
            // post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    /** Starts ticking; a running timer starts over, so it never ticks twice as fast. */
    void start()
    {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop()
    {
        handler.removeCallbacks(loop);
    }
}
