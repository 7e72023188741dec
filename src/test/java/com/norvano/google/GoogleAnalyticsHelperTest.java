/*
 * Checks the analytics helper on a launched MainActivity: how init settles the opt-out from the
 * stored preference, that the consent dialog reports OK and NG to native code, and that the
 * tracker logs hits only while opted in. Each test first clears the recorded native calls and the
 * helper's static initialised flag, so init behaves as on a first run.
 */
package com.norvano.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.NativeGame;
import syronor.wws.goldendevil.MainActivity;

@RunWith( RobolectricTestRunner.class )
public class GoogleAnalyticsHelperTest
{
    ActivityController<MainActivity> launch;
    SharedPreferences pref;

    @Before
    public void launch()
    {
        NativeGame.reset();
        // The flag is static, so without this it would carry over from an earlier test.
        ReflectionHelpers.setStaticField( GoogleAnalyticsHelper.class, "sInitialized", false );
        launch = Robolectric.buildActivity( MainActivity.class ).setup();
        pref = PreferenceManager.getDefaultSharedPreferences( launch.get() );
    }

    @Test
    public void firstRunOptsOutAndTheStoredChoiceWinsNextLaunch()
    {
        // Before init, setAppOptOut changes nothing: opt-out still reads true and no choice is
        // stored.
        GoogleAnalyticsHelper.setAppOptOut( false );
        assertTrue( GoogleAnalyticsHelper.isAppOptOut() );
        assertFalse( pref.contains( "TRACKING_APP_OPT_OUT" ) );

        // A first init with no stored choice stores opt-out true.
        assertTrue( GoogleAnalyticsHelper.init() );
        assertTrue( pref.getBoolean( "TRACKING_APP_OPT_OUT", false ) );
        assertTrue( GoogleAnalyticsHelper.isAppOptOut() );
        GoogleAnalyticsHelper.setAppOptOut( false );
        assertFalse( pref.getBoolean( "TRACKING_APP_OPT_OUT", true ) );

        // On a later init the stored false wins over the tracker's own opt-out, which is set to
        // true here.
        ReflectionHelpers.setStaticField( GoogleAnalyticsHelper.class, "sInitialized", false );
        GoogleAnalytics.getInstance( launch.get() ).setAppOptOut( true );
        assertTrue( GoogleAnalyticsHelper.init() );
        assertFalse( GoogleAnalyticsHelper.isAppOptOut() );
    }

    @Test
    public void consentDialogReportsOkAsOptInAndNgAsOptOut()
    {
        GoogleAnalyticsHelper.init();
        GoogleAnalyticsHelper.showInfoDialog( "Analytics", "https://www.gamemaker.example/", "OK", "NG" );
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals( "Analytics", shadowOf( dialog ).getTitle() );
        // A back key press leaves the dialog open, so only a button closes it.
        dialog.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
        dialog.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
        assertTrue( dialog.isShowing() );
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();

        GoogleAnalyticsHelper.showInfoDialog( "Analytics", "text", "OK", "NG" );
        ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
        // The native callbacks are read only after the main looper has run its queued work.
        shadowOf( Looper.getMainLooper() ).idle();

        List<Object[]> closed = NativeGame.calls( "GoogleAnalyticsHelper.onDialogClosed" );
        assertEquals( 2, closed.size() );
        assertEquals( true, closed.get( 0 )[ 0 ] );
        assertEquals( false, closed.get( 1 )[ 0 ] );
    }

    @Test
    public void sessionAndEventsReachTheTrackerOnlyWhenOptedIn()
    {
        GoogleAnalyticsHelper.init();
        // While opted out, neither the event nor the stop and start cycle logs a GAV3 hit.
        GoogleAnalyticsHelper.sendTrackEvent( "battle", "win", "stage1", 5 );
        launch.pause().stop().start();
        assertTrue( ShadowLog.getLogsForTag( "GAV3" ).isEmpty() );

        GoogleAnalyticsHelper.setAppOptOut( false );
        // After opting in, the restart opens a session and the stop closes it, so three hits are
        // logged in order: start, event, end.
        launch.restart();
        GoogleAnalyticsHelper.sendTrackEvent( "battle", "win", "stage1", 5 );
        launch.stop();
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag( "GAV3" );
        String activity = MainActivity.class.getName();
        // Hits print as sorted maps: &cd is the screen name, here the activity's class name, &sc
        // the session control and &t the hit type.
        assertEquals( "{&cd=" + activity + ", &sc=start, &t=appview}", hits.get( 0 ).msg );
        assertEquals( "{&ea=win, &ec=battle, &el=stage1, &ev=5, &t=event}", hits.get( 1 ).msg );
        assertEquals( "{&cd=" + activity + ", &sc=end, &t=appview}", hits.get( 2 ).msg );
    }
}
