/*
 * Builds and shows an about dialog with the app name, icon, a license link and a version line that
 * joins the installed package's version name with an integer passed by the caller. show creates
 * the fragment, gives it the version through setVersion and then shows it. The fragment writes
 * that value into its saved state, so a recreated fragment, which starts with version 0, can read
 * it back in onCreateDialog.
 */
package com.belrobex.dixim.android.nascontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class AboutDialogs {

	/**
	 * The fragment is registered in the fragment manager under its class name as the tag.
	 */
	public static void show(FragmentActivity activity, int version) {
      	AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
      	aboutDialogFragment.setVersion(version);
      	aboutDialogFragment.show(activity.getSupportFragmentManager(), AboutDialogFragment.class.getName());
	}

	public static class AboutDialogFragment extends DialogFragment {
		private int version = 0;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // On recreation the system builds a fresh fragment whose version is 0, so restoring it
            // here keeps the text the same after rotation. The default argument keeps the current
            // value if the key is missing.
            if (savedInstanceState != null) {
                version = savedInstanceState.getInt("version", version);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
             builder.setTitle(AppResources.StringIds.APP_NAME);
            builder.setIcon(AppResources.DrawableIds.APP_ICON);
    	    final View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(AppResources.LayoutIds.DIALOG_ABOUT, null);
    	    TextView licenseLink = (TextView) view.findViewById(AppResources.IdIds.LICENSE_LINK);
    	    licenseLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the tapped view's background before the license screen opens.
					v.setBackgroundColor(Color.TRANSPARENT);
					Intent i = new Intent(v.getContext(), LicenseViewActivity.class);
			      	v.getContext().startActivity(i);
				}
			});

    	    /* バージョン表示 */
    	    TextView textVersion = (TextView)view.findViewById(AppResources.IdIds.VERSION_TEXT);
    	    PackageManager pm = getActivity().getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), 0);
				// For example, a version name of 2.1 and a version of 3 give "2.1 Nsd v3".
				textVersion.setText(info.versionName +" Nsd v" + version);
			} catch (PackageManager.NameNotFoundException nnfe) {
				// If the app's own package lookup fails, the version line is left empty and the
				// dialog still shows.
				textVersion.setText("");
			}

            builder.setView(view);
            Dialog dialog = builder.create();
            return dialog;
        }

		public void setVersion(int version) {
			this.version = version;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("version", version);
		}
    }
}
