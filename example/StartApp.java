/*
 * The example that starts the app (not a test; the test command does not run it): it launches the
 * main activity under Robolectric and then, doing the game's native part, calls each helper and
 * prints what comes back.
 */
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvano.google.GoogleAnalyticsHelper;
import com.norvano.syronor.AdvPopHandler;
import com.norvano.syronor.CloudBackupHelper;
import com.norvano.syronor.GCMHandler;
import com.norvano.syronor.SendMailHelper;
import com.norvano.syronor.SyronorBillingHandler;
import com.norvano.syronor.Signature;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import jp.syronor.backup.CloudBackupActivity;
import jp.syronor.billing.common.http.httpres;
import jp.syronor.kemcosupportlibraly.GcmIntentService;
import jp.syronor.kemcosupportlibraly.syronorGCM;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.NativeGame;
import standin.Servers;
import syronor.wws.goldendevil.MainActivity;
import syronor.wws.goldendevil.Run;

/**
 * Runs under RobolectricTestRunner so every Android call below reaches Robolectric's shadow
 * framework; each step prints its outcome instead of checking it, so a wrong value shows only in
 * the output.
 */
@RunWith( RobolectricTestRunner.class )
public class StartApp
{
    static void print( String label, Object result )
    {
        System.out.println( label + ": " + result );
    }

    static String nativeSave()
    {
        // A cleared duplicate copies all capacity bytes without moving the shared buffer's
        // position: after allocateDirect(8).put of 8 bytes the position sits at 8, so a plain get
        // would find nothing left, while this reads all 8.
        byte[] bytes = new byte[ NativeGame.saveData.capacity() ];
        ( (ByteBuffer) NativeGame.saveData.duplicate().clear() ).get( bytes );
        return new String( bytes, StandardCharsets.UTF_8 );
    }

    /**
     * Needs a stored account: without one CloudBackupActivity only shows its not-logged-in dialog
     * and sets no content, so there would be no layout to return.
     */
    static ViewGroup statusScreen( Activity activity )
    {
        CloudBackupHelper.startShowLoginStatus();
        CloudBackupActivity status = Run.next( activity, CloudBackupActivity.class );
        // The content frame's first child is the vertical layout from the status branch of
        // CloudBackupActivity.onCreate, with the status text at 0, the restore button at 1 and the
        // device change button at 2.
        return (ViewGroup) ( (ViewGroup) status.findViewById( android.R.id.content ) ).getChildAt( 0 );
    }

    /**
     * Runs the main looper's queued tasks, so work posted by a click or a broadcast has happened
     * before its effect is read.
     */
    static void idle()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Test
    public void start() throws Exception
    {
        Servers.start();
        // Cleared before launch because MainActivity.onCreate already calls
        // AchievementHelper.init, whose native call is read further down.
        NativeGame.reset();
        // Registers a package under the Play services name in the shadow package manager, so code
        // that looks for that package finds it.
        android.content.pm.PackageInfo playServices = new android.content.pm.PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).installPackage( playServices );
        // setup() drives create, start and resume, so achievements, GCM, the analytics session and
        // the backup and billing resume hooks have all run before the next step.
        ActivityController<MainActivity> launch = Robolectric.buildActivity( MainActivity.class ).setup();
        MainActivity activity = launch.get();
        print( "start, Cocos2dxHelper.getActivity()", Cocos2dxHelper.getActivity() );

        // The signing certificate is written into the mutable package info that the shadow package
        // manager keeps, after launch and before Signature.getSignature reads it.
        shadowOf( activity.getPackageManager() ).getInternalMutablePackageInfo( activity.getPackageName() ).signatures =
            new android.content.pm.Signature[] { new android.content.pm.Signature( "3082a1b2" ) };
        ByteBuffer digest = Signature.getSignature();
        StringBuilder hex = new StringBuilder();
        // Absolute get(i) up to the capacity ignores the buffer's position; %02x on a Byte prints
        // two hex digits, so -1 becomes ff and 10 becomes 0a.
        for( int i = 0; i < digest.capacity(); i++ )
        {
            hex.append( String.format( "%02x", digest.get( i ) ) );
        }
        print( "Signature.getSignature()", hex );

