/*
 * Stand-in for Google Play services' availability check: available when the device (under
 * Robolectric, its package manager) has the Play services package installed and enabled.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil
{
    static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable( Context context )
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo( PLAY_SERVICES_PACKAGE, 0 );
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** The errors that the user can mend by installing, updating or enabling Play services. */
    public static boolean isUserRecoverableError( int errorCode )
    {
        switch( errorCode )
        {
        case ConnectionResult.SERVICE_MISSING:
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
        case ConnectionResult.SERVICE_DISABLED:
        case ConnectionResult.SERVICE_INVALID:
            return true;
        default:
            return false;
        }
    }
}
