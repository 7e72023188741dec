/*
 * Checks under Robolectric how AdvPopHandler shows its WebView ad over MainActivity's content,
 * which page it loads for the default locale, and what getHeight reports as the ad loads, hides
 * and is released. Each test clears the static advView and launches a fresh activity. showAt then
 * runs init before show and takes the content view's newest child as the ad.
 */
package com.norvano.syronor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import syronor.wws.goldendevil.MainActivity;

@RunWith( RobolectricTestRunner.class )
public class AdvPopHandlerTest
{
    MainActivity activity;

    @Before
    public void launch()
    {
        // Cleared before the activity starts so that no ad view left by an earlier test is reused.
        ReflectionHelpers.setStaticField( AdvPopHandler.class, "advView", null );
        activity = Robolectric.setupActivity( MainActivity.class );
    }

    WebView showAt( Locale locale, int x, int y )
    {
        Locale.setDefault( locale );
        AdvPopHandler.init();
        AdvPopHandler.show( x, y );
        ViewGroup content = activity.findViewById( android.R.id.content );
        return (WebView) content.getChildAt( content.getChildCount() - 1 );
    }

    @Test
    public void adShowsAtItsPlaceThenHidesAndIsFreed()
    {
        WebView ad = showAt( Locale.JAPAN, 10, 20 );
        assertTrue( shadowOf( ad ).getLastLoadedUrl().endsWith( "/ja/" ) );
        assertEquals( View.VISIBLE, ad.getVisibility() );
        assertEquals( 10f, ad.getX(), 0 );
        assertEquals( 20f, ad.getY(), 0 );
        int height = AdvPopHandler.getHeight( false );
        assertTrue( height > 0 );
        // With true the height is 0 until onPageFinished below, while false gives it at once.
        assertEquals( 0, AdvPopHandler.getHeight( true ) );

        shadowOf( ad ).getWebViewClient().onPageFinished( ad, shadowOf( ad ).getLastLoadedUrl() );
        assertEquals( height, AdvPopHandler.getHeight( true ) );
        AdvPopHandler.hide();
        assertEquals( View.GONE, ad.getVisibility() );
        assertEquals( 0, AdvPopHandler.getHeight( true ) );

        // release detaches the view from the content and makes even the unconditional height 0.
        AdvPopHandler.release();
        assertNull( ad.getParent() );
        assertEquals( 0, AdvPopHandler.getHeight( false ) );
    }

    @Test
    public void englishAdOutsideJapanGivesNoHeightWhenItFailsToLoad()
    {
        WebView ad = showAt( Locale.US, 0, 0 );
        String url = shadowOf( ad ).getLastLoadedUrl();
        assertTrue( url.endsWith( "/en/" ) );
        WebViewClient client = shadowOf( ad ).getWebViewClient();
        client.onPageStarted( ad, url, null );
        // An error between start and finish must leave the ad without a height even after
        // onPageFinished.
        client.onReceivedError( ad, WebViewClient.ERROR_HOST_LOOKUP, "no host", url );
        client.onPageFinished( ad, url );
        assertEquals( 0, AdvPopHandler.getHeight( true ) );
    }
}
