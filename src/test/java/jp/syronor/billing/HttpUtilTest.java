package jp.syronor.billing;

import static org.junit.Assert.*;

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
    public void queriesAndHttpresGiveTheServersAnswers() throws Exception
    {
        Servers.start();
        String backup = System.getProperty( "backup.server.url" );
        HashMap<String, String> account = new HashMap<String, String>();
        account.put( "account", "billing" );

        HttpUtil.HttpResult posted = HttpUtil.query( "POST", backup + "upload?account=billing&kind=normal&version=7", null, null, "save" );
        assertTrue( posted.result );
        assertEquals( "OK", posted.body );
        assertFalse( HttpUtil.query( "GET", backup + "latest", null, new HashMap<String, String>(), null ).result );
        HttpUtil.getAsync( null, new HttpUtil.HttpCallback()
        {
            @Override
            public void callback( HttpUtil.HttpResult result )
            {
                async = result;
            }
        }, backup + "latest", null, account );
        Run.until( () -> async != null );
        assertEquals( 200, async.statusCode );
        assertEquals( "normal 7", async.body );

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
        Run.until( () -> "NG".equals( loaded ) );
    }
}
