/*
 * Sends one-shot HTTP GET requests, form POSTs and raw-body POSTs through the Apache client, and
 * checks whether a network is connected. The async entry points all go through queryAsync, which
 * runs the blocking query on an AsyncTask and passes the HttpResult to a caller's HttpCallback
 * from onPostExecute. query builds a new client for each call with 10-second connect and read
 * timeouts and no automatic redirect handling. It uses the JVM http proxy properties when both are
 * set, and shuts the client down in a finally block. Only a status below 400 fills in body and
 * headers and sets result to true.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil{

	/**
	 * Outcome of one query. result is true only when a status below 400 was fully read. statusCode
	 * stays 0 when no response arrived, and body and header stay null unless result is true.
	 */
	public static class HttpResult{
		boolean result = false;
		int statusCode;
		String body;
		HashMap<String,String> header;
	}

	/**
	 * Charset for both the GET query string and the POST form or string entity. It is public and
	 * non-final, so changing it affects every later request.
	 */
	public static String Encode = "UTF-8";

	private static final String TAG = "HTTPUtil";

	/**
	 * True only when an active network exists and reports itself connected. With no active network
	 * it returns false instead of dereferencing null.
	 */
	public static boolean reachable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager.getActiveNetworkInfo();
        if( ni != null ){
        	return manager.getActiveNetworkInfo().isConnected();
        }else{
        	return false;
        }
	}

	/**
	 * Receives the HttpResult from onPostExecute, on the thread AsyncTask delivers results to.
	 */
	public static abstract class HttpCallback {
		public abstract void callback( HttpResult result );
	}

	/**
	 * The entity map becomes URL-encoded query parameters after a '?', and the header map becomes
	 * request headers.
	 */
	public static void getAsync( Activity activity , final HttpCallback callback , final String url , final HashMap<String,String> header, final HashMap<String,String> entity ){
		queryAsync(activity, callback, url, "GET", header, entity , null );
	}

	/**
	 * Sends body as a string entity in the Encode charset instead of a form.
	 */
	public static void postAsync( Activity activity , final HttpCallback callback , final String url , final HashMap<String,String> header, final String body){
		queryAsync(activity, callback, url, "POST", header, null , body );
	}

	/**
	 * Sends the entity map as a URL-encoded form body.
	 */
	public static void postAsync( Activity activity , final HttpCallback callback , final String url , final HashMap<String,String> header, final HashMap<String,String> entity  ){
		queryAsync(activity, callback, url, "POST", header, entity , null );
	}

	/**
	 * With an activity, the task is started through runOnUiThread because AsyncTask.execute
	 * belongs on the UI thread. With a null activity it starts on the calling thread. callback
	 * must be non-null, since onPostExecute calls it unconditionally.
	 */
	public static void queryAsync( Activity activity , final HttpCallback callback , final String url , final String method , final HashMap<String,String> header, final HashMap<String,String> entity , final String body){
		final AsyncTask<Void,Void,HttpResult> task = new AsyncTask<Void,Void,HttpResult>(){
			@Override
			protected HttpResult doInBackground(Void... arg0) {
				return query(method,url,header,entity,body);
			}

			@Override
			protected void onPostExecute(HttpResult result) {
				callback.callback(result);
				super.onPostExecute(result);
			}

		};

		if( activity != null ){
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					task.execute((Void) null);
				}
			});
		}else{
			task.execute((Void) null);
		}
	}

	/**
	 * Blocking, so it must not run on the UI thread. Any method other than GET or POST throws
	 * IllegalArgumentException before any network I/O. Network and read exceptions are absorbed
	 * into a result whose result stays false.
	 */
	public static HttpResult query( final String method , final String sUrl , final HashMap<String,String> header, final HashMap<String,String> entity , final String body){

		HttpClient objHttp = new DefaultHttpClient();
		HttpParams params = objHttp.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		// Redirects are not followed, so a 3xx status is treated as success below and its own body
		// is returned.
		params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);

        // Both properties must be present. A port that is not a number makes parseInt throw
        // NumberFormatException out of query.
        if( System.getProperty("http.proxyHost") != null && System.getProperty("http.proxyPort") != null ){
            int port = Integer.parseInt(System.getProperty("http.proxyPort"));
            HttpHost proxy = new HttpHost( System.getProperty("http.proxyHost"), port);
            objHttp.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

		HttpResult result = new HttpResult();

		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if( entity != null ){
			for( String s : entity.keySet() ){
				pairs.add(new BasicNameValuePair(s, entity.get(s)));
			}
		}

		HttpUriRequest request;

		// '?' is always appended, so with a null or empty entity the URL ends in a bare '?'. A URL
		// that already has a query string would get a second '?'.
		if( method.equals("GET") ){
			String query = URLEncodedUtils.format(pairs, Encode);
			request = new HttpGet(sUrl + "?" + query );

		}else if( method.equals("POST") ){

			request = new HttpPost(sUrl );
			// With a null body, the form built from pairs is sent, and it may be empty.
			try {
				((HttpPost)request).setEntity(new UrlEncodedFormEntity(pairs, Encode));
				// a raw body replaces the form entity
				if( body != null ){
					((HttpPost)request).setEntity(new StringEntity(body, Encode));
				}

			} catch (UnsupportedEncodingException e) {
			}

		}else{
			throw new IllegalArgumentException("Not implemented Method");
		}

		if( header != null ){
			for( String s : header.keySet() ){
				request.addHeader(s, header.get(s));
			}
		}

		try{
			HttpResponse objResponse = objHttp.execute(request);

			result.statusCode = objResponse.getStatusLine().getStatusCode();

			// Any status below 400, including 2xx and unfollowed 3xx, counts as success. Higher
			// statuses keep only statusCode.
			if( result.statusCode < HttpStatus.SC_BAD_REQUEST ){

				// A response without a body (204, 304) reads as an empty one.
				InputStream objStream = ( objResponse.getEntity() != null ) ? objResponse.getEntity().getContent() : new ByteArrayInputStream( new byte[0] );
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder objJson = new StringBuilder();
				String sLine;
				// readLine strips line terminators, so a body "a\nb" is returned as "ab".
				while((sLine = objBuf.readLine()) != null){
					objJson.append(sLine);
				}

				String sReturn = objJson.toString();
				objStream.close();

				// A repeated header name keeps only its last value, because put overwrites.
				Header[] headers = objResponse.getAllHeaders();
				result.header = new HashMap<String,String>();
				for( Header h : headers ){
					result.header.put( h.getName(), h.getValue() );
				}

   	    		result.body = sReturn;

   	    		result.result = true;

			}

		} catch (SSLException e) {
			result.result = false;

		} catch (IOException e) {
			result.result = false;
		} catch ( Exception e ){
			result.result = false;
		} finally {
			// Each call owns its client, so shutting it down here releases the connection whether
			// the try succeeded or threw.
			objHttp.getConnectionManager().shutdown();
		}

		return result;
	}
}
