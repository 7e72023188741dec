/*
 * Stand-in for the Google Analytics v3 SDK, which is not served (the analytics service is not here
 * either): called members only. It keeps the app's opt-out, which every Tracker honours.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics
{
    private static GoogleAnalytics sInstance;
    private volatile boolean mAppOptOut = false;

    public static synchronized GoogleAnalytics getInstance( Context context )
    {
        if( sInstance == null )
        {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setAppOptOut( boolean optOut )
    {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut()
    {
        return mAppOptOut;
    }
}
