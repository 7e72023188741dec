/*
 * Drives CloudBackupHelper's sign-in, status, backup, restore and device-change flows the way a
 * player would, against the Servers back end and NativeGame's save buffer. Each flow starts from a
 * static CloudBackupHelper call, which asks MainActivity to open CloudBackupActivity. flow opens
 * that screen, and press answers its dialogs and returns the message shown. Setup resets the
 * helper's static state, the stored saves and NativeGame, sets the game's save version to 3 and
 * requires init to succeed. Sign-in uses an account of type com.google added to the shadow
 * AccountManager.
 */
package com.norvano.syronor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import jp.syronor.backup.CloudBackupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.NativeGame;
import standin.Servers;
import syronor.wws.goldendevil.MainActivity;
import syronor.wws.goldendevil.R;
import syronor.wws.goldendevil.Run;

@RunWith( RobolectricTestRunner.class )
public class CloudBackupHelperTest
{
    static final String ACCOUNT = "player@gamemaker.example";
    ActivityController<MainActivity> game;

    @Before
    public void launch() throws Exception
    {
        Servers.start();
        Servers.saves.clear();
        NativeGame.reset();
        // Restore compares the server's stored version with this one: the tests store 2 to have
        // the save restored and 4 to have it refused.
        NativeGame.saveVersion = "3";
        ReflectionHelpers.setStaticField( CloudBackupHelper.class, "sInitialized", false );
        ReflectionHelpers.setStaticField( CloudBackupHelper.class, "sCloudBackupInterface", null );
        game = Robolectric.buildActivity( MainActivity.class ).setup();
        assertTrue( CloudBackupHelper.init() );
    }

