/*
 * Hosts the local device registration screen. The activity forwards its intent extras as arguments
 * to LocalRegistrationFragment, pins portrait when rotation is disallowed and treats Up as finish.
 * The fragment shows the device name, agreement and service links and a plus label. An agreement
 * checkbox gates the Register button, which calls the inherited registerOnUiThread, while Cancel
 * finishes with RESULT_CANCELED. A loader downloads the device icon in the background, sized to
 * the bounds of the layout's existing left drawable, and swaps it in when done.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belrobex.dixim.android.definitions.WebUrls;
import com.belrobex.dixim.android.nascontrol.AppResources;
import com.belrobex.dixim.android.util.OrientationUiHelper;
import com.belrobex.dixim.android.util.ResultLoader;
import com.belrobex.dixim.android.util.UrlBitmapTask;
import com.belrobex.dixim.android.util.WindowInsetsHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class LocalRegistrationActivity extends androidx.fragment.app.FragmentActivity {
    /**
     * Keys are prefixed with the class name; the activity passes its whole extras bundle to the
     * fragment, which reads it back with these same keys.
     */
    public static final String EXTRA_DEVICE_UDN = LocalRegistrationActivity.class.getName() + ":EXTRA_DEVICE_UDN";
    public static final String EXTRA_DEVICE_NAME = LocalRegistrationActivity.class.getName() + ":EXTRA_DEVICE_NAME";
    public static final String EXTRA_DEVICE_ICON_URI = LocalRegistrationActivity.class.getName() + ":EXTRA_DEVICE_ICON_URI";
    public static final String EXTRA_DEVICE_DRAGPLUS = LocalRegistrationActivity.class.getName() + ":EXTRA_DEVICE_DRAGPLUS";

    public static class LocalRegistrationFragment extends RegistrationFragment
            implements androidx.loader.app.LoaderManager.LoaderCallbacks<Bitmap> {
        private static final int LOADER_ID = 1;
        private String deviceUdn;
        private String deviceName;
        private Uri iconUri;
        private String dragPlusText;
        private boolean isDragPlus;
        private TextView deviceNameView;
        /**
         * Bounds of the left compound drawable from the layout; they give the target icon size and
         * are cleared with the view.
         */
        private Rect iconBounds;

        /**
         * Only the height is compared. With 48x48 bounds, a 96x96 bitmap is scaled with filtering
         * to 48x48, but a 60x48 bitmap is returned unchanged at width 60.
         */
        private static Bitmap fitToBounds(Bitmap bitmap, Rect bounds) {
            if (bitmap.getHeight() == bounds.height()) {
                return bitmap;
            }
            return Bitmap.createScaledBitmap(bitmap, bounds.width(), bounds.height(), true);
        }

        /**
         * Wraps the view's whole current text in one URLSpan, so the text must already be set.
         * LinkMovementMethod makes the span respond to taps.
         */
        private static void linkify(TextView textView, String url) {
            SpannableString spannableString = new SpannableString(textView.getText());
            URLSpan urlSpan = new URLSpan(url);
            spannableString.setSpan(urlSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        private void startRegistration() {
            // Passes the values read from the arguments, including the plus flag, to the inherited
            // registration call.
            registerOnUiThread(getActivity(), deviceUdn, deviceName, isDragPlus);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(AppResources.LayoutIds.fragment_local_registration, container, false);
            TextView agreement = (TextView) v.findViewById(AppResources.IdIds.agreement_link);
            TextView service = (TextView) v.findViewById(AppResources.IdIds.service_link);
            CheckBox checkBox = (CheckBox) v.findViewById(AppResources.IdIds.agree_check);
            TextView dragPlusTextView = (TextView) v.findViewById(AppResources.IdIds.dragplus_label);
            Button registrationButton = (Button) v.findViewById(AppResources.IdIds.register_button);
            Button cancelButton = (Button) v.findViewById(AppResources.IdIds.cancel_button);
            deviceNameView = (TextView) v.findViewById(AppResources.IdIds.device_name);
            // Index 0 is the left drawable slot, so the layout must supply one; copyBounds gives a
            // separate Rect that later drawable changes do not affect.
            iconBounds = deviceNameView.getCompoundDrawables()[0].copyBounds();
            linkify(agreement, WebUrls.agreementUrl());
            linkify(service, WebUrls.serviceUrl());
            // dragPlusText was loaded in onCreate, which runs before onCreateView.
            dragPlusTextView.setText("[" + dragPlusText + "]");
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Registration is enabled only while the agreement box is checked.
                    registrationButton.setEnabled(isChecked);
                }
            });
            registrationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRegistration();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            });
            deviceNameView.setText(deviceName);
            // Starts disabled until the user checks the agreement box.
            registrationButton.setEnabled(false);
            return v;
        }

        @Override
        public void onDestroy() {
            // Releases loader id 0, the same id that onActivityCreated passes to initLoader.
            getLoaderManager().destroyLoader(0);
            super.onDestroy();
        }

        @Override
        public void onDestroyView() {
            // Cleared so a load finishing after the view is gone skips the update, and so a later
            // loadInBackground returns null.
            deviceNameView = null;
            iconBounds = null;
            super.onDestroyView();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Started once the view exists, so loadInBackground can read the iconBounds captured
            // in onCreateView.
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();
            isDragPlus = bundle.getBoolean(EXTRA_DEVICE_DRAGPLUS);
            deviceUdn = bundle.getString(EXTRA_DEVICE_UDN);
            // The name falls back to an empty string, while a missing UDN or icon URI comes back
            // as null.
            deviceName = bundle.getString(EXTRA_DEVICE_NAME, "");
            iconUri = bundle.getParcelable(EXTRA_DEVICE_ICON_URI);
            dragPlusText = getString(AppResources.StringIds.dragplus_name);
        }

        @Override
        public androidx.loader.content.Loader<Bitmap> onCreateLoader(int id, Bundle args) {
            return new ResultLoader<Bitmap>(requireContext()) {
                private UrlBitmapTask downloader;

                @Override
                public Bitmap loadInBackground() {
                    // Read once into a local, so a concurrent onDestroyView clearing the field
                    // cannot change it partway through the load.
                    final Rect bounds = iconBounds;
                    // A missing URI or missing bounds yields null, which onLoadFinished ignores.
                    if (iconUri == null || bounds == null) {
                        return null;
                    }
                    URL iconUrl;
                    try {
                        iconUrl = new URL(iconUri.toString());
                    } catch (MalformedURLException e) {
                        return null;
                    }
                    // Kept in a field so onCancelLoad can stop a download in progress; the target
                    // size is given here and enforced again by fitToBounds.
                    downloader = new UrlBitmapTask(iconUrl, bounds.width(), bounds.height());
                    try {
                        // A failed download gives null rather than an error, leaving the layout's
                        // default icon in place.
                        return fitToBounds(downloader.load(), bounds);
                    } catch (IOException ex) {
                        return null;
                    }
                }

                @Override
                protected boolean onCancelLoad() {
                    // downloader is set only once the URL has parsed, so earlier cancels reach
                    // only the base class.
                    if (downloader != null) {
                        downloader.cancel();
                    }
                    return super.onCancelLoad();
                }
            };
        }

        @Override
        public void onLoadFinished(androidx.loader.content.Loader<Bitmap> loader, Bitmap data) {
            // The view may already be destroyed or the load may have produced nothing. With
            // intrinsic bounds, the new drawable takes the bitmap's own size.
            if (deviceNameView != null && data != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), data);
                deviceNameView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        }

        @Override
        public void onLoaderReset(androidx.loader.content.Loader<Bitmap> loader) {
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies immersive mode for configuration changes the activity handles itself instead
        // of being recreated.
        OrientationUiHelper.applyImmersiveMode(newConfig, this);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Called after setContentView, so system bar handling applies to the inflated content.
        WindowInsetsHelper.applySystemBars(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_local_registration);
        // Devices whose resources disallow rotation are fixed to portrait.
        if (!getResources().getBoolean(AppResources.BoolIds.allow_rotation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The framework action bar can be null under themes that have none.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the fragment manager restores the existing fragment with its state, so
        // a new one is added only on first creation.
        if (savedInstanceState == null) {
            LocalRegistrationFragment fragment = new LocalRegistrationFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(AppResources.IdIds.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult leaves the default cancelled result, the same as the
            // Cancel button.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
