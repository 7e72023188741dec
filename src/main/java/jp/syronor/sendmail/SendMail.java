package jp.syronor.sendmail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * The inquiry dialog: a mail to the maker carrying the app ID, the transaction ID and the version,
 * the FAQ page, or cancel.
 */
public class SendMail {
	public static void otoiawase(final Activity activity, String appID, String transactionID) {
		String versionName = "";
		try {
			versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		final String body = activity.getString(R.string.sm_mail_body, appID, transactionID,
				activity.getString(R.string.sm_version, versionName));

		new AlertDialog.Builder(activity)
				.setTitle(R.string.sm_dialog_title)
				.setMessage(R.string.sm_dialog_body)
				.setPositiveButton(R.string.sm_button_inquiry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// No address is given, so the mail app asks for one.
						Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
						mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.sm_dialog_title));
						mail.putExtra(Intent.EXTRA_TEXT, body);
						activity.startActivity(mail);
					}
				})
				.setNeutralButton(R.string.sm_button_faq, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(activity.getString(R.string.sm_faq_url))));
					}
				})
				.setNegativeButton(R.string.sm_button_cancel, null)
				.show();
	}
}
