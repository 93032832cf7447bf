/*
 * Shows the registration error dialog on top of AlertDialogFragment. newInstance stores the error
 * code in the arguments and onCreate restores it. onCreateDialog sets the title, the custom view,
 * the OK button and empty actions before delegating to the base dialog. It then fills the custom
 * view with a block of error code text, the current time and app info, an HTML description and a
 * tappable support link.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrobex.dixim.android.definitions.WebUrls;
import com.belrobex.dixim.android.nascontrol.AppResources;
import com.belrobex.dixim.android.util.AlertDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ErrorDialogFragment extends AlertDialogFragment {
    private static final String ERROR_CODE_KEY = "errorCode";
    /**
     * Read from the arguments in onCreate; it holds 0 until then.
     */
    private int errorCode;

    /**
     * The code is kept in the arguments so it survives recreation. onCreate reads it back into
     * errorCode.
     */
    static ErrorDialogFragment newInstance(int errorCode) {
        Bundle args = new Bundle();
        args.putInt(ERROR_CODE_KEY, errorCode);
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // All dialog fields are assigned before super.onCreateDialog runs. The custom view is filled
        // afterwards through its own reference.
        String title = getString(AppResources.StringIds.registration_error_title);
        this.title = title;
        View customView = LayoutInflater.from(getActivity()).inflate(AppResources.LayoutIds.dialog_registration_error, null);
        this.customView = customView;
        positiveText = getString(android.R.string.ok);
        negativeText = null;
        // Both actions are empty, so dismissing or cancelling runs no extra code.
        dismissAction = new Runnable() {
            @Override
            public void run() {
            }
        };
        cancelAction = new Runnable() {
            @Override
            public void run() {
            }
        };
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The numeric code is shown through its display text from RegistrationNotifications rather
        // than as a raw number.
        String errorText = RegistrationNotifications.dragCpKey(errorCode);
        TextView errorTextView = (TextView) customView.findViewById(AppResources.IdIds.error_detail_text);
        {
            Date now = new Date();
            // Uses the device locale and default time zone. kk counts hours 1 to 24, so midnight
            // prints as 24. The quoted slash after dd leaves a slash before the time, and z adds
            // the short zone name in brackets.
            DateFormat dateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd'/' kk':'mm':'ss '['z']'", Locale.getDefault());
            // Five lines joined by newlines: separator, code, date, app info, separator, with no
            // newline after the last.
            errorTextView.setText(getString(AppResources.StringIds.error_separator) + "\n" + //
                    getString(AppResources.StringIds.error_code_label) + errorText + "\n" + //
                    getString(AppResources.StringIds.error_date_label) + dateFormat.format(now) + "\n" + //
                    getString(AppResources.StringIds.error_app_label) + getString(AppResources.StringIds.app_info) + "\n" + //
                    getString(AppResources.StringIds.error_separator)//
            );
        }
        {
            TextView descriptionTextView = (TextView) customView.findViewById(AppResources.IdIds.error_description_text);
            // Html.fromHtml lets the string resource carry markup such as links or emphasis.
            descriptionTextView.setText(Html.fromHtml(getString(AppResources.StringIds.error_description)));
        }
        {
            TextView supportTextView = (TextView) customView.findViewById(AppResources.IdIds.support_link_text);
            supportTextView.setText(Html.fromHtml(getString(AppResources.StringIds.support_link)));
            supportTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page path is appended directly to the WebUrls base with no separator
                    // added.
                    Intent activationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(WebUrls.dxplayAndroidUrl() //
                            + "support/activate.htm"));
                    v.getContext().startActivity(activationIntent);
                }
            });
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; a fragment built without them gets null here and
        // this line throws.
        errorCode = getArguments().getInt(ERROR_CODE_KEY);
    }
}
