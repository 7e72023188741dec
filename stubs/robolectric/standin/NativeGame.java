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

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeGame
{
    private static final List<Object[]> sCalls = new ArrayList<Object[]>();

    public static void reset()
    {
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
}
