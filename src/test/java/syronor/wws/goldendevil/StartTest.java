package syronor.wws.goldendevil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.norvano.syronor.Signature;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.NativeGame;

@RunWith( RobolectricTestRunner.class )
public class StartTest
{
    MainActivity activity;

    @Before
    public void launch()
    {
        // Reset comes before the launch, so the calls that onCreate records come first in the
        // record and get( 0 ) below finds them.
        NativeGame.reset();
        activity = Robolectric.setupActivity( MainActivity.class );
    }

    @Test
    public void launchHandsTheActivityToTheEngineAndAchievements()
    {
        assertSame( activity, Cocos2dxHelper.getActivity() );
        assertSame( activity, NativeGame.calls( "AchievementHelper.init" ).get( 0 )[ 0 ] );

        Intent request = new Intent( "achievements" );
        Intent data = new Intent();
        activity.startActivityForResult( request, 9001 );
        // Robolectric hands the result to onActivityResult, and request code 9001 must reach the
        // native call unchanged.
        shadowOf( activity ).receiveResult( request, Activity.RESULT_CANCELED, data );
        List<Object[]> results = NativeGame.calls( "AchievementHelper.onActivityResult" );
        assertArrayEquals( new Object[] { activity, 9001, Activity.RESULT_CANCELED, data }, results.get( 0 ) );
    }

    @Test
    public void signatureIsTheDigestOfTheFirstCertificate() throws Exception
    {
        PackageInfo info = shadowOf( activity.getPackageManager() ).getInternalMutablePackageInfo( activity.getPackageName() );
        // The second certificate shows that only the first one counts.
        info.signatures = new android.content.pm.Signature[] {
            new android.content.pm.Signature( "3082a1b2" ), new android.content.pm.Signature( "0102" ) };

        ByteBuffer digest = Signature.getSignature();
        byte[] bytes = new byte[ 32 ];
        assertEquals( 32, digest.capacity() );
        // Reads from index 0, whatever position the returned buffer has.
        digest.position( 0 );
        digest.get( bytes );
        // The expected value is the SHA-256 of the text "3082a1b2" as bytes, not of the decoded
        // bytes 0x30 0x82 0xa1 0xb2.
        assertArrayEquals( MessageDigest.getInstance( "SHA-256" ).digest( "3082a1b2".getBytes() ), bytes );

        // With no activity left in Cocos2dxHelper, getSignature is expected to give null.
        ReflectionHelpers.setStaticField( Cocos2dxHelper.class, "sActivity", null );
        assertNull( Signature.getSignature() );
    }
}
