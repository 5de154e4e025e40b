package com.elrizo.HindiSongsCollections;

import android.os.Handler;
import android.os.Looper;

//
// Runs a UI task every half second on the main thread until stopped (blinks the time while paused).
//
public final class BlinkTimer
{
    private static final long INTERVAL = 500;

    private final Runnable task;
    private final Handler handler = new Handler( Looper.getMainLooper() );
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            handler.postDelayed( this, INTERVAL );
        }
    };

    public BlinkTimer( Runnable task )
    {
        this.task = task;
    }

    public void start()
    {
        if ( !running )
        {
            running = true;
            handler.post( tick );
        }
    }

    public void stop()
    {
        handler.removeCallbacks( tick );
        running = false;
    }
}
