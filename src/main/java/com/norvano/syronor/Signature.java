/*
 * Returns a SHA-256 digest of the app's first signing certificate in a direct buffer for native
 * code. It returns null when there is no activity or when any step throws, and it logs the stack
 * trace in the second case.
 */
package com.norvano.syronor;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Signature
{
    public static ByteBuffer getSignature()
    {
        Activity activity = Cocos2dxHelper.getActivity();
        if( activity != null )
        {
            try
            {
                PackageManager packageManager = activity.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo( activity.getPackageName(), PackageManager.GET_SIGNATURES );

                //TODO:複数対応
                String chars = "";
                // Only the first signature is hashed, and with none the string stays empty.
                if( packageInfo.signatures.length > 0 )
                {
                    chars = packageInfo.signatures[ 0 ].toCharsString();
                }

                MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
                // getBytes uses the platform default charset on the certificate's character form.
                byte[] bytes = digest.digest( chars.getBytes() );

                // After put, the buffer's position equals its length, so a reader must rewind it
                // before reading from the start.
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect( bytes.length );
                byteBuffer.put( bytes );

                return byteBuffer;
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }

        return null;
    }
}
