package jp.syronor.backup;

/**
 * The game's side of the cloud backup flows.
 */
public interface CloudBackupInterface {
	public void requestDownload(byte[] data, String version);

	public void requestDeviceChangeUpload();

	public void requestClearAllData();

	public void onFinish();
}