        Intent request = new Intent( "achievements" );
        activity.startActivityForResult( request, 9001 );
        // receiveResult delivers request code 9001 with RESULT_OK to
        // MainActivity.onActivityResult, which hands it to AchievementHelper; the recorded native
        // arguments at index 1 and 2 are that request and result.
        shadowOf( activity ).receiveResult( request, Activity.RESULT_OK, new Intent() );
        print( "native AchievementHelper.init got", NativeGame.calls( "AchievementHelper.init" ).get( 0 )[ 0 ] );
        Object[] result = NativeGame.calls( "AchievementHelper.onActivityResult" ).get( 0 );
        print( "native AchievementHelper.onActivityResult got", "request " + result[ 1 ] + ", result " + result[ 2 ] );

        GoogleAnalyticsHelper.init();
        // The unit test shows that a first init with no stored choice stores opt-out, and that
        // setAppOptOut changes it only once init has run.
        print( "first init, isAppOptOut()", GoogleAnalyticsHelper.isAppOptOut() );
        GoogleAnalyticsHelper.setAppOptOut( false );
        print( "after setAppOptOut(false), isAppOptOut()", GoogleAnalyticsHelper.isAppOptOut() );
        GoogleAnalyticsHelper.showInfoDialog( "Analytics", "May we count how the game is played?", "OK", "NG" );
        // The positive button is reported to native code as onDialogClosed(true); the looper is
        // idled first because that callback is read only after idling, as in the unit test.
        ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        idle();
        print( "OK gives native onDialogClosed", NativeGame.calls( "GoogleAnalyticsHelper.onDialogClosed" ).get( 0 )[ 0 ] );
        // Cycling stop and start after opting in runs onStop and onStart, which feed the analytics
        // session; hits sent while opted in are logged under the tag GAV3 and printed with the
        // event.
        launch.pause().stop().start();
        GoogleAnalyticsHelper.sendTrackEvent( "battle", "win", "stage1", 5 );
        for( ShadowLog.LogItem hit : ShadowLog.getLogsForTag( "GAV3" ) )
        {
            print( "hit", hit.msg );
        }

        AdvPopHandler.init();
        AdvPopHandler.show( 0, 100 );
        ViewGroup content = activity.findViewById( android.R.id.content );
        // syronorAdvPop.adv_view adds its web view to the content frame on its first show, so the
        // ad is taken as the frame's last child.
        View ad = content.getChildAt( content.getChildCount() - 1 );
        // The shadow WebView records the loaded URL, which syronorAdvPop builds from the
        // advpop.url property, the language and a trailing slash.
        print( "ad page", shadowOf( (android.webkit.WebView) ad ).getLastLoadedUrl() );
        print( "shown at", ad.getX() + "," + ad.getY() + ", visible " + ad.isShown() + ", getHeight(false) " + AdvPopHandler.getHeight( false ) );
        AdvPopHandler.hide();
        // Hiding sets the view GONE, so isShown turns false while the view stays in the frame;
        // only release detaches it, as the parent check shows.
        print( "hidden, visible", ad.isShown() );
        AdvPopHandler.release();
        print( "released, on screen " + ( ad.getParent() != null ) + ", getHeight(false)", AdvPopHandler.getHeight( false ) );

