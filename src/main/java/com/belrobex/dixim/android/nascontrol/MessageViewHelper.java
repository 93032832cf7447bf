/*
 * Builds a message dialog fragment whose text is a title, an optional detail paragraph and a link
 * description, with the whole text turned into one clickable link to a given URI.
 * createMessageView inflates the layout and composes the text. linkify then wraps the text in a
 * span, and the title icon is hidden.
 */
package com.belrobex.dixim.android.nascontrol;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrobex.dixim.android.util.CustomViewDialogFragment;

public class MessageViewHelper {

    /**
     * The platform line separator, read once.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static CustomViewDialogFragment createMessageView(Context context,
    		String title, String detailText, String linkLabel, String linkDesc, Uri uri) {
        LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CustomViewDialogFragment dialog = new CustomViewDialogFragment();
        dialog.customView = inflater.inflate(AppResources.LayoutIds.DIALOG_MESSAGE, null, false);

        TextView textLinkDetail = (TextView)dialog.customView.findViewById(AppResources.IdIds.MESSAGE_TEXT);
        // Example: title "A", detail "B", description "C" and label "D" give "A", a blank line,
        // "B", a blank line, then "C (D)".
        StringBuilder sb = new StringBuilder();
        sb.append(title);
        sb.append(LINE_SEPARATOR);
        // A null or empty detail text drops the middle paragraph, which leaves "A", a blank line
        // and "C (D)".
        if(!TextUtils.isEmpty(detailText)) {
        	sb.append(LINE_SEPARATOR);
        	sb.append(detailText);
        	sb.append(LINE_SEPARATOR);
        }
        sb.append(LINE_SEPARATOR);
        sb.append(linkDesc + " (" + linkLabel + ")");
        textLinkDetail.setText(sb.toString());
        linkify(textLinkDetail, uri);
        dialog.customView.findViewById(AppResources.IdIds.TITLE_ICON).setVisibility(View.GONE);
        return dialog;
    }

	private static void linkify(TextView textLinkDetail, Uri uri) {
		SpannableString styledText = new SpannableString(textLinkDetail.getText());
		URLSpan span = new URLSpan(uri.toString());
		// The span covers the full text, so tapping anywhere in it opens the URI.
		styledText.setSpan(span, 0, styledText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textLinkDetail.setText(styledText);
		// Without LinkMovementMethod, the URLSpan would not respond to taps.
		textLinkDetail.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
