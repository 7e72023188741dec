package jp.syronor.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Cloud backup of the game's save data. Every flow but init runs in CloudBackupActivity, which
 * tells its outcome in a dialog and ends the flow with the interface's onFinish when that closes.
 */
public class CloudBackup {

	/** Default of the setting (system property) backup.server.url. */
	private static final String URL_BACKUP = "https://backup.gamemaker.example/backup/";

	static final String FLOW = "FLOW";
	static final int FLOW_LOGIN = 1;
	static final int FLOW_STATUS = 2;
	static final int FLOW_UPLOAD = 3;

	static CloudBackupInterface sInterface;
	static byte[] sUploadData;
	/** The screen of the running flow. */
	static CloudBackupActivity sHost;

	static String url(String request) {
		return System.getProperty("backup.server.url", URL_BACKUP) + request;
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("jp.syronor.backup", Context.MODE_PRIVATE);
	}

	static String account(Context context) {
		return prefs(context).getString("ACCOUNT", null);
	}

	/**
	 * Keeps the game's save data version, which uploads carry and restores are checked against.
	 */
	public static void init(Activity activity, CloudBackupInterface cbi, String version) {
		sInterface = cbi;
		prefs(activity).edit().putString("SAVE_DATA_VERSION", version).commit();
		cbi.onFinish();
	}

	public static String getSaveDataVersion(Context context) {
		return prefs(context).getString("SAVE_DATA_VERSION", "0");
	}

	public static boolean isLogin(Activity activity) {
		return account(activity) != null;
	}

	public static void startLogin(Activity activity, CloudBackupInterface cbi) {
		start(activity, cbi, FLOW_LOGIN, null);
	}

	public static void startShowLoginStatus(Activity activity, CloudBackupInterface cbi) {
		start(activity, cbi, FLOW_STATUS, null);
	}

	public static void startUploadNormalSave(byte[] data, Activity activity, CloudBackupInterface cbi) {
		start(activity, cbi, FLOW_UPLOAD, data);
	}

	private static void start(Activity activity, CloudBackupInterface cbi, int flow, byte[] data) {
		sInterface = cbi;
		sUploadData = data;
		activity.startActivity(new Intent(activity, CloudBackupActivity.class).putExtra(FLOW, flow));
	}

	/**
	 * The device change flow's upload; once stored, the game is asked to clear its data.
	 */
	public static void startUploadDeviceChangeSave(byte[] data, Activity activity, CloudBackupInterface cbi) {
		sInterface = cbi;
		sHost.upload("change", data);
	}

	/** Makes the device change save final, so that another device can restore it. */
	public static void commitUploadCompletion(Activity activity) {
		sHost.commit("commit", R.string.cb_change_done);
	}

	/** Tells the server that the restore is done, so a device change save is not restored twice. */
	public static void commitDownloadCompletion(Activity activity) {
		sHost.commit("done", R.string.cb_restore_done);
	}
}