        // The version and an 8-byte save are set before init; CloudBackup.init stores the version
        // and every upload sends it, so the server's record carries it.
        NativeGame.saveVersion = "3";
        NativeGame.saveData = ByteBuffer.allocateDirect( 8 ).put( "gold=100".getBytes( StandardCharsets.UTF_8 ) );
        CloudBackupHelper.init();
        print( "after init, isLogin()", CloudBackupHelper.isLogin() );
        // The shadow AccountManager gets an account so that the login flow has one to sign in
        // with.
        shadowOf( AccountManager.get( activity ) ).addAccount( new Account( "player@gamemaker.example", "com.google" ) );
        CloudBackupHelper.startLogin();
        Run.next( activity, CloudBackupActivity.class );
        print( "login says", Run.press( DialogInterface.BUTTON_NEGATIVE ) );
        // Two onFinish calls are expected: one from CloudBackup.init and one when the login's end
        // dialog is closed with its negative button.
        print( "isLogin(), native onFinish calls (init, login)", CloudBackupHelper.isLogin() + ", "
            + NativeGame.calls( "CloudBackupHelper.onFinish" ).size() );
        ViewGroup screen = statusScreen( activity );
        for( int i = 0; i < screen.getChildCount(); i++ )
        {
            // Button extends TextView, so the cast holds for the status text and both buttons.
            print( "status screen", ( (TextView) screen.getChildAt( i ) ).getText() );
        }
        // The upload flow sends the save as kind normal; on the reply OK it shows the upload-done
        // dialog, which is closed here.
        CloudBackupHelper.startUploadNormalSave();
        Run.next( activity, CloudBackupActivity.class );
        print( "upload says", Run.press( DialogInterface.BUTTON_NEGATIVE ) );
        // The server keeps saves keyed by the account and the kind, joined by a space.
        Servers.Save stored = Servers.saves.get( "player@gamemaker.example normal" );
        print( "backup server holds", new String( stored.data, StandardCharsets.UTF_8 ) + ", version " + stored.version );
        // The native save is emptied so that what the restore writes back is plain to see.
        NativeGame.saveData = ByteBuffer.allocateDirect( 0 );
        // Restore: the confirm dialog is accepted, the latest save is looked up and downloaded,
        // the game is handed it and commits, and the end dialog is closed.
        statusScreen( activity ).getChildAt( 1 ).performClick();
        Run.press( DialogInterface.BUTTON_POSITIVE );
        print( "restore says", Run.press( DialogInterface.BUTTON_NEGATIVE ) );
        print( "native save", nativeSave() );
        // Device change: accepting makes the game upload a change save; once it is stored the game
        // clears its data and commits, so the quoted print shows what the clear left.
        statusScreen( activity ).getChildAt( 2 ).performClick();
        Run.press( DialogInterface.BUTTON_POSITIVE );
        print( "device change says", Run.press( DialogInterface.BUTTON_NEGATIVE ) );
        print( "native save after clear", "\"" + nativeSave() + "\"" );
        // A second restore now downloads the device change save first and hands it back, as a new
        // device would get it.
        statusScreen( activity ).getChildAt( 1 ).performClick();
        Run.press( DialogInterface.BUTTON_POSITIVE );
        print( "restore on the other device says", Run.press( DialogInterface.BUTTON_NEGATIVE ) );
        print( "native save", nativeSave() );

        syronorGCM gcm = ReflectionHelpers.getStaticField( GCMHandler.class, "gcm" );
        Run.until( () -> gcm.bGCM_PLAY_SERVICE_AVAILABILITY );
        // Mode 0 is Context.MODE_PRIVATE; the GCM state is read from this preferences file.
        android.content.SharedPreferences saved = activity.getSharedPreferences( "gcm", 0 );
        GCMHandler.start();
        // The first start asks for consent; accepting leads to registration, which is awaited
        // until a registration ID is saved.
        print( "first start asks", Run.press( DialogInterface.BUTTON_POSITIVE ) );
        Run.until( () -> saved.getString( "gcm_regid", null ) != null );
        print( "push server holds", Servers.registrations.get( activity.getPackageName() ) );
        // The defaults false, null and -1 tell a missing key apart from a stored one.
        print( "saved gcm_ok, gcm_regid, gcm_error", saved.getBoolean( "gcm_ok", false ) + ", "
            + saved.getString( "gcm_regid", null ) + ", " + saved.getInt( "gcm_error", -1 ) );
        print( "checkAdd()", GCMHandler.checkAdd() );
        GCMHandler.remove();
        // Unregistering is taken as done once the server's list for the package is empty; checkAdd
        // is then printed again.
        Run.until( () -> Servers.registrations.get( activity.getPackageName() ).isEmpty() );
        print( "after remove(), push server holds " + Servers.registrations.get( activity.getPackageName() ) + ", checkAdd()", GCMHandler.checkAdd() );

