/*
 * Shows a spinner-style progress dialog configured through public fields set before it is shown. A
 * cancel, whether from the button, the dialog itself or close(true), sets a flag. onDestroyView
 * then posts dismissAction to the handler, so the action runs after the view is torn down.
 */
package com.belrobex.dixim.android.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class ProgressDialogFragment extends DialogFragment {

	public String title = null;
	public String message = null;
	public String cancelButtonText = null;
	public boolean showCancelButton = false;
	public boolean useDefaultCancelText = true;
	public boolean cancelOnTouchOutside = false;

	public Runnable dismissAction = null;

	private Handler handler = new Handler();
	private boolean cancelled = false;

	@Override
	public void onDestroyView() {
		if (cancelled && dismissAction != null) {
			handler.post(dismissAction);
		}
		super.onDestroyView();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelled = true;
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// A title that is null or blank after trimming leaves the dialog untitled.
		String resolvedTitle = (title == null) ? "" : title.trim();
		if (resolvedTitle.length() > 0) {
			dialog.setTitle(resolvedTitle);
		}
		String resolvedMessage = (message == null) ? "" : message;
		dialog.setMessage(resolvedMessage);

		// Cancel text exists only when useDefaultCancelText is true: the trimmed custom text, or
		// the platform cancel label if that text is empty. With the flag false, no button is added
		// even when showCancelButton is set, though the dialog stays cancelable.
		String resolvedCancel = "";
		if (useDefaultCancelText) {
			resolvedCancel = (cancelButtonText == null) ? "" : cancelButtonText.trim();
			if (resolvedCancel.length() <= 0) {
				resolvedCancel = getString(android.R.string.cancel);
			}
		}
		if (showCancelButton && resolvedCancel.length() > 0) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resolvedCancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onCancel(dialog);
						}
					});
			setCancelable(true);
			dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
			return dialog;
		}
		setCancelable(showCancelButton);
		dialog.setCanceledOnTouchOutside(showCancelButton && cancelOnTouchOutside);
		return dialog;
	}

	public void close(boolean cancel) {
		if (cancel) {
			onCancel(getDialog());
		}
		onDismiss(getDialog());
	}

	public void showDialog(FragmentManager fragmentManager) {
		show(fragmentManager, getClass().getName());
	}
}
