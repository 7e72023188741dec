/*
 * Holds one lazily created push-registration object, shared by all calls. start, add and remove
 * forward to it and do nothing before init. checkAdd reports the object's registration flag, or
 * false when no object exists.
 */
package com.norvano.syronor;

import android.app.Activity;

import jp.syronor.kemcosupportlibraly.syronorGCM;

/**
 * Only the first init creates the instance. Later calls with another sender ID are ignored.
 */
public class GCMHandler
{
    private static syronorGCM gcm = null;

    public static void init( Activity activity, String senderID )
    {
        if( gcm == null )
        {
            gcm = new syronorGCM( activity, senderID );
        }
    }

    public static void start()
    {
        if( gcm != null )
        {
            gcm.startGCMcheck();
        }
    }

    public static void add()
    {
        if( gcm != null )
        {
            gcm.gcm_add();
        }
    }

    public static void remove()
    {
        if( gcm != null )
        {
            gcm.gcm_delete();
        }
    }

    public static boolean checkAdd()
    {
        // The flag is read directly from the object, so it reflects whatever that object has
        // recorded so far.
        return ( gcm != null ) ? gcm.bGCM_OK : false;
    }
}
