/*
 * Stand-in for the Google Analytics v3 SDK's tracker (the analytics service is not here): a hit is
 * dropped while the app is opted out, and otherwise sent to the log under the tag GAV3.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker
{
    private final Context mContext;

    Tracker( Context context )
    {
        mContext = context;
    }

    public void send( Map<String, String> params )
    {
        if( !GoogleAnalytics.getInstance( mContext ).getAppOptOut() )
        {
            Log.i( "GAV3", new TreeMap<String, String>( params ).toString() );
        }
    }
}
