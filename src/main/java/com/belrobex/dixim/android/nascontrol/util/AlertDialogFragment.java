/*
 * Builds an AlertDialog from public fields that callers must set before showDialog, because
 * onCreateDialog reads them when the dialog is created. Button clicks and cancels only record
 * flags. The matching Runnable runs later in onDestroyView, and dismissRunnable follows it on
 * every close. A close counts as positive when no cancel, negative or neutral flag was set, which
 * also covers closes that came from no button at all.
 */
package com.belrobex.dixim.android.nascontrol.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

	public View customView = null;
	public String title = null;
	public CharSequence message = null;
    public String positiveText = null;
    public String neutralText = null;
    public String negativeText = null;
    public Runnable positiveRunnable = null;
    public Runnable neutralRunnable = null;
    public Runnable negativeRunnable = null;
    public Runnable cancelRunnable = null;
    public Runnable dismissRunnable = null;
    public boolean noTitle = false;
    public Integer iconResId = null;

    private boolean neutralClicked = false;
    private boolean negativeClicked = false;
    private boolean cancelled = false;

    public boolean isNegativeClicked() {
        return negativeClicked;
    }

    public boolean isNeutralClicked() {
        return neutralClicked;
    }

    public boolean isPositiveClicked() {
        // True whenever the dialog closed some way other than cancel, negative or neutral,
        // including the OK button.
        return !cancelled && !negativeClicked && !neutralClicked;
    }

    // Runs the callback that matches how the dialog was closed.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cancelled) {
            // Without a cancelRunnable, a cancel falls back to the negative action.
            if (cancelRunnable != null) {
                cancelRunnable.run();
            } else if (negativeRunnable != null) {
                negativeRunnable.run();
            }
        } else if (negativeClicked) {
            if (negativeRunnable != null) {
                negativeRunnable.run();
            }
        } else if (neutralClicked) {
            if (neutralRunnable != null) {
                neutralRunnable.run();
            }
        } else if (positiveRunnable != null) {
            positiveRunnable.run();
        }
        // Runs after whichever close action ran, or on its own when none was set.
        if (dismissRunnable != null) {
            dismissRunnable.run();
        }
    }

    public void showDialog(androidx.fragment.app.FragmentManager fm) {
		show(fm, getClass().getName());
	}

	@Override
	public void onPause() {
		// Cancels a still-visible dialog before super.onPause(), so onCancel records this close as a
		// cancel.
		Dialog dialog = getDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		super.onPause();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
        // Marks this close as a cancel, so onDestroyView prefers cancelRunnable and
        // isPositiveClicked returns false.
        cancelled = true;
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstance) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		if (customView != null) {
			builder.setView(customView);
		}
		if (!noTitle) {
			// A null, empty or whitespace-only title falls back to the application's label; for
			// example "  " trims to "" and the app name is shown.
			String title = (this.title == null) ? "" : this.title.trim();
			if (title.length() <= 0) {
				PackageManager pm = getActivity().getPackageManager();
				title = (String) getActivity().getApplicationInfo().loadLabel(pm);
			}
			builder.setTitle(title);
		}
		if (message != null) {
			builder.setMessage(message);
		}

		String text = (positiveText == null) ? "" : positiveText.trim();

		// The positive button is always present and uses the platform OK string when positiveText
		// is null or blank.
		builder.setPositiveButton(text.length() <= 0 ? getString(android.R.string.ok) : text, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sets no flag, so this close reads as positive in isPositiveClicked and in
				// onDestroyView.
				onDismiss(dialog);
			};
		});

		if (neutralText != null) {
			text = neutralText.trim();
			// Neutral and negative buttons appear only when their text is non-blank, and the
			// trimmed text becomes the label.
			if (text.length() > 0) {
				builder.setNeutralButton(text, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDismiss(dialog);
                        neutralClicked = true;
					};
				});
			}
		}

		if (negativeText != null) {
			text = negativeText.trim();
			if (text.length() > 0) {
				builder.setNegativeButton(text, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDismiss(dialog);
                        negativeClicked = true;
					};
				});
			}
		}
		if (iconResId != null) {
			builder.setIcon(iconResId);
		}
		return builder.create();
	}

    public boolean isCancelled() {
        return cancelled;
    }
}
