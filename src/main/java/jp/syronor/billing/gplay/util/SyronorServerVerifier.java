/*
 * An AsyncTask that asks a remote server to confirm an in-app purchase and returns 1 or 0. The
 * constructor keeps the public key, signed data and signature. doInBackground posts these, an ID
 * built from stored preferences, and the point values from SyronorBilling, and returns 1 only when
 * the server's whole reply equals "OK". Protocol and I/O failures return 0.
 */
package jp.syronor.billing.gplay.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.syronor.billing.SyronorBilling;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SyronorServerVerifier extends AsyncTask<String, Integer, Long> {
	
	static final String TAG = "SyronorServerVerifier";
	String mPublicKey;
	String mData;
	String mSignature;
	Context mContext;
	
    public SyronorServerVerifier(Context context,String base64PublicKey, String signedData,String signature)
    {
       mContext = context;
       mPublicKey = base64PublicKey;
       mData = signedData;
       mSignature = signature;
    }

	
	// Posts the purchase to the verification server; true when it answers "OK"
	private boolean verifyPurchase(){
		// Runs on the background thread. The reply must equal "OK" exactly, so any extra
		// whitespace or newline counts as a rejection.
		Log.d(TAG,mData);

		boolean result = false;
		
		HttpClient httpclient = new DefaultHttpClient();
        // The setting (system property) billing.verify.url, else the address as written
        HttpPost httppost = new HttpPost(System.getProperty("billing.verify.url", "https://billing-server.example/app/item/in_app_verify.php"));

        try {

	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("pk", mPublicKey));
	        nameValuePairs.add(new BasicNameValuePair("data",   mData));
	        nameValuePairs.add(new BasicNameValuePair("sig",  mSignature));

	        // The uuid field is the concatenated preference value. The point values are sent as
	        // decimal strings through string concatenation.
	        nameValuePairs.add(new BasicNameValuePair("uuid",  getPurchaseID(mContext)));
	        SyronorBilling billing = new SyronorBilling(mContext);
	        nameValuePairs.add(new BasicNameValuePair("point",  billing.getPoint()+""));
	        nameValuePairs.add(new BasicNameValuePair("monthlypoint",  SyronorBilling.getMonthlyPoint(mContext)+""));

            // No charset is passed, so the form uses UrlEncodedFormEntity's default encoding
            // instead of UTF-8.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);

            String answer = EntityUtils.toString(response.getEntity());
            Log.i(TAG,"response:" + answer);
            if( answer.equals("OK")){
            	result = true;
            }

        } catch (ClientProtocolException e) {
            Log.i(TAG,"error:" + e.getMessage());
        } catch (IOException e) {
            Log.i(TAG,"error:" + e.getMessage());
        }
        
        return result;
	}
	
	/**
	 * 購入IDを生成
	 */
	private static String getPurchaseID(Context context)
	{

		// Joins three stored values from three preference files in a fixed order. Any value that
		// is missing contributes an empty string, so the result is only as unique as the values
		// actually stored.
		SharedPreferences pref = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		SharedPreferences pref2 = context.getSharedPreferences("PAYLIB_KEY", Context.MODE_PRIVATE);
		SharedPreferences pref3 = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		
		return pref.getString("SYRONOR_ID", "") + pref2.getString("UUID_KEY", "") + pref3.getString("SYRONOR_UUID", "");
	}



	/**
	 * The varargs params are unused. The result is 1L for a server "OK" and 0L otherwise.
	 */
	@Override
	protected Long doInBackground(String... params) {
		Long result = 0L;
        if( verifyPurchase() ){
        	result = 1L;
        }
		return result;
	}
	
}
