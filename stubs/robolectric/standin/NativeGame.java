/*
 * Stand-in for the game's native (C++) code, which is not rebuilt: Robolectric shadows of the
 * helpers' native methods, listed in robolectric.properties. It keeps the save data and its
 * version, answers isDebug, and records each call with its arguments so that a run can read them.
 */
package standin;

import android.app.Activity;
import android.content.Intent;

import com.norvano.achievement.AchievementHelper;
import com.norvano.google.GoogleAnalyticsHelper;
import com.norvano.syronor.CloudBackupHelper;
import com.norvano.syronor.SyronorBillingHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeGame
{
    private static final List<Object[]> sCalls = new ArrayList<Object[]>();

    /** The game's save data and its version. */
    public static volatile ByteBuffer saveData;
    public static volatile String saveVersion;
    /** The game's debug build: no purchase verification. */
    public static volatile boolean debug;

    public static void reset()
    {
        saveData = ByteBuffer.allocateDirect( 0 );
        saveVersion = "1";
        debug = false;
        synchronized( sCalls )
        {
            sCalls.clear();
        }
    }

    static void record( Object... call )
    {
        synchronized( sCalls )
        {
            sCalls.add( call );
        }
    }

    /** The arguments of each call of the named native method ("Class.method"), in order. */
    public static List<Object[]> calls( String name )
    {
        List<Object[]> found = new ArrayList<Object[]>();
        synchronized( sCalls )
        {
            for( Object[] call : sCalls )
            {
                if( call[ 0 ].equals( name ) )
                {
                    Object[] args = new Object[ call.length - 1 ];
                    System.arraycopy( call, 1, args, 0, args.length );
                    found.add( args );
                }
            }
        }
        return found;
    }

    @Implements( AchievementHelper.class )
    public static class Achievement
    {
        @Implementation
        protected static void init( Activity activity )
        {
            record( "AchievementHelper.init", activity );
        }

        @Implementation
        protected static void onActivityResult( Activity activity, int request, int result, Intent intent )
        {
            record( "AchievementHelper.onActivityResult", activity, request, result, intent );
        }
    }

    @Implements( GoogleAnalyticsHelper.class )
    public static class Analytics
    {
        @Implementation
        protected static void onDialogClosed( boolean isOptIn )
        {
            record( "GoogleAnalyticsHelper.onDialogClosed", isOptIn );
        }
    }

    @Implements( CloudBackupHelper.class )
    public static class CloudBackup
    {
        @Implementation
        protected static boolean clearSaveData()
        {
            record( "CloudBackupHelper.clearSaveData" );
            saveData = ByteBuffer.allocateDirect( 0 );
            return true;
        }

        /** Takes the whole buffer from its start, as native code reads it. */
        @Implementation
        protected static boolean restoreSaveDataFromByteBuffer( ByteBuffer byteBuffer )
        {
            record( "CloudBackupHelper.restoreSaveDataFromByteBuffer", byteBuffer );
            ByteBuffer restored = ByteBuffer.allocateDirect( byteBuffer.capacity() );
            restored.put( (ByteBuffer) byteBuffer.duplicate().clear() );
            saveData = restored;
            return true;
        }

        @Implementation
        protected static ByteBuffer getByteBufferFromSaveData()
        {
            record( "CloudBackupHelper.getByteBufferFromSaveData" );
            return saveData;
        }

        @Implementation
        protected static String getSaveDataCurrentVersion()
        {
            record( "CloudBackupHelper.getSaveDataCurrentVersion" );
            return saveVersion;
        }

        @Implementation
        protected static void onFinish()
        {
            record( "CloudBackupHelper.onFinish" );
        }
    }

    /** The purchase callbacks also record the thread that they came on. */
    @Implements( SyronorBillingHandler.class )
    public static class Billing
    {
        @Implementation
        protected static boolean isDebug()
        {
            record( "SyronorBillingHandler.isDebug" );
            return debug;
        }

        @Implementation
        protected static void onBillingSuccess( String itemID )
        {
            record( "SyronorBillingHandler.onBillingSuccess", itemID, Thread.currentThread().getName() );
        }

        @Implementation
        protected static void onBillingFailed( String itemID )
        {
            record( "SyronorBillingHandler.onBillingFailed", itemID, Thread.currentThread().getName() );
        }

        @Implementation
        protected static void onFinish()
        {
            record( "SyronorBillingHandler.onFinish" );
        }
    }
}
