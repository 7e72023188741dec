/*
 * Checks backup HttpUtil.query and queryStream against the Servers backup server: the status,
 * headers, body and result flag of each answer.
 */
package jp.syronor.backup;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Servers;

@RunWith( RobolectricTestRunner.class )
public class HttpUtilTest
{
    @Test
    public void queriesGiveStatusHeadersAndBodyAndFailFromStatus400() throws Exception
    {
        Servers.start();
        String base = System.getProperty( "backup.server.url" );
        HashMap<String, String> account = new HashMap<String, String>();
        account.put( "account", "http util" );

        HttpUtil.HttpResult missing = HttpUtil.query( "GET", base + "latest", null, account, null );
        assertFalse( missing.result );
        // Nothing is uploaded for this account yet, so latest answers 404 and result is false.
        assertEquals( 404, missing.statusCode );

        HttpUtil.HttpResult posted = HttpUtil.query( "POST", base + "upload?account=http+util&kind=normal&version=2", null, account, "line1\nline2" );
        assertTrue( posted.result );
        assertEquals( "OK", posted.body );
        // The header holds the length of the OK reply, which is 2 bytes.
        assertEquals( "2", posted.header.get( "Content-length" ) );

        // latest gives the kind and version of the upload.
        assertEquals( "normal 2", HttpUtil.query( "GET", base + "latest", null, account, null ).body );
        HttpUtil.HttpResult stream = HttpUtil.queryStream( base + "download?account=http+util&kind=normal", null );
        // Downloads come back as bytes, with the newline intact.
        assertTrue( stream.isByteArrayResult );
        assertEquals( "line1\nline2", new String( stream.byteArrayBody, "UTF-8" ) );
        // queryStream gives false for an account with nothing stored.
        assertFalse( HttpUtil.queryStream( base + "download?account=nobody&kind=normal", null ).result );
    }
}
