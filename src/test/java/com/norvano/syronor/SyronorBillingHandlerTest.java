/*
 * Tests SyronorBillingHandler's purchases, restores and points against PlayStore, the Servers
 * verification and its callbacks into NativeGame, which records each call by name with its
 * arguments. Setup resets all three and the static SyronorBilling instance, then starts
 * MainActivity, so init in each test builds a new instance. buy waits until one success or failure
 * per product has reached the game.
 */
package com.norvano.syronor;

import static org.junit.Assert.*;

import java.util.List;

import jp.syronor.billing.SyronorBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.NativeGame;
import standin.PlayStore;
import standin.Servers;
import syronor.wws.goldendevil.MainActivity;
import syronor.wws.goldendevil.Run;

@RunWith( RobolectricTestRunner.class )
public class SyronorBillingHandlerTest
{
    ActivityController<MainActivity> game;

    @Before
    public void launch() throws Exception
    {
        Servers.start();
        PlayStore.reset();
        NativeGame.reset();
        ReflectionHelpers.setStaticField( SyronorBillingHandler.class, "sSyronorBilling", null );
        game = Robolectric.buildActivity( MainActivity.class ).setup();
    }

    static List<Object[]> calls( String name )
    {
        return NativeGame.calls( "SyronorBillingHandler." + name );
    }

    /** Buys the products and waits for the game to hear of each. */
    static void buy( String... productIDs ) throws Exception
    {
        int before = calls( "onBillingSuccess" ).size() + calls( "onBillingFailed" ).size();
        SyronorBillingHandler.requestBilling( productIDs );
        // The counts are taken before the request so that calls from earlier purchases don't end
        // the wait; two products wait for two more.
        Run.until( () -> calls( "onBillingSuccess" ).size() + calls( "onBillingFailed" ).size() == before + productIDs.length );
    }

    @Test
    public void unpaidFailsOnTheGLThreadPaidIsVerifiedAndTheNextResumeFinishesOnce() throws Exception
    {
        assertTrue( SyronorBillingHandler.init() );
        buy( "item_a" );
        // Unpaid, the purchase fails, and the failure is recorded with GLThread.
        assertArrayEquals( new Object[] { "item_a", "GLThread" }, calls( "onBillingFailed" ).get( 0 ) );

        PlayStore.pay( "item_a" );
        buy( "item_a" );
        assertArrayEquals( new Object[] { "item_a", "GLThread" }, calls( "onBillingSuccess" ).get( 0 ) );
        game.pause().resume();
        game.pause().resume();
        // Two resumes after the purchase give only one onFinish.
        assertEquals( 1, calls( "onFinish" ).size() );

        SyronorBillingHandler.requestRestore();
        Run.until( () -> calls( "onBillingSuccess" ).size() == 2 );
        game.pause().resume();
        // A restore's success gives no further onFinish on resume.
        assertEquals( 1, calls( "onFinish" ).size() );
    }

    @Test
    public void aPurchaseThatCannotBeVerifiedFailsUnlessTheDebugGameSkipsVerifying() throws Exception
    {
        SyronorBillingHandler.init();
        Servers.stop();
        try
        {
            PlayStore.pay( "item_a" );
            buy( "item_a" );
            // With the server down, the paid purchase can't be verified and fails.
            assertEquals( 1, calls( "onBillingFailed" ).size() );

            ReflectionHelpers.setStaticField( SyronorBillingHandler.class, "sSyronorBilling", null );
            NativeGame.debug = true;
            // The instance is rebuilt with debug set; the purchase then succeeds though the server
            // is still down.
            SyronorBillingHandler.init();
            PlayStore.pay( "item_b" );
            buy( "item_b" );
            assertEquals( "item_b", calls( "onBillingSuccess" ).get( 0 )[ 0 ] );
        }
        finally
        {
            Servers.start();
        }
    }

    @Test
    public void restoreReportsEachOwnedPurchaseAndNoneFromAnUnpaidStore() throws Exception
    {
        SyronorBillingHandler.init();
        SyronorBillingHandler.requestRestore();
        PlayStore.pay( "item_a" );
        PlayStore.pay( "item_b" );
        buy( "item_a", "item_b" );
        // The restore issued before any payment reported nothing, or there would be more than 2
        // successes.
        assertEquals( 2, calls( "onBillingSuccess" ).size() );

        SyronorBillingHandler.requestRestore();
        Run.until( () -> calls( "onBillingSuccess" ).size() == 4 );
        assertEquals( "item_a", calls( "onBillingSuccess" ).get( 2 )[ 0 ] );
        // The second restore reports each owned product, in the order they were paid for.
        assertEquals( "item_b", calls( "onBillingSuccess" ).get( 3 )[ 0 ] );
    }

    @Test
    public void pointsKeepTheirBoundsAndLastAndThisMonthCountsWhatWasAdded()
    {
        // Before init, setting fails and adding gives 0.
        assertFalse( SyronorBillingHandler.setPoint( 100 ) );
        assertEquals( 0, SyronorBillingHandler.appendPoint( 100 ) );

        SyronorBillingHandler.init();
        assertTrue( SyronorBillingHandler.setPoint( 100 ) );
        assertEquals( 150, SyronorBillingHandler.appendPoint( 50 ) );
        assertEquals( 120, SyronorBillingHandler.usePoint( 30 ) );
        // Using more than the 120 held changes nothing.
        assertEquals( 120, SyronorBillingHandler.usePoint( 121 ) );
        // 120 plus 20000 is capped at 13000, so only 12880 is actually added.
        assertEquals( 13000, SyronorBillingHandler.appendPoint( 20000 ) );
        // The month's total counts what was added, 50 and 12880, but not the 100 that was set.
        assertEquals( 50 + 12880, SyronorBillingHandler.getMonthlyPoint() );
        // A new SyronorBilling on the same activity reads the stored 13000.
        assertEquals( 13000, new SyronorBilling( game.get() ).getPoint() );
        SyronorBillingHandler.setPoint( -1 );
        // A negative value leaves the points at 0.
        assertEquals( 0, SyronorBillingHandler.getPoint() );

        game.get().getSharedPreferences( "syronorPref", 0 ).edit().putString( "MONTH", "202601" ).commit();
        // With a MONTH stored other than the current one, the monthly total reads 0.
        assertEquals( 0, SyronorBillingHandler.getMonthlyPoint() );
    }
}
