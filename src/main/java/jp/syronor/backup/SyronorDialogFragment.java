/*
 * Builds a simple AlertDialog inside a DialogFragment and reports button presses and cancels to a
 * SyronorDialogListener by dialog id. The static dialog factories put every setting into the
 * arguments Bundle and record whether the listener is a target fragment (1) or the host activity
 * (2). The listener is then picked up in onAttach (activity) or onCreateDialog (fragment) and held
 * weakly. Before each dialog is built, deleteDialog dismisses any dialog with the same id that is
 * still showing, so only one dialog per id is visible at a time.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * ダイアログの生成
 */
public class SyronorDialogFragment extends DialogFragment {

	public static final String TITLE = "TITLE";
	public static final String MESSAGE = "MESSAGE";
	public static final String DIALOG_ID = "DIALOG_ID";
	public static final String HAS_YES_NO = "HAS_YES_NO";
	public static final String POSITIVE_TEXT = "POSITIVE_TEXT";
	public static final String NEGATIVE_TEXT = "NEGATIVE_TEXT";
	/**
	 * Key for how the listener is found: 1 means the target fragment, 2 means the host activity.
	 * When the key is absent, getInt yields 0 and no listener is attached.
	 */
	public static final String TARGET_IS_FRAGMENT = "TARGET_IS_FRAGMENT";
	public static final String HTML_MESSAGE = "HTML_MESSAGE";

	public interface SyronorDialogListener {
		public void onPositiveButton(int dialogId);

		public void onNegativeButton(int dialogId);
	}

	/**
	 * Held weakly so the dialog does not keep its listener alive. If the reference is null or
	 * cleared, button presses do nothing.
	 */
	private WeakReference<SyronorDialogListener> listener;
	/**
	 * Set by the factory and read again from the arguments in onCreateDialog, since only the
	 * arguments survive the fragment being recreated.
	 */
	private int dialogId = 0;

