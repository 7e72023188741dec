/*
 * Stand-in for the cocos2d-x engine's helper (the engine is not rebuilt): it keeps the running
 * activity and a stand-in GL thread, a single thread that runs queued work in order.
 */
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxHelper
{
    private static Activity sActivity = null;
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor( new ThreadFactory()
    {
        @Override
        public Thread newThread( Runnable runnable )
        {
            return new Thread( runnable, "GLThread" );
        }
    } );

    static void init( Activity activity )
    {
        sActivity = activity;
    }

    public static Activity getActivity()
    {
        return sActivity;
    }

    // Queued, never run inline, as the engine runs it on the next frame of the GL thread.
    public static void runOnGLThread( Runnable runnable )
    {
        sGLThread.execute( runnable );
    }
}
