/*
 * Requests each product from the store and reports it through one static callback, at once or
 * after a verifier task when server verification is on; restore reports every owned purchase the
 * same way. Points live in the syronorPref preferences under POINT, clamped to the bounds, while
 * appendPoint also keeps a month stamp and the month's added total.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.syronor.billing.gplay.util.SyronorServerVerifier;

import standin.PlayStore;

/**
 * Purchases through the store, a paid one verified on the server when verification is on, and the
 * player's points, kept in the app's preferences within [minPoint, maxPoint].
 */
public class SyronorBilling {

	private static final String TAG = "SyronorBilling";
	private static final String PREF = "syronorPref";

	public interface SyronorBillingCallback {
		public void onBillingSuccess(String itemID);

		public void onBillingFailed(String itemID);
	}

	/**
	 * Shared by all instances and called without a null check, so setCallback has to run before
	 * any purchase or restore.
	 */
	private static SyronorBillingCallback sCallback;

	private Context mContext;
	/**
	 * Defaults that the Context constructor keeps: bounds 0 to Integer.MAX_VALUE, no debug log and
	 * no verification.
	 */
	private int mMinPoint = 0;
	private int mMaxPoint = Integer.MAX_VALUE;
	private boolean mDebug = false;
	private boolean mServerVerify = false;

	public SyronorBilling(Activity activity, int minPoint, int maxPoint, boolean debug, boolean serverVerify) {
		mContext = activity;
		mMinPoint = minPoint;
		mMaxPoint = maxPoint;
		mDebug = debug;
		mServerVerify = serverVerify;
	}

	/** For reading the points. */
	public SyronorBilling(Context context) {
		mContext = context;
	}

	public static void setCallback(SyronorBillingCallback callback) {
		sCallback = callback;
	}

	public void requestBilling(String[] productIDList) {
		for (String productID : productIDList) {
			PlayStore.Purchase purchase = PlayStore.purchase(mContext, productID);
			if (mDebug) {
				Log.d(TAG, "purchase " + productID + (purchase != null ? ": paid" : ": unpaid"));
			}
			if (purchase != null) {
				deliver(purchase);
			} else {
				sCallback.onBillingFailed(productID);
			}
		}
	}

	/** Reports each owned purchase again. */
	public void requestRestore() {
		for (PlayStore.Purchase purchase : PlayStore.owned()) {
			deliver(purchase);
		}
	}

	private void deliver(final PlayStore.Purchase purchase) {
		if (!mServerVerify) {
			// Without verification the success is reported within the same call.
			sCallback.onBillingSuccess(purchase.productId);
			return;
		}
		// The app's public key, a setting
		String publicKey = mContext.getString(mContext.getResources().getIdentifier("billing_public_key", "string",
				mContext.getPackageName()));
		new SyronorServerVerifier(mContext, publicKey, purchase.signedData, purchase.signature) {
			@Override
			protected void onPostExecute(Long result) {
				// A verifier result of 1 means verified; any other value is reported as a failure.
				if (result == 1L) {
					sCallback.onBillingSuccess(purchase.productId);
				} else {
					sCallback.onBillingFailed(purchase.productId);
				}
			}
		}.execute();
	}

	private SharedPreferences pref() {
		return mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	public int getPoint() {
		return pref().getInt("POINT", mMinPoint);
	}

	/**
	 * Takes a long so that a sum past the int range is clamped rather than wrapped:
	 * Integer.MAX_VALUE plus 1 stays at the maximum.
	 */
	private int bounded(long value) {
		return (int) Math.max(mMinPoint, Math.min(mMaxPoint, value));
	}

	public void setPoint(int value) {
		pref().edit().putInt("POINT", bounded(value)).commit();
	}

	public int appendPoint(int value) {
		int before = getPoint();
		// The monthly total grows by what was actually added after clamping: with a maximum of
		// 1000 and 990 held, appending 50 stores 1000 and adds 10.
		int point = bounded((long) before + value);
		pref().edit().putInt("POINT", point).putString("MONTH", month())
				.putInt("MONTHLY_POINT", getMonthlyPoint(mContext) + point - before).commit();
		return point;
	}

	/** Points that the balance does not hold are not used. */
	public int usePoint(int value) {
		int point = getPoint();
		// With a minimum of 0 and 120 held, using 150 would leave -30, so nothing changes and 120
		// is returned.
		if (point - value >= mMinPoint) {
			point -= value;
			setPoint(point);
		}
		return point;
	}

	private static String month() {
		return new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
	}

	/** The points added this month; a new month starts at 0. */
	public static int getMonthlyPoint(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// A stored month other than the current one counts as 0, so the next append restarts the
		// total from there.
		return month().equals(pref.getString("MONTH", null)) ? pref.getInt("MONTHLY_POINT", 0) : 0;
	}
}
