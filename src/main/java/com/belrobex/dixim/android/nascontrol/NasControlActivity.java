package com.belrobex.dixim.android.nascontrol;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belrobex.dixim.android.nascontrol.mdns.MDNSService;
import com.belrobex.dixim.android.nascontrol.mdns.NsdService2;
import com.belrobex.dixim.android.util.DeviceSummary;

/**
 * Main screen: the NAS list. A row's detail button opens NasDetailActivity; the menu refreshes
 * the list and shows the About dialog. When no server is found, ServerErrorFragment covers the
 * list until one appears or the list is refreshed.
 */
public class NasControlActivity extends BaseNasActivity implements NasListFragment.NasListCallbacks {

    /**
     * Listener for the menu's refresh request.
     */
    public interface ResetListener {
        void onReset();
    }

    /**
     * Listener for the state of the bound services.
     */
    public interface ServiceConnectionListener {
        /**
         * Called once every bound service has connected.
         */
        void onReady(NasControlActivity activity);

        /**
         * Called when a bound service has been lost.
         */
        void onServiceDisconnected(NasControlActivity activity, ComponentName name);
    }

    private ResetListener resetListener = null;
    private ServiceConnectionListener serviceListener = null;

    public void setResetListener(ResetListener resetListener) {
        this.resetListener = resetListener;
    }

    public void setServiceListener(ServiceConnectionListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nas_control);

        // NasListFragment adds the ConnectionFragment itself, so startConnectionFragment is not
        // called here.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.list_container, new NasListFragment(), NasListFragment.class.getName())
                    .commit();
        }
    }

    @Override
    protected void onServicesReady() {
        if (serviceListener != null) {
            serviceListener.onReady(this);
        }
    }

    @Override
    protected void onResumed() {
        // NasListFragment drops its mDNS listener on pause, so each return registers it again.
        onServicesReady();
    }

    @Override
    protected void onServiceLost(ComponentName name) {
        if (serviceListener != null) {
            serviceListener.onServiceDisconnected(this, name);
        }
    }

    @Override
    public void onDeviceSelected(DeviceSummary device) {
        // Nothing to reload here; the list follows the device provider.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nas_control, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            hideServerError();
            if (resetListener != null) {
                resetListener.onReset();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_about) {
            // The version shown is the mDNS service in use: 2 for NsdService2, 1 for NsdService.
            AboutDialogs.show(this, (getMdnsService() instanceof NsdService2) ? 2 : 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void connectToHost(String host, String nasSettingUdn, String nasSettingTitle, String udn, int nasVersion) {
        Intent intent = new Intent(this, NasDetailActivity.class);
        if (host != null) {
            intent.putExtra(NasDetailListFragment.ITEM_ID, host);
        }
        intent.putExtra(NasDetailListFragment.DEVICE_UDN, nasSettingUdn);
        intent.putExtra(NasDetailListFragment.ITEM_NAME, nasSettingTitle);
        intent.putExtra(NasListFragment.EXTRA_NAS_VERSION, nasVersion);
        startActivity(intent);
    }

    @Override
    public void onServerNotFound() {
        if (getSupportFragmentManager().findFragmentByTag(ServerErrorFragment.class.getName()) != null) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.server_error_area, new ServerErrorFragment(), ServerErrorFragment.class.getName())
                .commit();
    }

    @Override
    public void setEmptyState(boolean isEmpty) {
        findViewById(R.id.empty_view).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // A server has appeared, so the not-found page goes away.
        if (!isEmpty) {
            hideServerError();
        }
    }

    @Override
    public boolean isHostAvailable(String host, String udn) {
        return host != null && !host.isEmpty();
    }

    @Override
    public MDNSService getMdnsService() {
        return super.getMdnsService();
    }

    private void hideServerError() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ServerErrorFragment.class.getName());
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }
}
