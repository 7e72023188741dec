/*
 * Connects the game's native code to Google Analytics. init sets the opt-out state from a stored
 * preference and falls back to opted out. Every other method with a body does nothing until init
 * has succeeded once. setAppOptOut keeps the stored flag and the analytics singleton in step, and
 * isAppOptOut reads the state back from the singleton. onStart and onStop pass the activity
 * lifecycle to the automatic tracker, sendTrackEvent sends one event, and showInfoDialog builds a
 * consent dialog on the UI thread whose buttons report the user's choice to native code through
 * onDialogClosed.
 */
package com.norvano.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GoogleAnalyticsHelper
{
    /**
     * Set only by init, and only once an activity exists. Each later call is gated on it, so
     * calling anything before a successful init is silently ignored.
     */
    private static boolean sInitialized = false;
    /**
     * Preference key under which the user's opt-out choice survives restarts. setAppOptOut writes
     * it. init reads it, and writes it when it is missing.
     */
    private static final String OPT_OUT_PREF = "TRACKING_APP_OPT_OUT";

    //================================================================
    //トラッキング初期化
    //================================================================
    public static boolean init()
    {
        // init returns true only on the first call that finds an activity. Once sInitialized is
        // set, every later call skips the block and returns false, so false does not by itself
        // mean tracking is unusable.
        boolean success = false;
        if( !sInitialized )
        {
            final Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null )
            {
                // success is already true here, so a missing preferences object or analytics
                // instance below still counts as a successful init.
                success = true;

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );
                if( pref != null )
                {
                    GoogleAnalytics ga = GoogleAnalytics.getInstance( activity.getApplicationContext() );
                    if( ga != null )
                    {
                        // A stored choice wins. The default passed to getBoolean never applies
                        // because contains has just confirmed the key exists.
                        if( pref.contains( OPT_OUT_PREF ) )
                        {
                            ga.setAppOptOut( pref.getBoolean( OPT_OUT_PREF, true ) );
                        }
                        else
                        {
                            // First run with no stored choice: tracking starts opted out, and that
                            // is persisted so the next launch reads the same value. The user opts
                            // in only through a later setAppOptOut(false), for example after the
                            // consent dialog.
                            ga.setAppOptOut( true );

                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean( OPT_OUT_PREF, true );
                            // commit writes synchronously, so the flag is on disk before init
                            // returns.
                            editor.commit();
                        }
                    }
                }
                else
                {
                    // Without a preferences object nothing can be stored, so the safe default of
                    // opting out is applied to this session only.
                    GoogleAnalytics ga = GoogleAnalytics.getInstance( activity.getApplicationContext() );
                    if( ga != null )
                    {
                        ga.setAppOptOut( true );
                    }
                }

                // Marked initialized even if the analytics singleton came back null, so later
                // calls run and each does its own null check.
                sInitialized = true;
            }
        }

        return success;
    }

    //================================================================
    //アクティビティ開始
    //================================================================
    public static void onStart()
    {
        // Start and stop must be paired for the tracker to measure the activity's sessions. Both
        // are gated on the same flag, so neither is sent before init.
        if( sInitialized )
        {
            Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null )
            {
                EasyTracker easyTracker = EasyTracker.getInstance( activity.getApplicationContext() );
                if( easyTracker != null )
                {
                    easyTracker.activityStart( activity );
                }
            }
        }
    }

    //================================================================
    //アクティビティ終了
    //================================================================
    public static void onStop()
    {
        if( sInitialized )
        {
            Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null )
            {
                EasyTracker easyTracker = EasyTracker.getInstance( activity.getApplicationContext() );
                if( easyTracker != null )
                {
                    easyTracker.activityStop( activity );
                }
            }
        }
    }

    //================================================================
    //同意ダイアログ表示
    //================================================================
    public static void showInfoDialog( final String title, final String text, final String okText, final String ngText )
    {
        if( sInitialized )
        {
            final Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null )
            {
                // The dialog must be built on the UI thread, while this method may be called from
                // the game thread. The strings are captured as finals so the posted Runnable can
                // use them later.
                activity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TextView content = new TextView( activity );
                        // URLs inside the consent text become tappable links. The ScrollView below
                        // lets long text scroll inside the dialog.
                        content.setAutoLinkMask( Linkify.WEB_URLS );
                        content.setText( text );

                        ScrollView layout = new ScrollView( activity );
                        layout.addView( content );

                        // All three exits report to native code: OK passes true, and the negative
                        // button and cancel pass false. setCanceledOnTouchOutside is applied to
                        // the shown dialog so a tap outside it does not dismiss it.
                        new AlertDialog.Builder( activity )
                            .setTitle( title )
                            .setIcon( android.R.drawable.ic_dialog_info )
                            .setView( layout )
                            .setPositiveButton(
                                okText,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick( DialogInterface dialog, int id )
                                    {
                                        onDialogClosed( true );
                                    }
                                }
                            )
                            .setNegativeButton(
                                ngText,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick( DialogInterface dialog, int id )
                                    {
                                        onDialogClosed( false );
                                    }
                                }
                            )
                            .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    // A cancel counts as declining, so native code always receives
                                    // a choice even when neither button was pressed.
                                    public void onCancel( DialogInterface dialog )
                                    {
                                        onDialogClosed( false );
                                    }
                                }
                            )
                            .setOnKeyListener(
                                new DialogInterface.OnKeyListener()
                                {
                                    @Override
                                    public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
                                    {
                                        boolean result = false;

                                        // Returning true consumes Back and Search, so those keys
                                        // do not close the dialog. This forces an explicit OK or
                                        // decline choice. Any other key returns false and is
                                        // handled normally.
                                        switch( keyCode )
                                        {
                                        case KeyEvent.KEYCODE_BACK:
                                        case KeyEvent.KEYCODE_SEARCH:
                                            result = true;
                                            break;
                                        }

                                        return result;
                                    }
                                }
                            )
                            .show()
                            .setCanceledOnTouchOutside( false );
                    }
                } );
            }
        }
    }

    //================================================================
    //同意ダイアログクローズ
    //================================================================
    public static native void onDialogClosed( boolean isOptIn );

    //================================================================
    //オプトイン/オプトアウト切り替え
    //================================================================
    public static void setAppOptOut( boolean isOptOut )
    {
        // Updates the live analytics setting first, then persists it. If the analytics singleton
        // is null, neither happens and the stored preference is left as it was.
        if( sInitialized )
        {
            Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null )
            {
                GoogleAnalytics ga = GoogleAnalytics.getInstance( activity.getApplicationContext() );
                if( ga != null )
                {
                    ga.setAppOptOut( isOptOut );

                    // Persisting here is what makes the choice take effect on the next launch,
                    // because init reads this key before anything else.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( activity.getApplicationContext() );
                    if( pref != null )
                    {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean( OPT_OUT_PREF, isOptOut );
                        editor.commit();
                    }
                }
            }
        }
    }

    //================================================================
    //オプトアウト設定取得
    //================================================================
    public static boolean isAppOptOut()
    {
        // Defaults to opted out, so a caller asking before init, or with no activity, is told
        // tracking is off.
        boolean isOptOut = true;

        if( sInitialized )
        {
            Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null )
            {
                GoogleAnalytics ga = GoogleAnalytics.getInstance( activity.getApplicationContext() );
                if( ga != null )
                {
                    // Read from the analytics singleton rather than the preference, so it reflects
                    // what is applied in this session.
                    isOptOut = ga.getAppOptOut();
                }
            }
        }

        return isOptOut;
    }

    //================================================================
    //イベント送出
    //================================================================
    public static void sendTrackEvent( String categoryName, String actionName, String labelName, int valueInt )
    {
        if( sInitialized )
        {
            Activity activity = Cocos2dxHelper.getActivity();
            if( activity != null )
            {
                Tracker tracker = EasyTracker.getInstance( activity.getApplicationContext() );
                if( tracker != null )
                {
                    // The int value is widened to long for the event builder. For example, 7
                    // becomes 7L, and negative values keep their sign.
                    tracker.send( MapBuilder.createEvent( categoryName, actionName, labelName, (long) valueInt ).build() );
                }
            }
        }
    }
}
