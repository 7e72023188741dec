/*
 * Stand-in for the Google Analytics v3 SDK's EasyTracker: one tracker for the app, whose activity
 * start and stop are app view hits that start and end the session.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker extends Tracker
{
    private static EasyTracker sInstance;

    private EasyTracker( Context context )
    {
        super( context );
    }

    public static synchronized EasyTracker getInstance( Context context )
    {
        if( sInstance == null )
        {
            sInstance = new EasyTracker( context.getApplicationContext() );
        }
        return sInstance;
    }

    public void activityStart( Activity activity )
    {
        sendAppView( activity, "start" );
    }

    public void activityStop( Activity activity )
    {
        sendAppView( activity, "end" );
    }

    private void sendAppView( Activity activity, String sessionControl )
    {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put( "&t", "appview" );
        hit.put( "&cd", activity.getClass().getName() );
        hit.put( "&sc", sessionControl );
        send( hit );
    }
}
