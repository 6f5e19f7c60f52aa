package com.velsafen.tafsir.coran;

import android.os.Handler;

/**
 * Runs a task every interval while running. Callers post runnable to start it and remove it from
 * handler to stop it; the runnable re-posts itself only while running is set.
 */
final class BlinkTimer
{
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable runnable;
    boolean running;

    BlinkTimer(final Runnable task)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                if(running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
