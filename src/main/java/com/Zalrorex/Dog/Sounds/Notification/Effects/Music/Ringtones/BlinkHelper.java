package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action over and over on the main thread, every <code>delay</code> ms, while
 * <code>running</code>. The owner starts it by posting <code>task</code> and setting
 * <code>running</code>.
 */
public class BlinkHelper
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int delay = 500;
    public boolean running;

    /**
     * Runs the action, then posts itself again after <code>delay</code> ms while running.
     */
    public final Runnable task;

    public BlinkHelper(final Runnable action)
    {
        task = new Runnable()
        {
            @Override
            public void run()
            {
                action.run();
                if (running)
                    handler.postDelayed(this, delay);
            }
        };
    }

    public void stop()
    {
        handler.removeCallbacks(task);
        running = false;
    }
}
