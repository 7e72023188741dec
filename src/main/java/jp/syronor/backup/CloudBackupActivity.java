/*
 * Runs one cloud backup flow per screen, chosen in onCreate by the FLOW extra: login, upload, or
 * the status screen with its restore and device change buttons. While it lives it is
 * CloudBackup.sHost, so the game's static calls for a device change upload or a commit reach this
 * instance. Button presses come back from SyronorDialogFragment through onPositiveButton and
 * onNegativeButton, and only the end dialog's negative button finishes the screen and calls
 * onFinish. When the game is handed a download or asked to clear its data, it has to commit within
 * that call, because the committed flag is checked as soon as the call returns.
 */
package jp.syronor.backup;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import standin.SignIn;

/**
 * Hosts a cloud backup flow and its dialogs, which need a FragmentActivity to listen to them.
 */
public class CloudBackupActivity extends FragmentActivity implements SyronorDialogFragment.SyronorDialogListener {

	/**
	 * Only DIALOG_END's negative button ends the flow; the other two are the confirm dialogs of
	 * the status screen's buttons.
	 */
	private static final int DIALOG_END = 1;
	private static final int DIALOG_RESTORE = 2;
	private static final int DIALOG_DEVICE_CHANGE = 3;

	/** Set when the game commits the download or upload that it was handed. */
	private boolean committed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, because the game's calls to CloudBackup during a flow reach this screen only
		// through sHost.
		CloudBackup.sHost = this;

		String account = CloudBackup.account(this);
		// A missing extra gives 0, which is neither login nor upload, so with a stored account
		// such an intent opens the status screen.
		int flow = getIntent().getIntExtra(CloudBackup.FLOW, 0);
		if (flow == CloudBackup.FLOW_LOGIN) {
			account = SignIn.account(this);
			if (account != null) {
				CloudBackup.prefs(this).edit().putString("ACCOUNT", account).commit();
				end(getString(R.string.cb_login_done, account));
			} else {
				end(getString(R.string.cb_login_failed));
			}
		} else if (account == null) {
			end(getString(R.string.cb_not_login));
		} else if (flow == CloudBackup.FLOW_UPLOAD) {
			upload("normal", CloudBackup.sUploadData);
		} else {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView text = new TextView(this);
			text.setText(getString(R.string.cb_status, account));
			layout.addView(text);
			layout.addView(choice(R.string.cb_restore, R.string.cb_restore_confirm, DIALOG_RESTORE));
			layout.addView(choice(R.string.cb_device_change, R.string.cb_device_change_confirm, DIALOG_DEVICE_CHANGE));
			setContentView(layout);
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still points here, since a newer flow's onCreate may already have
		// taken sHost.
		if (CloudBackup.sHost == this) {
			CloudBackup.sHost = null;
		}
		super.onDestroy();
	}

	/** A button of the status screen, asking yes or no before it acts. */
	private Button choice(final int text, final int confirm, final int dialogId) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SyronorDialogFragment.showDialog(SyronorDialogFragment.dialog(dialogId, getString(text),
						getString(confirm), true, CloudBackupActivity.this), CloudBackupActivity.this);
			}
		});
		return button;
	}

	/** Tells the outcome; closing it ends the flow. */
	private void end(String message) {
		SyronorDialogFragment.showDialog(DIALOG_END, message, this);
	}

	@Override
	public void onPositiveButton(int dialogId) {
		if (dialogId == DIALOG_RESTORE) {
			download();
		} else if (dialogId == DIALOG_DEVICE_CHANGE) {
			// Reset so that the check after the upload sees only a commit made during this device
			// change.
			committed = false;
			CloudBackup.sInterface.requestDeviceChangeUpload();
		}
	}

	@Override
	public void onNegativeButton(int dialogId) {
		if (dialogId == DIALOG_END) {
			finish();
			CloudBackup.sInterface.onFinish();
		}
	}

	/**
	 * Uri.encode percent-encodes the account, so an @ in it travels as %40.
	 */
	private String query(String kind) {
		return "account=" + Uri.encode(CloudBackup.account(this)) + "&kind=" + kind;
	}

	private HashMap<String, String> accountEntity() {
		HashMap<String, String> entity = new HashMap<String, String>();
		entity.put("account", CloudBackup.account(this));
		return entity;
	}

	void upload(final String kind, byte[] data) {
		String url = CloudBackup.url("upload?" + query(kind) + "&version="
				+ Uri.encode(CloudBackup.getSaveDataVersion(this)));
		HttpUtil.queryAsyncStream(url, data, new HttpUtil.HttpCallback() {
			@Override
			public void callback(HttpUtil.HttpResult result) {
				// Only a body of exactly OK counts; any other reply, or none at all, ends in the
				// failure dialog.
				if (!"OK".equals(result.body)) {
					end(getString(R.string.cb_failed));
				} else if (kind.equals("change")) {
					// The game clears its data and commits the upload (commit) on this thread.
					CloudBackup.sInterface.requestClearAllData();
					// Without the game's commit the failure dialog shows; with it, the commit's
					// own reply decides the dialog.
					if (!committed) {
						end(getString(R.string.cb_failed));
					}
				} else {
					end(getString(R.string.cb_upload_done));
				}
			}
		}, this);
	}

	/** Downloads the save that waits on the server, a device change save first, and hands it to the game. */
	private void download() {
		HttpUtil.getAsync(this, new HttpUtil.HttpCallback() {
			@Override
			public void callback(HttpUtil.HttpResult latest) {
				if (!latest.result) {
					end(getString(R.string.cb_no_backup));
					return;
				}
				// "kind version"
				final String[] save = latest.body.split(" ");
				HttpUtil.queryAsyncStream(CloudBackup.url("download?" + query(save[0])), null,
						new HttpUtil.HttpCallback() {
							@Override
							public void callback(HttpUtil.HttpResult data) {
								// Reset so that only a commit made inside requestDownload counts
								// for this download.
								committed = false;
								// A failed or empty download is not handed to the game.
								if (data.result && data.byteArrayBody.length > 0) {
									CloudBackup.sInterface.requestDownload(data.byteArrayBody, save[1]);
								}
								if (!committed) {
									end(getString(R.string.cb_failed));
								}
							}
						}, CloudBackupActivity.this);
			}
		}, CloudBackup.url("latest"), null, accountEntity());
	}

	void commit(String request, final int doneMessage) {
		// Set before the request, so the check right after the game's call sees it while the
		// server's reply comes later.
		committed = true;
		HttpUtil.getAsync(this, new HttpUtil.HttpCallback() {
			@Override
			public void callback(HttpUtil.HttpResult result) {
				end(getString(result.result ? doneMessage : R.string.cb_failed));
			}
		}, CloudBackup.url(request), null, accountEntity());
	}
}
