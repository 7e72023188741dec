/*
 * Manages one on-screen ad view from the game thread. init, release, show and hide each post their
 * work to the UI thread, where the view is created, shown, hidden or freed. getHeight runs on the
 * caller's thread and reads the shared view reference once. The visible flag records whether show
 * last took effect, so getHeight can report zero height while the view is hidden.
 */
package com.norvano.syronor;

import android.app.Activity;

import java.util.Locale;

import jp.syronor.advpop.syronorAdvPop;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AdvPopHandler
{
    /**
     * Written only on the UI thread. It is volatile because getHeight reads it from the calling
     * thread.
     */
    private static volatile syronorAdvPop advView = null;
    /**
     * Becomes true only when show ran with a view present. It is cleared by hide and release.
     */
    private static boolean visible = false;

    public static void init()
    {
        final Activity activity = Cocos2dxHelper.getActivity();
        if( activity != null )
        {
            activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // A second init keeps the existing view, so the language is fixed at first
                    // creation.
                    if( advView == null )
                    {
                        String language;

                        // Only the exact ja_JP or plain ja locales match. For example, ja_JP gives
                        // "ja", while en_US, or ja with any other country, gives "en".
                        if( Locale.getDefault().equals( Locale.JAPAN ) ||
                            Locale.getDefault().equals( Locale.JAPANESE ) )
                        {
                            language = "ja";
                        }
                        else
                        {
                            language = "en";
                        }

                        advView = new syronorAdvPop( activity, language );
                    }
                }
            } );
        }
    }

    public static void release()
    {
        Activity activity = Cocos2dxHelper.getActivity();
        if( activity != null )
        {
            activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    if( advView != null )
                    {
                        // The view is hidden before it is freed and the reference is dropped, so a
                        // later show or hide finds null and does nothing until init runs again.
                        advView.adv_view_off();
                        visible = false;

                        advView.freeAdvView();
                        advView = null;
                    }
                }
            } );
        }
    }

    public static void show( final int x, final int y )
    {
        Activity activity = Cocos2dxHelper.getActivity();
        if( activity != null )
        {
            activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    if( advView != null )
                    {
                        advView.adv_view( x, y );
                        visible = true;
                    }
                }
            } );
        }
    }

    public static void hide()
    {
        Activity activity = Cocos2dxHelper.getActivity();
        if( activity != null )
        {
            activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    if( advView != null )
                    {
                        advView.adv_view_off();
                    }

                    // Cleared even when no view exists, so getHeight never reports a height for a
                    // view hidden before it was created.
                    visible = false;
                }
            } );
        }
    }

    /**
     * With isVisible false this returns the view's height regardless of state, for layout
     * planning. With true it returns the height only if the view reports it can reopen and show
     * last succeeded. Otherwise the result is 0, which is also the result when no view exists.
     */
    public static int getHeight( boolean isVisible )
    {
        int height = 0;
        // One read: a release on the UI thread may clear advView meanwhile.
        syronorAdvPop view = advView;

        if( view != null )
        {
            if( !isVisible )
            {
                height = view.webHight;
            }
            else if( view.reOpenFlag() && visible )
            {
                height = view.webHight;
            }
        }

        return height;
    }
}
