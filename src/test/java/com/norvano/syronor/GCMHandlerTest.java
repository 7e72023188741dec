/*
 * Tests GCMHandler's opt-in, registration and removal against the Servers registration store,
 * reading what it keeps in the gcm shared preferences. launch optionally installs the Play
 * services package and starts MainActivity, whose create registers with GCM. It then waits until
 * the handler's syronorGCM sees Play services before reading its regid. setUp resets the static
 * gcm instance and this package's registrations so that each test starts unregistered.
 */
package com.norvano.syronor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Set;

import jp.syronor.kemcosupportlibraly.syronorGCM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Servers;
import syronor.wws.goldendevil.MainActivity;
import syronor.wws.goldendevil.Run;

@RunWith( RobolectricTestRunner.class )
public class GCMHandlerTest
{
    SharedPreferences saved;
    Set<String> server;
    String regid;

    @Before
    public void setUp() throws Exception
    {
        Servers.start();
        ReflectionHelpers.setStaticField( GCMHandler.class, "gcm", null );
        saved = RuntimeEnvironment.getApplication().getSharedPreferences( "gcm", 0 );
        Servers.registrations.remove( RuntimeEnvironment.getApplication().getPackageName() );
    }

    /** Launches the game, whose create registers with GCM where the device has Play services. */
    void launch( boolean playServices ) throws Exception
    {
        if( playServices )
        {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            // Makes a package with this name show as installed in the shadow PackageManager.
            shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).installPackage( gms );
        }
        MainActivity game = Robolectric.setupActivity( MainActivity.class );
        syronorGCM gcm = ReflectionHelpers.getStaticField( GCMHandler.class, "gcm" );
        // Without Play services there is nothing to wait for, so the condition is true at once.
        Run.until( () -> gcm.bGCM_PLAY_SERVICE_AVAILABILITY || !playServices );
        regid = ReflectionHelpers.getField( gcm, "regid" );
        // This is the package's registration set on the server, created empty if the package has
        // none, so that tests can look for regid in it.
        server = Servers.registrations.computeIfAbsent( game.getPackageName(), name -> new java.util.HashSet<String>() );
    }

    @Test
    public void firstStartAsksThenYesAddsAndRemoveDeletes() throws Exception
    {
        launch( true );
        GCMHandler.start();
        // On a first start the handler asks before registering; answering yes lets it add regid on
        // the server.
        Run.press( DialogInterface.BUTTON_POSITIVE );
        Run.until( () -> regid.equals( saved.getString( "gcm_regid", null ) ) );
        assertTrue( server.contains( regid ) );
        assertTrue( saved.getBoolean( "gcm_ok", false ) );
        assertEquals( 0, saved.getInt( "gcm_error", -1 ) );
        assertTrue( GCMHandler.checkAdd() );

        GCMHandler.remove();
        Run.until( () -> !server.contains( regid ) );
        assertFalse( GCMHandler.checkAdd() );
        assertFalse( saved.getBoolean( "gcm_ok", true ) );
    }

    @Test
    public void aChangedIdIsAddedAgainAndAnAddWithTheServerDownSavesError1() throws Exception
    {
        // The preferences are set as an earlier opted-in run would leave them, with a regid of
        // old, so start adds the new regid without asking.
        saved.edit().putBoolean( "gcm_first_check", false ).putBoolean( "gcm_ok", true ).putString( "gcm_regid", "old" ).commit();
        launch( true );
        server.add( "old" );
        GCMHandler.start();
        Run.until( () -> regid.equals( saved.getString( "gcm_regid", null ) ) );
        // The new regid replaces old on the server.
        assertFalse( server.contains( "old" ) );
        assertTrue( server.contains( regid ) );

        Servers.stop();
        try
        {
            GCMHandler.add();
            // With the server stopped the add fails and saves error 1. The finally block restarts
            // the server even if this wait times out.
            Run.until( () -> saved.getInt( "gcm_error", 0 ) == 1 );
        }
        finally
        {
            Servers.start();
        }
    }

    @Test
    public void anAddToAServerThatNeverAnswersTimesOutWithError1() throws Exception
    {
        launch( true );
        String add = System.getProperty( "gcm.add.url" );
        // Port 0 takes a free loopback port, and the socket never accepts, so a connection to it
        // gets no answer. Run.until gives up after 10 seconds, so the add must time out and save
        // error 1 before that.
        try( ServerSocket stalled = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) )
        {
            System.setProperty( "gcm.add.url", "http://127.0.0.1:" + stalled.getLocalPort() + "/gcm/gcm_add.php" );
            GCMHandler.add();
            Run.until( () -> saved.getInt( "gcm_error", 0 ) == 1 );
        }
        finally
        {
            // Puts back the add URL that the other tests use.
            System.setProperty( "gcm.add.url", add );
        }
    }

    @Test
    public void withoutPlayServicesStartSavesTheOptOutWithoutAsking() throws Exception
    {
        launch( false );
        GCMHandler.start();
        // Without Play services, start records the opt-out as already asked and shows no dialog.
        assertFalse( saved.getBoolean( "gcm_first_check", true ) );
        assertFalse( saved.getBoolean( "gcm_ok", true ) );
        assertNull( ShadowAlertDialog.getLatestAlertDialog() );
        assertFalse( GCMHandler.checkAdd() );
    }
}
