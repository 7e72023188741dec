/*
 * Wraps a single billing object for the game's native code. init creates it once and routes
 * purchase success and failure callbacks onto the GL thread, where native handlers run. Purchase
 * and restore requests are posted to the UI thread, and the point accessors use the object
 * directly on the caller's thread. sRequestBillingCalled and onResumeFromActivity give native code
 * a finish signal when the user returns from a purchase flow.
 */
package com.norvano.syronor;

import android.app.Activity;

import jp.syronor.billing.SyronorBilling;

import org.cocos2dx.lib.Cocos2dxHelper;

public class SyronorBillingHandler
{
    /**
     * Null until init finds an activity. Every method except getMonthlyPoint checks it.
     */
    private static SyronorBilling sSyronorBilling;
    /**
     * Set when a purchase request actually runs on the UI thread. Cleared, with native onFinish
     * called, by the next onResumeFromActivity.
     */
    private static boolean sRequestBillingCalled = false;

    //================================================================
    static public boolean init()
    {
        // Repeated calls skip creation, but still return true once the object exists.
        if( sSyronorBilling == null )
        {
            sRequestBillingCalled = false;

            Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null )
            {
                // The debug flag from native code is passed both as-is and negated, so the two
                // modes select opposite settings.
                sSyronorBilling = new SyronorBilling( activity, 0, 13000, isDebug(), !isDebug() );
                SyronorBilling.setCallback( new SyronorBilling.SyronorBillingCallback()
                    {
                        @Override
                        public void onBillingSuccess( final String itemID )
                        {
                            // The library calls back on its own thread. Hopping to the GL thread
                            // runs the native success handler on the game's thread.
                            Cocos2dxHelper.runOnGLThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    SyronorBillingHandler.onBillingSuccess( itemID );
                                }
                            } );
                        }

                        @Override
                        public void onBillingFailed( final String itemID )
                        {
                            Cocos2dxHelper.runOnGLThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    SyronorBillingHandler.onBillingFailed( itemID );
                                }
                            } );
                        }
                    } );
            }
        }

        // Unlike the other helpers' init, this reports whether billing exists at all, so it is
        // true on every call after the first success.
        return ( sSyronorBilling != null );
    }

    //================================================================
    static public boolean requestBilling( final String[] productIDList )
    {
        if( sSyronorBilling != null )
        {
            final Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null )
            {
                activity.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The flag is set inside the Runnable, so it is raised only once the
                            // request really starts.
                            sRequestBillingCalled = true;
                            sSyronorBilling.requestBilling( productIDList );
                        }
                    } );
                // true means the request was posted. Success or failure arrives later through the
                // callbacks.
                return true;
            }
        }

        return false;
    }

    //================================================================
    static public boolean requestRestore()
    {
        if( sSyronorBilling != null )
        {
            final Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null )
            {
                activity.runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Restore does not raise sRequestBillingCalled, so returning from a
                            // restore does not trigger onFinish.
                            sSyronorBilling.requestRestore();
                        }
                    } );
                return true;
            }
        }

        return false;
    }

    //================================================================
    static public int getPoint()
    {
        // Returns 0 before init, which callers cannot tell apart from a real balance of zero.
        return ( sSyronorBilling != null ) ?
                sSyronorBilling.getPoint() : 0;
    }

    //================================================================
    static public boolean setPoint( int value )
    {
        boolean result = false;

        if( sSyronorBilling != null )
        {
            // setPoint reports true whenever billing exists, since the library call returns
            // nothing to check.
            sSyronorBilling.setPoint( value );
            result = true;
        }

        return result;
    }

    //================================================================
    static public int appendPoint( int value )
    {
        // appendPoint and usePoint return whatever the library returns, or 0 without init.
        return ( sSyronorBilling != null ) ?
                sSyronorBilling.appendPoint( value ) : 0;
    }

    //================================================================
    static public int usePoint( int value )
    {
        return ( sSyronorBilling != null ) ?
                sSyronorBilling.usePoint( value ) : 0;
    }

    //================================================================
    static public int getMonthlyPoint()
    {
        int result = 0;

        Activity activity = Cocos2dxHelper.getActivity();
        if( activity != null )
        {
            // A static library call that needs only the activity, so it works even before init.
            result = SyronorBilling.getMonthlyPoint( activity );
        }

        return result;
    }

    public static void onResumeFromActivity()
    {
        // Both the object and a pending request are required. The flag is cleared before onFinish,
        // so each request produces at most one finish call here.
        if( sSyronorBilling != null && sRequestBillingCalled )
        {
            sRequestBillingCalled = false;
            onFinish();
        }
    }

    //================================================================
    static public native boolean isDebug();
    static public native void onBillingSuccess( String itemID );
    static public native void onBillingFailed( String itemID );
    static public native void onFinish();
}