    static void setSave( String text )
    {
        // The buffer is sized by char count, so text must have one UTF-8 byte per char, as
        // gold=100 has 8 chars and 8 bytes; the buffer's position is left at its end.
        NativeGame.saveData = ByteBuffer.allocateDirect( text.length() ).put( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    static String save()
    {
        // Reads the whole capacity from index 0 through a duplicate, so the game's buffer keeps
        // its position; a zero-capacity buffer gives the empty string.
        byte[] bytes = new byte[ NativeGame.saveData.capacity() ];
        ( (ByteBuffer) NativeGame.saveData.duplicate().clear() ).get( bytes );
        return new String( bytes, StandardCharsets.UTF_8 );
    }

    CloudBackupActivity flow()
    {
        // Opens the CloudBackupActivity that the helper call just before asked the game to start.
        return Run.next( game.get(), CloudBackupActivity.class );
    }

    String press( int button ) throws Exception
    {
        return Run.press( button );
    }

    void signIn() throws Exception
    {
        shadowOf( AccountManager.get( game.get() ) ).addAccount( new Account( ACCOUNT, "com.google" ) );
        CloudBackupHelper.startLogin();
        flow();
        // The negative button closes the dialog that reports the login result.
        press( DialogInterface.BUTTON_NEGATIVE );
    }

    LinearLayout statusScreen()
    {
        CloudBackupHelper.startShowLoginStatus();
        // Child 0 of the layout shows the account, child 1 is restore and child 2 is device
        // change.
        return (LinearLayout) ( (ViewGroup) flow().findViewById( android.R.id.content ) ).getChildAt( 0 );
    }

    /** Takes one of the status screen's choices (1 restore, 2 device change) and says yes to it. */
    String choose( int choice ) throws Exception
    {
        statusScreen().getChildAt( choice ).performClick();
        press( DialogInterface.BUTTON_POSITIVE );
        // The positive press confirms the choice; the negative one closes the result dialog, whose
        // message is returned.
        return press( DialogInterface.BUTTON_NEGATIVE );
    }

    String text( int id )
    {
        return game.get().getString( id );
    }

    @Test
    public void loginSignsInWithTheDeviceAccountAndFinishesOnce() throws Exception
    {
        // init in setup has already given one onFinish; each of the two login flows below adds one
        // more, for 3 after the resume.
        assertEquals( 1, NativeGame.calls( "CloudBackupHelper.onFinish" ).size() );
        assertFalse( CloudBackupHelper.isLogin() );
        CloudBackupHelper.startLogin();
        flow();
        // With no account on the device the login fails and leaves isLogin false.
        assertEquals( text( R.string.cb_login_failed ), press( DialogInterface.BUTTON_NEGATIVE ) );
        assertFalse( CloudBackupHelper.isLogin() );

        shadowOf( AccountManager.get( game.get() ) ).addAccount( new Account( ACCOUNT, "com.google" ) );
        CloudBackupHelper.startLogin();
        flow();
        assertTrue( press( DialogInterface.BUTTON_NEGATIVE ).contains( ACCOUNT ) );
        assertTrue( CloudBackupHelper.isLogin() );
        game.pause().resume();
        assertEquals( 3, NativeGame.calls( "CloudBackupHelper.onFinish" ).size() );
    }

    @Test
    public void statusShowsTheAccountAndItsTwoChoicesOrThatNoneIsSignedIn() throws Exception
    {
        CloudBackupHelper.startShowLoginStatus();
        flow();
        assertEquals( text( R.string.cb_not_login ), press( DialogInterface.BUTTON_NEGATIVE ) );

        signIn();
        LinearLayout screen = statusScreen();
        assertTrue( ( (TextView) screen.getChildAt( 0 ) ).getText().toString().contains( ACCOUNT ) );
        assertEquals( text( R.string.cb_restore ), ( (TextView) screen.getChildAt( 1 ) ).getText().toString() );
        assertEquals( text( R.string.cb_device_change ), ( (TextView) screen.getChildAt( 2 ) ).getText().toString() );
        // Left with back: the game's resume gives the flow's one onFinish.
        int finished = NativeGame.calls( "CloudBackupHelper.onFinish" ).size();
        // The second pause and resume must add nothing more.
        game.pause().resume().pause().resume();
        assertEquals( finished + 1, NativeGame.calls( "CloudBackupHelper.onFinish" ).size() );
    }

    @Test
    public void backupPutsTheNativeSaveAndVersionOnTheServer() throws Exception
    {
        signIn();
        setSave( "gold=100" );
        assertTrue( CloudBackupHelper.startUploadNormalSave() );
        flow();
        assertEquals( text( R.string.cb_upload_done ), press( DialogInterface.BUTTON_NEGATIVE ) );
        Servers.Save stored = Servers.saves.get( ACCOUNT + " normal" );
        assertEquals( "gold=100", new String( stored.data, StandardCharsets.UTF_8 ) );
        // The version comes from NativeGame.saveVersion set in setup, and the entry is keyed by
        // the account plus normal.
        assertEquals( "3", stored.version );
    }

    @Test
    public void restoreBringsBackTheStoredSaveButNotANewerOne() throws Exception
    {
        signIn();
        Servers.saves.put( ACCOUNT + " normal", new Servers.Save( "gold=100".getBytes( StandardCharsets.UTF_8 ), "2", true ) );
        setSave( "gold=0" );
        assertEquals( text( R.string.cb_restore_done ), choose( 1 ) );
        assertEquals( "gold=100", save() );

        Servers.saves.put( ACCOUNT + " normal", new Servers.Save( "gold=999".getBytes( StandardCharsets.UTF_8 ), "4", true ) );
        // Version 4 is newer than the game's 3, so the restore is refused and the save restored
        // before stays.
        assertEquals( text( R.string.cb_failed ), choose( 1 ) );
        assertEquals( "gold=100", save() );
    }

    @Test
    public void deviceChangeUploadsAndClearsAndAnotherDeviceRestoresIt() throws Exception
    {
        signIn();
        setSave( "gold=100" );
        // The device change uploads the save, runs clearSaveData once, and leaves the game's save
        // reading back empty.
        assertEquals( text( R.string.cb_change_done ), choose( 2 ) );
        assertEquals( 1, NativeGame.calls( "CloudBackupHelper.clearSaveData" ).size() );
        assertEquals( "", save() );

        // The other device: a new install, signed in to the same account.
        game.get().getSharedPreferences( "jp.syronor.backup", 0 ).edit().clear().commit();
        // Clearing the backup preferences and sInitialized makes init run as it would on a new
        // install.
        ReflectionHelpers.setStaticField( CloudBackupHelper.class, "sInitialized", false );
        CloudBackupHelper.init();
        CloudBackupHelper.startLogin();
        flow();
        press( DialogInterface.BUTTON_NEGATIVE );
        assertEquals( text( R.string.cb_restore_done ), choose( 1 ) );
        assertEquals( "gold=100", save() );
        // Restoring on the new device takes the device-change entry off the server.
        assertNull( Servers.saves.get( ACCOUNT + " change" ) );
    }
}
