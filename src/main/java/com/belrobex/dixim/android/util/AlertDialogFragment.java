/*
 * A dialog built from the public fields when the framework asks for it, recording which way it was
 * closed so that onDestroyView can run the matching Runnable and then finishAction. The fields
 * must be set before showDialog, because onCreateDialog reads them only when the dialog is built.
 * The three private flags are the only shared state. The button listeners and onCancel set them,
 * onDestroyView reads them, and the is* getters expose them. Pausing the fragment cancels a
 * showing dialog, so leaving the screen is reported as a cancel.
 */
package com.belrobex.dixim.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog configured through public fields set before showing. The recorded outcome picks which
 * Runnable onDestroyView runs.
 */
public class AlertDialogFragment extends DialogFragment
{
    /**
     * When set, this view is placed in the dialog body; message can still be shown alongside it.
     */
    public View customView = null;
    public String title = null;
    public CharSequence message = null;
    public String positiveText = null;
    public String neutralText = null;
    public String negativeText = null;
    /**
     * Runs when the dialog closes with no flag set, for example after the positive button.
     */
    public Runnable dismissAction = null;
    public Runnable neutralAction = null;
    public Runnable negativeAction = null;
    public Runnable cancelAction = null;
    /**
     * Runs after whichever outcome action ran, including when no outcome action was set.
     */
    public Runnable finishAction = null;

    /**
     * When true, no title is set at all, so the app-label fallback in onCreateDialog is skipped
     * too.
     */
    public boolean hideTitle = false;

    private boolean neutralClicked = false;
    private boolean negativeClicked = false;
    private boolean cancelled = false;

    public boolean isNegativeClicked()
    {
        return negativeClicked;
    }

    public boolean isNeutralClicked()
    {
        return neutralClicked;
    }

    /**
     * True for a positive click or for any close that set none of the three flags.
     */
    public boolean isDismissed()
    {
        return !cancelled && !negativeClicked && !neutralClicked;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Flags are checked in a fixed order: cancel, then negative, then neutral, otherwise
        // dismiss. With no cancelAction, a cancel falls back to negativeAction, so back or
        // outside-touch behaves like the negative button.
        if (cancelled)
        {
            if (cancelAction != null)
            {
                cancelAction.run();
            }
            else if (negativeAction != null)
            {
                negativeAction.run();
            }
        }
        else if (negativeClicked)
        {
            if (negativeAction != null)
            {
                negativeAction.run();
            }
        }
        else if (neutralClicked)
        {
            if (neutralAction != null)
            {
                neutralAction.run();
            }
        }
        else if (dismissAction != null)
        {
            dismissAction.run();
        }

        if (finishAction != null)
        {
            finishAction.run();
        }
    }

    /**
     * Uses the concrete class name as the fragment tag.
     */
    public void showDialog(FragmentManager fragmentManager)
    {
        this.show(fragmentManager, getClass().getName());
    }

    /**
     * Cancelling here sets the cancelled flag through onCancel before the fragment moves on, so a
     * pause counts as a cancel outcome.
     */
    @Override
    public void onPause()
    {
        Dialog dialog = this.getDialog();
        if (dialog != null && dialog.isShowing())
        {
            dialog.cancel();
        }
        super.onPause();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        cancelled = true;
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (customView != null)
        {
            builder.setView(customView);
        }

        if (!hideTitle)
        {
            // A null or blank title is replaced with the application label. For example, "  "
            // trims to "" and the app name is shown.
            String title = (this.title == null) ? "" : this.title.trim();
            if (title.length() <= 0)
            {
                title = (String)getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager());
            }
            builder.setTitle(title);
        }

        if (message != null)
        {
            builder.setMessage(message);
        }

        // A null or blank caption falls back to the platform OK string, so the positive button is
        // always present.
        String positiveText = (this.positiveText == null) ? "" : this.positiveText.trim();
        if (positiveText.length() <= 0)
        {
            positiveText = getString(android.R.string.ok);
        }
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The positive button sets no flag, which leaves the dismiss outcome for
                // onDestroyView.
                AlertDialogFragment.this.onDismiss(dialog);
            }
        });

        // The neutral and negative buttons are added only when their text is non-blank after
        // trimming. A null or whitespace-only caption leaves the button out.
        if (null != neutralText)
        {
            final String neutralCaption = neutralText.trim();
            if (neutralCaption.length() > 0)
            {
                builder.setNeutralButton(neutralCaption, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The flag is set right after the dismiss call and is read later by
                        // onDestroyView and isNeutralClicked.
                        AlertDialogFragment.this.onDismiss(dialog);
                        AlertDialogFragment.this.neutralClicked = true;
                    }
                });
            }
        }

        if (negativeText != null)
        {
            final String negativeCaption = negativeText.trim();
            if (negativeCaption.length() > 0)
            {
                builder.setNegativeButton(negativeCaption, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AlertDialogFragment.this.onDismiss(dialog);
                        AlertDialogFragment.this.negativeClicked = true;
                    }
                });
            }
        }

        return builder.create();
    }

    public boolean isCancelled()
    {
        return cancelled;
    }
}