        // The ordered broadcast is delivered to the app's receivers once the looper idles;
        // GcmBroadcastReceiver passes such an intent to GcmIntentService with startWakefulService,
        // which Robolectric only records.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast( new Intent( "com.google.android.c2dm.intent.RECEIVE" )
            .putExtra( "title", "Golden Devil" ).putExtra( "message", "Stage 5 is open" ), null );
        idle();
        Intent handed = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService();
        // The recorded intent builds the service by hand, and startCommand passes flags 0 and
        // start ID 1.
        Robolectric.buildService( GcmIntentService.class, handed ).create().startCommand( 0, 1 );
        android.app.NotificationManager notifications = (android.app.NotificationManager) activity.getSystemService( android.content.Context.NOTIFICATION_SERVICE );
        Run.until( () -> shadowOf( notifications ).size() == 1 );
        android.app.Notification posted = shadowOf( notifications ).getAllNotifications().get( 0 );
        // The shadow pending intent gives back the intent it wraps, whose component names the
        // activity a tap opens.
        print( "notification", shadowOf( posted ).getContentTitle() + " / " + shadowOf( posted ).getContentText()
            + ", opens " + shadowOf( posted.contentIntent ).getSavedIntent().getComponent().getClassName() );

        // SendMail's positive button starts a mailto ACTION_SENDTO whose EXTRA_TEXT holds the app
        // ID, transaction ID and version; the neutral button starts ACTION_VIEW on the FAQ URL.
        SendMailHelper.open();
        print( "inquiry dialog says", Run.press( DialogInterface.BUTTON_POSITIVE ) );
        print( "inquiry mail", shadowOf( activity ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
        SendMailHelper.open();
        Run.press( DialogInterface.BUTTON_NEUTRAL );
        print( "FAQ opens", shadowOf( activity ).getNextStartedActivity().getDataString() );

        SyronorBillingHandler.init();
        SyronorBillingHandler.requestBilling( new String[] { "item_a" } );
        // An unpaid store gives no purchase, so the failure callback is recorded instead of
        // success; the wait covers a callback that may arrive later.
        Run.until( () -> !NativeGame.calls( "SyronorBillingHandler.onBillingFailed" ).isEmpty() );
        Object[] failed = NativeGame.calls( "SyronorBillingHandler.onBillingFailed" ).get( 0 );
        print( "unpaid store, native onBillingFailed", failed[ 0 ] + " on " + failed[ 1 ] );
        // Pausing and resuming runs MainActivity.onResume, which calls the billing resume hook.
        launch.pause().resume();
        print( "native onFinish calls after resume", NativeGame.calls( "SyronorBillingHandler.onFinish" ).size() );
        SyronorBillingHandler.requestRestore();
        idle();
        print( "restore from the unpaid store reports", NativeGame.calls( "SyronorBillingHandler.onBillingSuccess" ).size() + " purchases" );
        // 100 plus 50 gives 150 and using 30 leaves 120 if the bounds allow; 120 plus 20000 would
        // be 20120, so the print shows where the maximum stops it.
        SyronorBillingHandler.setPoint( 100 );
        print( "setPoint(100), appendPoint(50)", SyronorBillingHandler.appendPoint( 50 ) );
        print( "usePoint(30)", SyronorBillingHandler.usePoint( 30 ) );
        print( "appendPoint(20000), bounded", SyronorBillingHandler.appendPoint( 20000 ) );
        print( "getMonthlyPoint()", SyronorBillingHandler.getMonthlyPoint() );

        // A one-element array holds the reply because the anonymous class can only capture an
        // effectively final local; Run.until waits for dataLoad to fill it.
        String[] loaded = new String[ 1 ];
        new httpres( activity, System.getProperty( "backup.server.url" ) + "latest?account=player%40gamemaker.example", false )
        {
            @Override
            public void dataLoad( String resStr )
            {
                loaded[ 0 ] = resStr;
            }
        }.execute();
        Run.until( () -> loaded[ 0 ] != null );
        print( "httpres GET from the backup server stand-in (backup.HttpUtil served the cloud backup flows above)", loaded[ 0 ] );
    }
}
