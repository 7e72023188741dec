/*
 * Manages opt-in push registration for a host activity. The constructor restores the saved state
 * from the "gcm" preferences, checks Google Play Services and, if they are usable, starts an
 * asynchronous gcm.register() that fills regid. startGCMcheck() acts on that result: on the first
 * run it asks the user for consent, and on later runs it resends when the stored id differs or an
 * earlier request failed. gcm_add() and gcm_delete() POST the ids on an AsyncTask, record an error
 * code and persist the state on the UI thread afterwards.
 */
package jp.syronor.kemcosupportlibraly;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class syronorGCM {
		/**
		 * Set true only by the background task in get_regid() after register() succeeds; while it
		 * is false, the consent dialog and both server calls are skipped.
		 */
		public boolean bGCM_PLAY_SERVICE_AVAILABILITY;

	private Activity me;
	// GCM関連
	private GoogleCloudMessaging gcm;
	/**
	 * Id from this process's register() attempt, or the literal "ERROR" after an IOException; it
	 * stays null until that task finishes.
	 */
	private String regid;
	private String senderId = null;
	// Defaults of the settings (system properties) gcm.add.url and gcm.delete.url
	private final static String URL_GCM_ADD = "https://www.gamemaker.example/gcm/gcm_add.php";
	private final static String URL_GCM_DELETE = "https://www.gamemaker.example/gcm/gcm_delete.php";

	/**
	 * Static, so it is shared by every instance; it is assigned on the UI thread by
	 * progress_dialog("show").
	 */
	private static ProgressDialog mProgressDialog;
	

	/**
	 * Stays true until the user has answered the consent dialog, or until startGCMcheck() ran with
	 * services unavailable; it defaults to true when nothing is stored.
	 */
	private boolean bGCM_FIRST_CHECK;
	public boolean bGCM_OK;
	/**
	 * The id the server last acknowledged in gcm_add(); startGCMcheck() compares it with regid to
	 * detect a new registration.
	 */
	private String stGCM_REGID;
	/**
	 * 0 means success, 1 a failed add request, 2 a failed delete request, 3 an add skipped because
	 * registration failed, and 4 a stored id that is missing or differs from regid.
	 */
	private int iGCM_ERROR;
	private int iGCM_AppVersion;
	private String stGCM_versionName;
	private int iGCM_versionCode;
	private String stGCM_osVersion;
	
	/**
	 * gcmSenderId is the GCM sender ID that gcm.register() takes; the registration id ends up in
	 * regid.
	 */
	public syronorGCM(Activity activity_local, String gcmSenderId){
		me = activity_local;
		senderId = gcmSenderId;
		// GCM関連の設定を読み出す
		gcm_load_from_preferences(me);
		// Starts false on every construction, so startGCMcheck() sees services as available only
		// once the registration task has completed.
		bGCM_PLAY_SERVICE_AVAILABILITY=false;
		if (checkPlayServices()) {
		get_regid();
		}
	}

	public void gcm_save_in_preferences(Context mContext) {
		// 設定保存用オブジェクト生成
		SharedPreferences pref = mContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean("gcm_first_check", bGCM_FIRST_CHECK);
		editor.putBoolean("gcm_ok", bGCM_OK);
		editor.putString("gcm_regid", stGCM_REGID);
		editor.putInt("gcm_error", iGCM_ERROR);
		editor.putInt("gcm_appversion", iGCM_AppVersion);

		// 保存
		editor.commit();
	}

	// 指定したキーで保存されているプリファレンス情報を取得
	public void gcm_load_from_preferences(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);

		// The defaults describe a first run: the user has not been asked, has not opted in, has no
		// stored id and has no error.
		bGCM_FIRST_CHECK = pref.getBoolean("gcm_first_check", true);
		bGCM_OK = pref.getBoolean("gcm_ok", false);
		stGCM_REGID = pref.getString("gcm_regid", null);
		iGCM_ERROR = pref.getInt("gcm_error", 0);
		iGCM_AppVersion = pref.getInt("gcm_appversion", -1);
	}
	
	// GCMのレジストレーションIDを非同期で取得する
	private void get_regid() {
try{
		// The task is created and executed on the main thread, where AsyncTask expects to be
		// started, so that onPostExecute also runs there.
		me.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                new AsyncTask<Void, Void, String>(){
                    @Override protected String doInBackground(Void... params) {
                		String msg = "";
                		Log.i("syronorGCM", "regid_log=" + msg);
                		try {
                			if (gcm == null) {
                				// Created lazily and reused by later registrations on this
                				// instance.
                				gcm = GoogleCloudMessaging.getInstance(me);
                			}
                			regid = gcm.register(senderId);
                			msg = "Device registered, registration ID=" + regid;
                			
                			// Availability is confirmed only here; an IOException leaves it false
                			// and sets regid to "ERROR", which gcm_add() later checks.
                			bGCM_PLAY_SERVICE_AVAILABILITY = true;
                		} catch (IOException ex) {
                			msg = "Error :" + ex.getMessage();
                			regid = "ERROR";
                		}
                		return msg;
                    }

					@Override protected void onPostExecute(String result) {
						Log.i("syronorGCM", "regid_log=" + result);
					}
                    
                }.execute(null, null, null);
            }
		});
}catch(Exception e){
	Log.i("syronorGCM", "err:"+e.toString());
}
	}
	
	/**
	 * Google Play Servicesが使用可能か確認する
	 * @return true:使用可能
	 */
	private boolean checkPlayServices() {
		int resultCode = 0;
		boolean is_available = false;
		try{
		resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(me);
		
		if (resultCode != ConnectionResult.SUCCESS) { // if NG
			Log.d("test", "error");
			// The install hint appears only for errors the user can fix and only while
			// bGCM_FIRST_CHECK is still true; any exception in the check simply returns false.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)&&bGCM_FIRST_CHECK) {
				Toast.makeText(me, "通知機能を利用するには最新のGoogle Play開発者サービスをインストールして下さい。",Toast.LENGTH_LONG).show();
			}
		} else { // if OK
			 is_available = true;
		}
		}catch(Exception e){
			 Log.d("checkPlayServices", e.toString());
		}
		return is_available;
	}

	
	public void startGCMcheck(){
		if(bGCM_PLAY_SERVICE_AVAILABILITY){
		if (bGCM_FIRST_CHECK) {
			// Cleared before the dialog so that a second call in this session builds no other
			// dialog; it is persisted only when an answer calls gcm_add() or gcm_delete().
			bGCM_FIRST_CHECK = false;
			
			
			firstCheck = new AlertDialog.Builder(me).setTitle("通知機能")
					.setMessage(
							"本アプリは通知を送信します。よろしいですか？\n※設定はその他メニューの「オプション」で変更できます。\n配信想定回数：月１~３回程度\n配信内容：新機能やステージの追加情報など")
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							bGCM_FIRST_CHECK = false;
							bGCM_OK = true;
							gcm_add();
						}
					}).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							bGCM_FIRST_CHECK = false;
							bGCM_OK = false;
							gcm_delete();
						}
					});
			me.runOnUiThread(new Runnable() {@Override public void run() {
				
					if (firstCheck != null) firstCheck.create().show();
					
					}});
		} else {
			
			// GCM関連のエラーチェック
			if (stGCM_REGID == null) {
				// Error 4 forces a resend below, for example when no id was ever stored or
				// register() returned a new id.
				iGCM_ERROR = 4;
			} else if (!stGCM_REGID.equals(regid)) {
				iGCM_ERROR = 4;
			}

			// なんらかのエラーがある場合
			if (iGCM_ERROR > 0) {
				// Any non-zero code, including 1 to 3 left by an earlier failure, retries in the
				// direction of the user's choice; an opted-out user with no stored id needs no
				// delete.
				if (bGCM_OK)
					gcm_add();
				else if (stGCM_REGID != null) gcm_delete();
			}

		}
		
		
		}else{

			// With services unavailable, the user is recorded as opted out without being asked,
			// and this is saved so the dialog is not offered on later runs.
			if (bGCM_FIRST_CHECK) {
				bGCM_FIRST_CHECK = false;
				bGCM_OK = false;
				gcm_save_in_preferences(me);
			}

		}

		
	}

	// 通知登録・変更
	public void gcm_add() {
		if(bGCM_PLAY_SERVICE_AVAILABILITY){
		// The opt-in is saved at once, before the network result is known; the outcome arrives
		// later through iGCM_ERROR.
		bGCM_OK = true;
		// 設定変更通知
		gcm_save_in_preferences(me);
		// アプリバージョンを取得
		PackageManager pm = me.getPackageManager();
		PackageInfo packageinfo = null;
		try {
			// If the lookup fails, the version fields keep their earlier values, which are null
			// and 0 on first use.
			packageinfo = pm.getPackageInfo(me.getPackageName(), 0);
			stGCM_versionName = packageinfo.versionName;
			iGCM_versionCode = packageinfo.versionCode;
		} catch (Exception e) {
		}

		// os_versionパラメータ
		stGCM_osVersion = android.os.Build.VERSION.RELEASE;

		progress_dialog("show");
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						if (regid != "ERROR")
						{
							// POSTメソッド設定
							HttpPost mHttpPost = new HttpPost(System.getProperty("gcm.add.url", URL_GCM_ADD));
							// タイムアウト設定
							HttpParams httpParams = new BasicHttpParams();
							
							// URLパラメーター設定
							
							List<NameValuePair> UrlParams = new ArrayList<NameValuePair>();
							// current_regid is this run's id; stored_regid is the id last
							// acknowledged by the server and may be null.
							UrlParams.add(new BasicNameValuePair("current_regid", regid));
							UrlParams.add(new BasicNameValuePair("stored_regid", stGCM_REGID));
							UrlParams.add(new BasicNameValuePair("package_name", me.getPackageName()));
							UrlParams.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
							UrlParams.add(new BasicNameValuePair("version_name", stGCM_versionName));
							UrlParams.add(new BasicNameValuePair("version_code", Integer.toString(iGCM_versionCode)));
							UrlParams.add(new BasicNameValuePair("os_version", stGCM_osVersion));
							// 送信処理
							int timeoutConnection = 3000;
							// The timeouts are 3000 ms to connect and 5000 ms between reads; a
							// timeout lands in the catch and counts as error 1.
							int timeoutSocket = 5000;
							try {
								HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
								HttpConnectionParams.setSoTimeout(httpParams,
										timeoutSocket);
								DefaultHttpClient httpClient = new DefaultHttpClient(
										httpParams);
								mHttpPost.setEntity(new UrlEncodedFormEntity(UrlParams, "utf-8"));
								HttpResponse response = httpClient.execute(mHttpPost);
								// Only HTTP 200 counts as success; any other status, for example
								// 500, sets error 1 and keeps the old stored id.
								if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
									iGCM_ERROR = 0;

								} else {
									iGCM_ERROR = 1;
								}
								httpClient.getConnectionManager().shutdown();
							} catch (Exception e) {
								iGCM_ERROR = 1;
							}
							

							if (iGCM_ERROR == 0) {
								// The stored id advances only after a confirmed 200, so a failed
								// add leaves the mismatch that startGCMcheck() detects next time.
								stGCM_REGID = regid;
							}
							
						} else {
							// Error 3 records that no usable registration id was available to
							// send.
							iGCM_ERROR = 3;
						}
						return "";
					}

					// Runs on the UI thread; it persists the error code and stored id set in the
					// background and then closes the spinner.
					@Override
					protected void onPostExecute(String result) {
						// 設定変更通知
						gcm_save_in_preferences(me);

						progress_dialog("dismiss");
					}

				}.execute(null, null, null);

			}
		});
		
		}
	}

	// 通知削除
	public void gcm_delete() {
		if(bGCM_PLAY_SERVICE_AVAILABILITY){
		// stGCM_REGID is not cleared here even on success, so a later gcm_add() still sends it as
		// stored_regid.
		bGCM_OK = false;
		// 設定保存
		gcm_save_in_preferences(me);

		// 通知確認
		progress_dialog("show");
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						// POSTメソッド設定
						HttpPost mHttpPost = new HttpPost(System.getProperty("gcm.delete.url", URL_GCM_DELETE));
						// タイムアウト設定
						HttpParams httpParams = new BasicHttpParams();
						
						// URLパラメーター設定
						List<NameValuePair> UrlParams = new ArrayList<NameValuePair>();
						UrlParams.add(new BasicNameValuePair("current_regid", regid));
						UrlParams.add(new BasicNameValuePair("stored_regid", stGCM_REGID));
						UrlParams.add(new BasicNameValuePair("package_name", me.getPackageName()));

						// 送信処理
						try {
							int timeoutConnection = 3000;
							int timeoutSocket = 5000;
							HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
							HttpConnectionParams.setSoTimeout(httpParams,
									timeoutSocket);
								DefaultHttpClient httpClient = new DefaultHttpClient(
										httpParams);
							mHttpPost.setEntity(new UrlEncodedFormEntity(UrlParams, "utf-8"));
							HttpResponse response = httpClient.execute(mHttpPost);
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								iGCM_ERROR = 0;
							} else {
								// Error 2 marks a failed delete; with bGCM_OK false,
								// startGCMcheck() retries the delete on a later run as long as a
								// stored id exists.
								iGCM_ERROR = 2;
							}
							httpClient.getConnectionManager().shutdown();
						} catch (Exception e) {
							iGCM_ERROR = 2;
						}
						return "";
					}

					@Override
					protected void onPostExecute(String result) {
						// 設定変更通知
						gcm_save_in_preferences(me);
						progress_dialog("dismiss");
					}

				}.execute(null, null, null);

			}
		});

		}
	}

	/**
	 * Built in startGCMcheck() and kept in a field so that the UI-thread runnable can show it.
	 */
	private AlertDialog.Builder firstCheck = null;

	/**
	 * "show" posts creation of an indeterminate spinner to the UI thread, while "dismiss" runs
	 * directly because it is only called from onPostExecute, which is already on that thread.
	 */
	private void progress_dialog(String mode) {
		if (mode == "show") {
			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog = new ProgressDialog(me);
					mProgressDialog.setTitle("通信中");
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setIndeterminate(true);
					// Not cancelable, so the spinner stays until the request's onPostExecute
					// dismisses it.
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				}
			});
		} else if (mode == "dismiss") {
			mProgressDialog.dismiss();
		}
	}
}
