/*
 * Checks billing HttpUtil's synchronous and async queries and httpres GET and POST requests
 * against the Servers backup and verification endpoints. async and loaded are set from callbacks
 * off the test thread and polled with Run.until.
 */
package jp.syronor.billing;

import static org.junit.Assert.*;

import java.net.URLDecoder;
import java.util.HashMap;

import jp.syronor.billing.common.http.httpres;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Servers;
import syronor.wws.goldendevil.Run;

@RunWith( RobolectricTestRunner.class )
public class HttpUtilTest
{
    HttpUtil.HttpResult async;
    String loaded;

    @Test
    public void queriesAndHttpresGiveTheServersAnswersAndPostUtf8() throws Exception
    {
        Servers.start();
        String backup = System.getProperty( "backup.server.url" );
        HashMap<String, String> account = new HashMap<String, String>();
        account.put( "account", "billing" );

        // The upload goes through even with null headers.
        HttpUtil.HttpResult posted = HttpUtil.query( "POST", backup + "upload?account=billing&kind=normal&version=7", null, null, "save" );
        assertTrue( posted.result );
        assertEquals( "OK", posted.body );
        // Without an account header, latest fails.
        assertFalse( HttpUtil.query( "GET", backup + "latest", null, new HashMap<String, String>(), null ).result );
        HttpUtil.getAsync( null, new HttpUtil.HttpCallback()
        {
            @Override
            public void callback( HttpUtil.HttpResult result )
            {
                async = result;
            }
        }, backup + "latest", null, account );
        // getAsync returns at once, and the callback fills in async later.
        Run.until( () -> async != null );
        assertEquals( 200, async.statusCode );
        assertEquals( "normal 7", async.body );

        // Unlike the posting instances below, this one is built with false and no post data, and
        // the account goes in the query string.
        new httpres( RuntimeEnvironment.getApplication(), backup + "latest?account=billing", false )
        {
            @Override
            public void dataLoad( String resStr )
            {
                loaded = resStr;
            }
        }.execute();
        Run.until( () -> loaded != null );
        assertEquals( "normal 7", loaded );

        httpres verify = new httpres( RuntimeEnvironment.getApplication(), System.getProperty( "billing.verify.url" ), true )
        {
            @Override
            public void dataLoad( String resStr )
            {
                loaded = resStr;
            }
        };
        verify.postData_set( "data", "{}" );
        verify.postData_set( "sig", "forged" );
        verify.execute();
        // loaded still holds normal 7 here, so the wait is for NG itself, the verifier's answer to
        // a forged signature.
        Run.until( () -> "NG".equals( loaded ) );

        httpres named = new httpres( RuntimeEnvironment.getApplication(), backup + "upload?account=httpres&kind=normal&version=1", true );
        named.postData_set( "name", "勇者" );
        named.execute();
        Run.until( () -> Servers.saves.containsKey( "httpres normal" ) );
        // The server stores the posted form body, and decoding it as UTF-8 gives back the
        // non-ASCII name.
        assertEquals( "name=勇者", URLDecoder.decode( new String( Servers.saves.get( "httpres normal" ).data, "UTF-8" ), "UTF-8" ) );
    }
}
