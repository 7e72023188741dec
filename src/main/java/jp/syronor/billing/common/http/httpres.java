/*
 * A single-use AsyncTask that fetches one URL by GET or form POST and passes the response text to
 * a hook method. The constructor stores the target and creates the client with 30-second timeouts
 * and a WebView's user-agent string. Callers add form fields with postData_set before execute.
 * doInBackground runs dataLoad_start, then getData or postData depending on postFlag, storing the
 * text in returnStr, and shuts the client down. onPostExecute cancels the task and hands returnStr
 * to dataLoad.
 */
package jp.syronor.billing.common.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class httpres extends AsyncTask<String, Integer, Long>{
	
	private static final String TAG = "httpres";
	Context context;
	
	/**
	 * After doInBackground this holds the body text. It is "" for a status of 400 or above, and
	 * the literal "IOException" after a network or read error.
	 */
	public String returnStr = "";
	String url;
	List<NameValuePair> nameValuePair;
	HttpClient httpclient;
	
	/**
	 * True selects postData, false selects getData.
	 */
	boolean postFlag;
	
	
	/**
	 * httpClient_set creates a WebView from this context, so construction has to happen on the UI
	 * thread.
	 */
	public httpres( Context acontext, String sUrl, boolean postflag){
		postFlag = postflag;
		context  = acontext;
		url = sUrl;
		if(nameValuePair==null){
			nameValuePair = new ArrayList<NameValuePair>(1);
		}
		
		httpClient_set();
		
	}
	//	data post 
	public void postData_set(String key, String dat){
		// Appends the pair, so a duplicate key is sent twice. It must be called before execute,
		// because postData reads the list on the background thread.
		if(nameValuePair==null){
			nameValuePair = new ArrayList<NameValuePair>(1);
		}
		nameValuePair.add(new BasicNameValuePair(key, dat));
	}
	// free 
	public void free_httpres(){
		// Called from onPostExecute, after the request has already finished.
		cancel(true);
	}
	//	connection start
	public void dataLoad_start(){
	}
	//  return http data
	public void dataLoad(String resStr){
	}
	//	connection
	@Override
	protected Long doInBackground(String... urls) {
		// The urls varargs are ignored; the target comes from the constructor.
		Log.i(TAG, "doInBackground");
		dataLoad_start();
		
		if(postFlag){
			returnStr = postData();
		}else{
			returnStr = getData();
		}
		Log.i(TAG,"miss");
		// The client is shut down after its single request, releasing its connections.
		httpClient_stop();
		return null;
	}

	/**
	 * Cancels the task first, then delivers returnStr to the dataLoad hook on the UI thread.
	 */
	protected void onPostExecute(Long result) {
		Log.i(TAG, "onPostExecute");
		free_httpres();
		dataLoad(returnStr);
	}
	
	//	getConnection
	public void httpClient_set(){
		
		// Any earlier client is shut down first, so only one client is held at a time. The WebView
		// is created only to read the platform's default user-agent string, which is then sent on
		// every request.
		httpClient_stop();
		
		httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		
		
		WebView webView = new WebView(context);
		WebSettings webSettings = webView.getSettings();
		String ua = webSettings.getUserAgentString();
		params.setParameter(CoreProtocolPNames.USER_AGENT, ua);
	}
	//	stop
	public void httpClient_stop(){
		if(httpclient!=null){
			httpclient.getConnectionManager().shutdown();
			httpclient = null;
		}
	}
	
	

//	HTTP GET
	public String getData(){
		// Reads the body only for a status below 400, joined without line breaks. Other statuses
		// return "".
		HttpResponse objResponse;
		InputStream objStream;
		InputStreamReader objReader;
		BufferedReader objBuf;
		String sLine;
		StringBuilder objJson;
		String sReturn = "";
		try{
			Log.i(TAG, "getData: try");
			HttpGet objGet = new HttpGet(url);
			objResponse = httpclient.execute(objGet);
			if(objResponse.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST){
				
				Log.i(TAG, "getData: access " + objResponse.getStatusLine().getStatusCode());
				
				
				objStream = (objResponse.getEntity() != null) ? objResponse.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
				objReader = new InputStreamReader(objStream);
				objBuf = new BufferedReader(objReader);
				objJson = new StringBuilder();
				while((sLine = objBuf.readLine()) != null){
					
					objJson.append(sLine);
				}
				sReturn = objJson.toString();
				objStream.close();
			}
		} catch (IOException e) {
			Log.d(TAG,"error: " + e);
			sReturn = "IOException";
		}

		return sReturn;
	}
	
	
//	HTTP POST
	public String postData(){
		// Sends the collected pairs as a UTF-8 form body. An empty list sends an empty form. The
		// status rule and line joining match getData.
		HttpResponse objResponse;
		InputStream objStream;
		InputStreamReader objReader;
		BufferedReader objBuf;
		String sLine;
		StringBuilder objJson;
		String sReturn = "";
		try{
			Log.i(TAG, "postData: try");
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
			
			objResponse = httpclient.execute(httppost);
			if(objResponse.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST){
				
				Log.i(TAG, "postData: access " + objResponse.getStatusLine().getStatusCode());
				
				objStream = (objResponse.getEntity() != null) ? objResponse.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
				objReader = new InputStreamReader(objStream);
				objBuf = new BufferedReader(objReader);
				objJson = new StringBuilder();
				while((sLine = objBuf.readLine()) != null){
					
					objJson.append(sLine);
				}
				sReturn = objJson.toString();
				objStream.close();
			
			}
		
		} catch (IOException e) {
			Log.i(TAG,"error: " + e.getMessage());
			e.printStackTrace();
			sReturn = "IOException";
		}
		return sReturn;
	}
	
}
