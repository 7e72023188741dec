package syronor.wws.goldendevil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as its user and the game would: waits for background work, opens screens, presses buttons. */
public class Run
{
    private static AlertDialog sPressed;

    /** Runs the main looper until background work (AsyncTask, the GL thread) has done what is awaited. */
    public static void until( BooleanSupplier done ) throws InterruptedException
    {
        for( long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep( 10 ) )
        {
            shadowOf( Looper.getMainLooper() ).idle();
            if( System.currentTimeMillis() > end )
            {
                fail( "timed out" );
            }
        }
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /** Opens the screen that the activity's last startActivity asked for. */
    public static <T extends Activity> T next( Activity from, Class<T> screen )
    {
        return Robolectric.buildActivity( screen, shadowOf( from ).getNextStartedActivity() ).setup().get();
    }

    /** Waits for the next dialog, presses one of its buttons and gives the dialog's message. */
    public static String press( int button ) throws InterruptedException
    {
        until( () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest != sPressed && latest.isShowing();
        } );
        sPressed = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = shadowOf( sPressed ).getMessage();
        sPressed.getButton( button ).performClick();
        until( () -> true );
        return String.valueOf( message );
    }
}
