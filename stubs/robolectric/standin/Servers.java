/*
 * Stand-in for the game maker's servers, which can't be had: one small HTTP server on 127.0.0.1
 * for cloud backup storage, push registration (gcm_add.php, gcm_delete.php) and purchase
 * verification (in_app_verify.php). start() points the app's address settings, system properties,
 * at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Servers
{
    public static class Save
    {
        public final byte[] data;
        public final String version;
        boolean committed;

        public Save( byte[] data, String version, boolean committed )
        {
            this.data = data;
            this.version = version;
            this.committed = committed;
        }
    }

    /** The backups, keyed by account and kind: "account normal" or "account change". */
    public static final Map<String, Save> saves = new ConcurrentHashMap<String, Save>();

    /** The push registration ids of each package. */
    public static final Map<String, Set<String>> registrations = new ConcurrentHashMap<String, Set<String>>();

    private static HttpServer sServer;
    private static int sPort = 0;

    public static synchronized void start() throws IOException
    {
        if( sServer == null )
        {
            sServer = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), sPort ), 0 );
            sPort = sServer.getAddress().getPort();
            String base = "http://127.0.0.1:" + sPort;
            System.setProperty( "backup.server.url", base + "/backup/" );
            System.setProperty( "gcm.add.url", base + "/gcm/gcm_add.php" );
            System.setProperty( "gcm.delete.url", base + "/gcm/gcm_delete.php" );
            System.setProperty( "billing.verify.url", base + "/app/item/in_app_verify.php" );
            sServer.createContext( "/", Servers::handle );
            sServer.start();
        }
    }

    /** Down until the next start(), on the same port. */
    public static synchronized void stop()
    {
        sServer.stop( 0 );
        sServer = null;
    }

    static Map<String, String> params( String encoded )
    {
        Map<String, String> params = new HashMap<String, String>();
        if( encoded != null && !encoded.isEmpty() )
        {
            for( String pair : encoded.split( "&" ) )
            {
                String[] nameValue = pair.split( "=", 2 );
                params.put( URLDecoder.decode( nameValue[ 0 ], StandardCharsets.UTF_8 ),
                    ( nameValue.length > 1 ) ? URLDecoder.decode( nameValue[ 1 ], StandardCharsets.UTF_8 ) : null );
            }
        }
        return params;
    }

    private static void handle( HttpExchange exchange ) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params( exchange.getRequestURI().getRawQuery() );
        byte[] answer = "OK".getBytes( StandardCharsets.UTF_8 );

        if( path.startsWith( "/gcm/" ) )
        {
            Map<String, String> form = params( new String( body, StandardCharsets.UTF_8 ) );
            Set<String> ids = registrations.computeIfAbsent( form.get( "package_name" ),
                name -> Collections.synchronizedSet( new HashSet<String>() ) );
            ids.remove( form.get( "stored_regid" ) );
            if( path.endsWith( "/gcm_add.php" ) )
            {
                ids.add( form.get( "current_regid" ) );
            }
            else
            {
                ids.remove( form.get( "current_regid" ) );
            }
        }

        if( path.endsWith( "/in_app_verify.php" ) )
        {
            // Verified: a purchase that the store sold.
            Map<String, String> form = params( new String( body, StandardCharsets.UTF_8 ) );
            answer = ( PlayStore.holds( form.get( "data" ), form.get( "sig" ) ) ? "OK" : "NG" ).getBytes( StandardCharsets.UTF_8 );
        }

        String account = query.get( "account" );
        Save change = saves.get( account + " change" );
        Save save = null;
        int status = 200;
        switch( path )
        {
        case "/backup/upload":
            saves.put( account + " " + query.get( "kind" ),
                new Save( body, query.get( "version" ), !"change".equals( query.get( "kind" ) ) ) );
            break;
        case "/backup/commit":
            if( change != null )
            {
                change.committed = true;
            }
            status = ( change != null ) ? 200 : 404;
            break;
        case "/backup/done":
            // The restore is done: a device change save is not restored twice.
            saves.remove( account + " change" );
            break;
        case "/backup/latest":
            // A committed device change save waits to be restored before the normal save.
            String kind = ( change != null && change.committed ) ? "change" : "normal";
            save = saves.get( account + " " + kind );
            answer = ( save != null ) ? ( kind + " " + save.version ).getBytes( StandardCharsets.UTF_8 ) : answer;
            status = ( save != null ) ? 200 : 404;
            break;
        case "/backup/download":
            save = saves.get( account + " " + query.get( "kind" ) );
            answer = ( save != null ) ? save.data : answer;
            status = ( save != null ) ? 200 : 404;
            break;
        }

        exchange.sendResponseHeaders( status, answer.length );
        try( OutputStream out = exchange.getResponseBody() )
        {
            out.write( answer );
        }
    }
}
