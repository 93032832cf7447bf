package com.belrobex.dixim.android.nascontrol;

import android.os.Bundle;

import com.belrobex.dixim.android.util.DeviceSummary;

/**
 * Hosts NasDetailListFragment for one NAS. The intent extras are the fragment's arguments:
 * NasDetailListFragment.ITEM_ID (host, absent for a remote-only device), DEVICE_UDN, ITEM_NAME
 * and NAS_VERSION.
 */
public class NasDetailActivity extends BaseNasActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nas_detail);

        if (savedInstanceState == null) {
            NasDetailListFragment fragment = new NasDetailListFragment();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_area, fragment, NasDetailListFragment.class.getName())
                    .commit();
            startConnectionFragment();
        }

        // Registered here, before the services are bound after onCreate.
        startUploadService();
    }

    @Override
    public void onDeviceSelected(DeviceSummary device) {
        // The fragment follows the connection through its ConnectionListener.
    }
}