	@Override
	public void onAttach(Activity activity) {
		if ((activity instanceof SyronorDialogListener)
				&& (getArguments().getInt(TARGET_IS_FRAGMENT) == 2)) {
			this.listener = new WeakReference<SyronorDialogListener>(
					(SyronorDialogListener) activity);
		}
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Before this dialog is built, any showing dialog with the same id is dismissed.
		dialogId = getArguments().getInt(DIALOG_ID);

		deleteDialog(getFragmentManager(), dialogId);

		String title = getArguments().getString(TITLE);
		if (title == null) {
			title = "";
		}
		String message = getArguments().getString(MESSAGE);
		if (message == null) {
			message = "";
		}
		String positiveText = getArguments().getString(POSITIVE_TEXT);
		if (positiveText == null) {
			positiveText = getString(R.string.cb_yes);
		}
		String negativeText = getArguments().getString(NEGATIVE_TEXT);
		if (negativeText == null) {
			negativeText = getString(R.string.cb_no);
		}
		// Reads the POSITIVE_TEXT key, so a single-button dialog shows the supplied positive text
		// and falls back to "OK" only when none was given.
		String neutralText = getArguments().getString(POSITIVE_TEXT);
		if (neutralText == null) {
			neutralText = "OK";
		}
		boolean hasPositive = getArguments().getBoolean(HAS_YES_NO);

		// The target fragment is resolved here rather than in onAttach, and only if no listener
		// was attached already.
		if (this.listener == null
				&& (getArguments().getInt(TARGET_IS_FRAGMENT) == 1)) {
			if (getTargetFragment() instanceof SyronorDialogListener) {
				this.listener = new WeakReference<SyronorDialogListener>(
						(SyronorDialogListener) getTargetFragment());
			}
		}

		boolean htmlMessage = getArguments().getBoolean(HTML_MESSAGE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title).setCancelable(false);

		if (htmlMessage) {
			builder.setMessage(Html.fromHtml(message));
		} else {
			builder.setMessage(message);
		}

		// With yes/no, both buttons report their own callback. Otherwise the single button sits in
		// the negative slot and reports onNegativeButton.
		if (hasPositive) {
			builder.setNegativeButton(negativeText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							if (SyronorDialogFragment.this.listener != null
									&& SyronorDialogFragment.this.listener.get() != null) {
								SyronorDialogFragment.this.listener.get()
										.onNegativeButton(dialogId);
							}
						}
					});
			builder.setPositiveButton(positiveText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							if (SyronorDialogFragment.this.listener != null
									&& SyronorDialogFragment.this.listener.get() != null) {
								SyronorDialogFragment.this.listener.get()
										.onPositiveButton(dialogId);
							}
						}
					});
		} else {
			builder.setNegativeButton(neutralText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							if (SyronorDialogFragment.this.listener != null
									&& SyronorDialogFragment.this.listener.get() != null) {
								SyronorDialogFragment.this.listener.get()
										.onNegativeButton(dialogId);
							}
						}
					});
		}

		// The fragment's cancelable setting is applied to the dialog, overriding the builder's
		// false, so back presses and outside taps cancel it and onCancel reports a negative
		// answer.
		SyronorDialogFragment.this.setCancelable(true);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;

	}

	/**
	 * ダイアログを生成して返す
	 * 
	 * @param dialogId
	 * @param title
	 * @param message
	 * @param hasYesNo
	 * @param listener
	 * @return
	 */
	public static SyronorDialogFragment dialog(int dialogId, String title,
			String message, boolean hasYesNo, SyronorDialogListener listener,
			String positiveText, String negativeText, boolean htmlMessage) {

		SyronorDialogFragment fragment = new SyronorDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putString(TITLE, title);
		bundle.putString(MESSAGE, message);
		bundle.putInt(DIALOG_ID, dialogId);
		bundle.putBoolean(HAS_YES_NO, hasYesNo);

		bundle.putString(POSITIVE_TEXT, positiveText);
		bundle.putString(NEGATIVE_TEXT, negativeText);
		bundle.putBoolean(HTML_MESSAGE, htmlMessage);

		// A Fragment listener becomes the target fragment, with dialogId as its request code. A
		// FragmentActivity listener is only flagged, to be attached in onAttach. Any other or null
		// listener stores no flag, so nothing is notified.
		if (listener instanceof Fragment) {
			bundle.putInt(TARGET_IS_FRAGMENT, 1);
			fragment.setTargetFragment((Fragment) listener, dialogId);
		} else if (listener instanceof FragmentActivity) {
			bundle.putInt(TARGET_IS_FRAGMENT, 2);
		}
		fragment.dialogId = dialogId;
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * ダイアログを生成して返す
	 * 
	 * @param dialogId
	 * @param title
	 * @param message
	 * @param hasYesNo
	 * @param listener
	 * @return
	 */
	public static SyronorDialogFragment dialog(int dialogId, String title,
			String message, boolean hasYesNo, SyronorDialogListener listener) {
		// Null button texts fall back to the string resources, and the message is shown as plain
		// text.
		return SyronorDialogFragment.dialog(dialogId, title, message, hasYesNo,
				listener, null, null, false);
	}

	/**
	 * messageだけのメッセージ表示
	 * 
	 * @param dialogId
	 * @param message
	 * @param act
	 */
	public static void showDialog(int dialogId, String message,
			FragmentActivity act) {
		SyronorDialogFragment dialogFragment;

		// The activity becomes the listener only if it implements the interface. The dialog has no
		// title and a single button, and it is added without a tag.
		if (act instanceof SyronorDialogListener) {
			dialogFragment = SyronorDialogFragment.dialog(dialogId, "", message,
					false, (SyronorDialogListener) act);
		} else {
			dialogFragment = SyronorDialogFragment.dialog(dialogId, "", message,
					false, null);
		}

		FragmentTransaction ft = act.getSupportFragmentManager()
				.beginTransaction();
		ft.add(dialogFragment, null);
		// Committing while allowing state loss lets the dialog be shown even after the activity
		// saved its state. In that case it may not be restored.
		ft.commitAllowingStateLoss();
	}

	public static void showDialog(SyronorDialogFragment dialog,
			FragmentActivity activity) {
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		// The tag joins a prefix with the id, so dialogId 3 is added as "DIALOG3".
		ft.add(dialog, "DIALOG" + dialog.dialogId);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Only SyronorDialogFragment instances whose dialog exists and is currently showing with a
	 * matching id are dismissed. A null fragment list is skipped.
	 */
	private static void deleteDialog(FragmentManager manager, int dialogID) {
		List<Fragment> fragmentList = manager.getFragments();
		if (fragmentList != null) {
			for (Fragment fragment : fragmentList) {
				if (fragment instanceof SyronorDialogFragment) {
					SyronorDialogFragment dialog = (SyronorDialogFragment) fragment;
					Dialog dialogInner = dialog.getDialog();
					if (dialogInner != null && dialogInner.isShowing()
							&& dialogID == dialog.dialogId) {
						dialog.onDismissExclusiveDialog();
						dialog.dismissAllowingStateLoss();
					}
				}
			}
		}
	}

	/**
	 * Called on an older dialog just before deleteDialog dismisses it for a new dialog with the
	 * same id. It does nothing by default, so subclasses can react.
	 */
	protected void onDismissExclusiveDialog() {
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		// A cancel is reported to the listener as a negative answer for this dialog id.
		if (listener != null && listener.get() != null) {
			listener.get().onNegativeButton(dialogId);
		}
		super.onCancel(dialog);
	}

}
