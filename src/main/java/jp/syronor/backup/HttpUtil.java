/*
 * Provides blocking and AsyncTask-based HTTP helpers built on a fresh Apache HttpClient per call,
 * plus a connectivity check. The async entry points wrap query or queryStream in an AsyncTask, so
 * the request runs off the UI thread and the HttpCallback receives the HttpResult on the UI
 * thread. query sends GET or POST with form pairs or a string body and returns the response as
 * text. queryStream POSTs raw bytes and returns the body as both text and bytes. Errors are not
 * thrown to callers: they come back as an HttpResult whose result flag is false.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {

	public static String Encode = "UTF-8";

	/**
	 * Returns false when there is no active network at all; otherwise reports whether that network
	 * is currently connected.
	 */
	public static boolean reachable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return connectivityManager.getActiveNetworkInfo().isConnected();
		}
		return false;
	}

	public static void getAsync(Activity activity, HttpCallback callback,
			String url, HashMap<String, String> header,
			HashMap<String, String> entity) {
		queryAsync(activity, callback, url, "GET", header, entity, null);
	}

	public static void postAsync(Activity activity, HttpCallback callback,
			String url, HashMap<String, String> header, String body) {
		queryAsync(activity, callback, url, "POST", header, null, body);
	}

	public static void postAsync(Activity activity, HttpCallback callback,
			String url, HashMap<String, String> header,
			HashMap<String, String> entity) {
		queryAsync(activity, callback, url, "POST", header, entity, null);
	}

	/**
	 * Builds the AsyncTask first and starts it in a second step. With an activity, execute is
	 * posted through runOnUiThread, because AsyncTask must be started on the main thread. Without
	 * one, execute runs on the calling thread, which then has to be the main thread.
	 */
	public static void queryAsync(Activity activity, HttpCallback callback,
			final String url, final String method,
			final HashMap<String, String> header,
			final HashMap<String, String> entity, final String body) {
		final AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {

			@Override
			protected HttpResult doInBackground(Void... params) {
				return query(method, url, header, entity, body);
			}

			@Override
			protected void onPostExecute(HttpResult result) {
				// Runs on the UI thread with whatever query produced, including failure results
				// whose result flag is false.
				callback.callback(result);
				super.onPostExecute(result);
			}
		};

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					task.execute((Void) null);
				}
			});
		} else {
			task.execute((Void) null);
		}
	}

	/**
	 * 
	 * @param sUrl
	 * @param entity
	 * @return HttpResultクラスの変数にセットして返す
	 * @throws IllegalArgumentException
	 */
	public static HttpResult query(String method, String sUrl,
			HashMap<String, String> header, HashMap<String, String> entity,
			String body) {

		// A new client is created per call and its connection manager is shut down in the finally
		// block, so no connection is reused between calls.
		HttpClient objHttp = new DefaultHttpClient();

		HttpParams params = objHttp.getParams();

		// タイムアウト
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);

		// リダイレクトを許可しない
		params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);

		// A proxy is set only when both system properties are present; the port property must
		// parse as an integer.
		if (System.getProperty("http.proxyHost") != null
				&& System.getProperty("http.proxyPort") != null) {

			int port = Integer.parseInt(System.getProperty("http.proxyPort"));

			HttpHost proxyHost = new HttpHost(
					System.getProperty("http.proxyHost"), port);
			objHttp.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY,
					proxyHost);
		}

		HttpResult result = new HttpResult();
		// POSTデータ
		ArrayList<NameValuePair> objData = new ArrayList<NameValuePair>();

		// HashMapのデータをArrayListに入れる
		if (entity != null) {
			for (String key : entity.keySet()) {
				objData.add(new BasicNameValuePair(key, entity.get(key)));
			}
		}
		HttpUriRequest objRequest;

		if (method.equals("GET")) {
			String query = URLEncodedUtils.format(objData, Encode);
			String url = sUrl + "?" + query;
			objRequest = new HttpGet(url);
		} else if (method.equals("POST")) {
			objRequest = new HttpPost(sUrl);
			try {
				((HttpPost) objRequest)
						.setEntity(new UrlEncodedFormEntity(objData, Encode));
				// A non-null body replaces the form entity set just above, so when both are given
				// only the body is sent.
				if (body != null) {
					((HttpPost) objRequest).setEntity(new StringEntity(body,
							Encode));
				}
			} catch (java.io.UnsupportedEncodingException e) {
			}
		} else {
			// Any method other than GET or POST fails here, before any network work.
			throw new IllegalArgumentException("Not implemented Method");
		}
		if (header != null) {
			for (String key : header.keySet()) {
				objRequest.addHeader(key, header.get(key));
			}
		}

		try {
			HttpResponse objResponse = objHttp.execute(objRequest);
			result.statusCode = objResponse.getStatusLine().getStatusCode();
			// Only statuses below 400 are read. For 400 and above the method falls through and
			// returns result false, with statusCode set and body and header left null.
			if (result.statusCode < HttpStatus.SC_BAD_REQUEST) {
				// A response without a body (204, 304) reads as an empty one.
				InputStream objStream = (objResponse.getEntity() != null) ? objResponse
						.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);

				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);

				StringBuilder objJson = new StringBuilder();
				String sLine;

				// readLine drops line terminators, so "a\nb" comes back as "ab".
				while ((sLine = objBuf.readLine()) != null) {
					objJson.append(sLine);
				}
				String sReturn = objJson.toString();
				objStream.close();
				Header[] headers = objResponse.getAllHeaders();
				result.header = new HashMap<String, String>();
				// Header names that repeat keep only the last value, because each put overwrites
				// the previous one.
				for (Header headerItem : headers) {
					result.header.put(headerItem.getName(),
							headerItem.getValue());
				}
				result.body = sReturn;
				result.result = true;
				return result;
			}
		} catch (SSLException e) {
			// After an exception callers see result false and any status already read.
			result.result = false;
			// 例外時の処理は読み出し側に委ねる
		} catch (IOException e) {
			result.result = false;
			// 例外時の処理は読み出し側に委ねる
		} catch (Exception e) {
			result.result = false;
		} finally {
			objHttp.getConnectionManager().shutdown();
		}
		// 例外時の処理は読み出し側に委ねる
		return result;
	}

	/**
	 * Receives the HttpResult on the UI thread once the background request has finished.
	 */
	public abstract static class HttpCallback {
		public abstract void callback(HttpResult result);
	}

	public static class HttpResult {
		/**
		 * 通信が成功しているときtrue
		 * 通信先で何らかのエラーが発生した場合やステータスコードが400番台の場合false
		 */
		boolean result = false;
		/**
		 * 通信結果のstatus codeが返される
		 */
		int statusCode;
		/**
		 * 通信結果のHTTP Headersが返される
		 */
		HashMap<String, String> header;
		/**
		 * 通信結果のTextが返される
		 */
		String body;

		/**
		 * 通信結果がバイト列で返されたときtrue
		 */
		boolean isByteArrayResult = false;
		/**
		 * Filled only by queryStream, together with isByteArrayResult; query leaves it null.
		 */
		byte[] byteArrayBody;
	}

	/**
	 * 
	 * @param url
	 * @param callback
	 * @param activity
	 */
	public static void queryAsyncStream(final String url, final byte[] input,
			final HttpCallback callback, Activity activity) {
		final AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {

			@Override
			protected HttpResult doInBackground(Void... params) {
				return queryStream(url, input);
			}

			@Override
			protected void onPostExecute(HttpResult result) {
				callback.callback(result);
			}
		};

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					task.execute((Void) null);
				}
			});
		} else {
			task.execute((Void) null);
		}
	}

	/**
	 * Unlike query, this sets 20-second timeouts and leaves redirect handling at the client
	 * default. A null input sends a POST with no entity. Any exception, including a malformed URL,
	 * is printed and turns into a result with result false.
	 */
	public static HttpResult queryStream(String url, byte[] input) {

		HttpClient httpClient = null;

		URI uri = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpResult result = new HttpResult();

		try {

			uri = new URI(url);

			httpClient = new DefaultHttpClient();

			HttpPost post = new HttpPost(uri);

			HttpParams params = httpClient.getParams();
			// タイムアウト
			HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
			HttpConnectionParams.setSoTimeout(params, 20 * 1000);

			if (System.getProperty("http.proxyHost") != null
					&& System.getProperty("http.proxyPort") != null) {

				int port = Integer.parseInt(System
						.getProperty("http.proxyPort"));

				HttpHost proxyHost = new HttpHost(
						System.getProperty("http.proxyHost"), port);
				httpClient.getParams().setParameter(
						ConnRouteParams.DEFAULT_PROXY, proxyHost);
			}

			if (input != null) {
				ByteArrayEntity entity = new ByteArrayEntity(input);
				post.setEntity(entity);
			}

			HttpResponse response = httpClient.execute(post);

			// The status is kept in a local variable only; the returned HttpResult never carries
			// statusCode or headers.
			int status = response.getStatusLine().getStatusCode();
			// Only 2xx and 304 responses are read into out and count as success.
			if (status >= HttpStatus.SC_OK && status < HttpStatus.SC_MULTIPLE_CHOICES
					|| status == HttpStatus.SC_NOT_MODIFIED) {
				InputStream is = null;
				BufferedInputStream buffer = null;

				is = (response.getEntity() != null) ? response.getEntity()
						.getContent() : new ByteArrayInputStream(new byte[0]);
				buffer = new BufferedInputStream(is, 10240);

				byte[] b = new byte[10240];
				// Copies the body in 10240-byte chunks until read returns -1.
				while (true) {
					int length = buffer.read(b);
					if (-1 == length)
						break;
					out.write(b, 0, length);
				}
				buffer.close();
				result.result = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();

		} catch (URISyntaxException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (null != httpClient) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		// On success a new HttpResult is built, and its text body is decoded with the platform
		// default charset. On failure the result flag stays false and statusCode stays 0.
		if (result.result) {
			HttpResult httpResult = new HttpResult();
			httpResult.result = true;
			httpResult.isByteArrayResult = true;
			httpResult.body = new String(out.toByteArray());
			httpResult.byteArrayBody = out.toByteArray();

			return httpResult;
		} else {
			return result;
		}

	}

	private static final String TAG = "HTTPUtil";
}
