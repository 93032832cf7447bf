/*
 * Runs the DmpHelper control point inside an Android service. onCreate clears the helper's private
 * lib_ext directory, measures the screen and copies the bundled capability resource into app
 * storage. It then initializes the helper and starts it while holding a Wi-Fi multicast lock, and
 * onDestroy stops and frees it in reverse order. The ControlPointListener callbacks onJoin and
 * onLeave turn device arrivals and departures into broadcasts sent through
 * BroadcastUtils.sendPackageBroadcast. Bound clients get a binder stub that forwards each call to
 * DmpHelper.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import com.belrobex.dixim.android.definitions.BaseApplication;
import com.belrobex.dixim.android.definitions.DlnaDocInfo;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ControlPointListener;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DeviceInfo;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.upnp.controlpoint.helper.JoinPermissionRequest;
import com.belrobex.dixim.android.upnp.controlpoint.helper.UriEvent;
import com.belrobex.dixim.android.util.BroadcastUtils;
import com.belrobex.dixim.android.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DeviceManagerService extends android.app.Service implements
        ControlPointListener {
    /**
     * Turns a device arrival into a broadcast that carries the device's UDN, device type and
     * location as extras, so receivers can identify the device without asking the helper.
     */
    @Override
    public void onJoin(final DeviceInfo arg0) {
        String action = ACTION_JOIN;
        final Intent i = new Intent(action);
        i.putExtra(DeviceManagerService.EXTRA_UDN, arg0.getUdn());
        i.putExtra(DeviceManagerService.EXTRA_DEVICE_TYPE, arg0.getDeviceType());
        i.putExtra(DeviceManagerService.EXTRA_LOCATION, arg0.getLocation());

        BroadcastUtils.sendPackageBroadcast(this, i);
    }

    @Override
    public int onAllowJoin(final JoinPermissionRequest arg0)  {
        return 1;
    }

    @Override
    public void onLeave(final UriEvent arg0) {
        String action   = DeviceManagerService.ACTION_LEAVE;
        final Intent i  = new Intent(action);
        final String id = arg0.getUri();
        i.putExtra(DeviceManagerService.EXTRA_UDN, id);

        BroadcastUtils.sendPackageBroadcast(this, i);
    }

    private final static String CAPABILITY_FILE_NAME = "capability.xml";
    private static final short HELPER_FLAG = 0;
    /**
     * 192 * 1024 * 1024 = 201,326,592 bytes, passed as the buffer-size argument of
     * DmpHelper.initialize.
     */
    private static final int HELPER_BUFFER_SIZE = 192 * 1024 * 1024;
    private static final int HELPER_ICON_WIDTH = 88;
    private static final int HELPER_ICON_HEIGHT = 88;
    private static final boolean HELPER_LOGGING_ENABLED = true;

    /**
     * Every action string starts with the application package name plus ".DeviceManagerService",
     * so ACTION_JOIN becomes "<package>.DeviceManagerService.JOIN".
     */
    private final static String actionPrefix = BaseApplication
            .getAppPackageName() + "." + DeviceManagerService.class.getSimpleName();

    public final static String ACTION_ALLOW_JOIN = actionPrefix + ".ALLOW_JOIN";
    public final static String ACTION_JOIN = actionPrefix + ".JOIN";
    public final static String ACTION_LEAVE = actionPrefix + ".LEAVE";
    public final static String EXTRA_UDN = "udn";
    public final static String EXTRA_DEVICE_TYPE = "deviceType";
    public final static String EXTRA_LOCATION = "location";

    /**
     * The raw resource stream is closed in finally, so it is released even when copying fails.
     */
    private final void copyCapabilityFile() throws IOException {
        final InputStream stream = getResources().openRawResource(
                R.raw.capability);
        try {
            copyStream(stream);
        } finally {
            stream.close();
        }
    }

    private void freeHelper() {
        DmpHelper.free();
    }

    /**
     * The capability file must exist before initialize gets its absolute path, and screenSize must
     * already be measured, which onCreate does first. A copy failure or a zero return becomes a
     * RuntimeException that aborts onCreate. A null header is passed as an empty string.
     */
    private void initHelper(final String dlnaHeader) {
        try {
            copyCapabilityFile();
        } catch (final IOException ex) {
            throw new RuntimeException("Failed copy helper data.");
        }

        DmpHelper.preInitDevices(1, 1, 1, 1);

        final String capPath = getFileStreamPath(CAPABILITY_FILE_NAME).getAbsolutePath();
        final Point size = screenSize;

        final int ret = DmpHelper.initialize(this, HELPER_FLAG, capPath,
                HELPER_BUFFER_SIZE, size.x, size.y, HELPER_ICON_WIDTH,
                HELPER_ICON_HEIGHT, dlnaHeader == null ? "" : dlnaHeader,
                HELPER_LOGGING_ENABLED);
        if (ret == 0) {
            throw new RuntimeException("Failed helper init");
        }
    }

    private void clearHelperLibs() {
        // Deletes the lib_ext tree inside the private "dmphelper" directory and then the directory
        // itself. File.delete removes a directory only when it is empty, so any other leftover
        // entry keeps it in place.
        final File dir = getDir("dmphelper", MODE_PRIVATE);
        FileUtil.deleteRecursively(new File(dir, "lib_ext"));
        dir.delete();
    }

    private WifiManager.MulticastLock multicastLock;

    /**
     * Android Wi-Fi filters multicast packets unless an app holds a MulticastLock, so the lock is
     * acquired before the helper starts. Because it is not reference-counted, one release frees it
     * however many times it was acquired.
     */
    private void startHelper() {
        final WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
        multicastLock = manager.createMulticastLock(getClass().getSimpleName());
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();

        final int ret = DmpHelper.start();
        // On failure the lock is released and the helper freed before throwing, so a failed start
        // holds neither.
        if (ret == 0) {
            multicastLock.release();
            multicastLock = null;
            freeHelper();
            throw new RuntimeException("Failed helper start");
        }

        Log.i(getClass().getSimpleName(), "dmp_helper started");
    }

    private void stopHelper() {
        DmpHelper.stop();
        // The null check lets stopHelper run when no lock is held. Clearing the field makes a
        // repeated call skip the release.
        if (multicastLock != null) {
            multicastLock.release();
        }
        multicastLock = null;
    }

    /**
     * Writes the stream to the app-private CAPABILITY_FILE_NAME in 4 KiB chunks, replacing earlier
     * content. read returns -1 at end of stream, and only the bytes actually read are written, so
     * a short last chunk is not padded.
     */
    private void copyStream(final InputStream stream) throws IOException {
        final java.io.FileOutputStream out = openFileOutput(CAPABILITY_FILE_NAME,
                MODE_PRIVATE);

        final int BUFFER_SIZE = 1024 * 4;
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read = 0;
        try {
            while (-1 != (read = stream.read(buffer))) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    private WindowManager windowManager;
    /**
     * Shared by onCreate, initHelper and onConfigurationChanged. getSize fills this same object in
     * place.
     */
    private Point screenSize = new Point();

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new stub whose methods pass arguments and results straight to
        // DmpHelper, with no checks here.
        return new IDeviceManagerService.Stub() {
            @Override
            public String getChapterXmlForDiximServer(final String arg0,
                    final String arg1) throws RemoteException {
                return DmpHelper.getChapterXmlForDiximServer(arg0, arg1);
            }

            @Override
            public String getChapterXmlForRegza(final String arg0,
                    final String arg1) throws RemoteException {
                return DmpHelper.getChapterXmlForRegza(arg0, arg1);
            }

            @Override
            public String getDeviceConrtolUrl(final String arg0)
                    throws RemoteException {
                return DmpHelper.getDeviceConrtolUrl(arg0);
            }

            @Override
            public String getLocation(final String arg0) throws RemoteException {
                return DmpHelper.getLocation(arg0);
            }

            @Override
            public void removeDevice(final String arg0) throws RemoteException {
                DmpHelper.removeDevice(arg0);
            }

            @Override
            public void ssdpSearch() throws RemoteException {
                DmpHelper.ssdpSearch();
            }
        };
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-measures the display after a configuration change such as rotation and sends the new
        // width and height to the running helper.
        windowManager.getDefaultDisplay().getSize(screenSize);

        final Point size = screenSize;
        DmpHelper.setResolution(size.x, size.y);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        clearHelperLibs();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        windowManager.getDefaultDisplay().getSize(screenSize);

        initHelper(DlnaDocInfo.getDlnaHeader());

        startHelper();
    }

    @Override
    public void onDestroy() {
        // Stops the helper and drops the multicast lock before freeing it, the reverse of
        // onCreate's initialize-then-start order.
        stopHelper();
        freeHelper();
        windowManager = null;

        super.onDestroy();
    }
}
