/*
 * Shows the licence asset on screen: onCreate sets the title and layout, then fills the text view
 * with the result of readAsset, which reads the whole asset into memory and decodes it as UTF-8.
 * If the asset cannot be opened or read, the error is only logged and the view gets an empty
 * string.
 */
package com.belrobex.dixim.android.nascontrol;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the licence text that ships with the app (asset license.txt).
 */
public class LicenseViewActivity extends Activity {

    private static final String LICENSE_ASSET = "license.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.license_title);
        setContentView(R.layout.activity_license_view);

        TextView licenseText = (TextView) findViewById(R.id.license_text);
        licenseText.setText(readAsset(LICENSE_ASSET));
    }

    private String readAsset(String name) {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding happens once, after every byte has been collected, so a multi-byte UTF-8
            // character split across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(LicenseViewActivity.class.getSimpleName(), "cannot read " + name, e);
            return "";
        }
    }
}
