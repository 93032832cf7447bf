/*
 * Keeps the app's list of discovered UPnP devices and rebroadcasts their joins and leaves within
 * the package. Join and leave broadcasts from the device manager feed addDevice and
 * onDeviceRemoved. For drag devices, allowed-device settings are fetched asynchronously from the
 * remote access service. Each drag device is cross-linked with the device whose udn matches its
 * VDMS udn, whichever of the two arrives first. The devices list is shared by the receiver thread,
 * binder reply callbacks and the in-process binder, and every iteration holds its lock.
 */
package com.belrobex.dixim.android.nascontrol;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.RemoteAccessConfig;
import com.belrobex.dixim.android.diragplus.DeviceXmlParser;
import com.belrobex.dixim.android.dmp.DmpDevice;
import com.belrobex.dixim.android.dmp.DmpDeviceFactory;
import com.belrobex.dixim.android.remoteaccess.IDiragPlusAllowedDevicesListener;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.upnp.controlpoint.DeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.IDeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BroadcastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpnpDeviceService extends Service
{
  /**
   * Iteration over a synchronizedList must hold the list's own lock, which each loop here does
   * with synchronized (devices).
   */
  private final List<DmpDevice>         devices               = Collections
                                                                  .synchronizedList(new ArrayList<DmpDevice>());

  private IDeviceManagerService         deviceManagerService;

  private IRemoteAccessService          remoteAccessService;
  /**
   * Static, so it is shared by every instance of the service. It holds each listener stub under
   * the request id returned by getAllowedDevices until its reply is processed, and onDestroy
   * empties it.
   */
  private static Map<Integer, IDiragPlusAllowedDevicesListener.Stub> pendingRequests = Collections
                                                                            .synchronizedMap(new HashMap<Integer, IDiragPlusAllowedDevicesListener.Stub>());

  private ServiceConnection             remoteAccessConnection = new ServiceConnection()
                                                               {
                                                                 @Override
                                                                 public void onServiceDisconnected(
                                                                     ComponentName name)
                                                                 {
                                                                   remoteAccessService = null;
                                                                 }

                                                                 @Override
                                                                 public void onServiceConnected(
                                                                     ComponentName className,
                                                                     IBinder service)
                                                                 {
                                                                   remoteAccessService = IRemoteAccessService.Stub
                                                                       .asInterface(service);
                                                                 }
                                                               };

  private ServiceConnection             deviceManagerConnection = new ServiceConnection()
                                                                {
                                                                  @Override
                                                                  public void onServiceDisconnected(
                                                                      ComponentName name)
                                                                  {
                                                                    deviceManagerService = null;
                                                                  }

                                                                  @Override
                                                                  public void onServiceConnected(
                                                                      ComponentName className,
                                                                      IBinder service)
                                                                  {
                                                                    deviceManagerService = IDeviceManagerService.Stub
                                                                        .asInterface(service);
                                                                  }
                                                                };

  /**
   * A join needs the udn, deviceType and location extras to build a device. A leave needs only the
   * udn.
   */
  private BroadcastReceiver             deviceEventReceiver   = new BroadcastReceiver()
                                                              {
                                                                @Override
                                                                public void onReceive(
                                                                    Context arg0,
                                                                    Intent intent)
                                                                {
                                                                  if (intent
                                                                      .getAction()
                                                                      .equals(
                                                                          DeviceManagerService.ACTION_JOIN))
                                                                  {
                                                                    addDevice(
                                                                        intent.getStringExtra("udn"), intent.getStringExtra("deviceType"), intent.getStringExtra("location"));
                                                                  } else if (intent
                                                                      .getAction()
                                                                      .equals(
                                                                          DeviceManagerService.ACTION_LEAVE))
                                                                  {
                                                                    onDeviceRemoved(intent
                                                                        .getStringExtra("udn"));
                                                                  }
                                                                }
                                                              };

  @SuppressWarnings("unused")
  private void dumpParams(String tag, Map<String, String> params)
  {
    Set<Map.Entry<String, String>> entrys = params.entrySet();
    for (Map.Entry<String, String> entry : entrys)
    {
    }
  }

  /**
   * Builds the map of drag device and NAS setting properties, leaving out
   * null values.
   */
  private Map<String, String> buildSettingsMap(String dragdUdn,
      String dragdFriendlyName, String nasSettingUdn,
      String nasSettingFriendlyName)
  {
    Map<String, String> settingsMap = new HashMap<String, String>();

    if (dragdUdn != null)
    {
      settingsMap.put("dixim_dragd_udn", dragdUdn);
    }

    if (dragdFriendlyName != null)
    {
      settingsMap.put("dixim_dragd_friendly_name",
          dragdFriendlyName);
    }

    if (nasSettingUdn != null)
    {
      settingsMap.put("nas_setting_udn", nasSettingUdn);
    }

    if (nasSettingFriendlyName != null)
    {
      settingsMap.put("nas_setting_friendly_name",
          nasSettingFriendlyName);
    }

    return settingsMap;
  }

  /**
   * Case-insensitive search that returns the first match. A null udn returns null without
   * scanning.
   */
  private DmpDevice findDeviceByUdn(String udn)
  {
    if (udn == null)
      return null;

    synchronized (devices)
    {
      for (DmpDevice device : devices)
      {
        if (udn.equalsIgnoreCase(device.getUdn()))
          return device;
      }
    }

    return null;
  }

  /**
   * Does nothing for non-drag devices or while the remote access service is unbound, so a device
   * seen before that binding never gets its allowed-device settings.
   */
  private void requestAllowedDevices(final DmpDevice device)
  {
    if (device.isDragDevice() == false)
      return;

    try
    {
      if (remoteAccessService != null)
      {
        // The reply may arrive on a binder thread, even before getAllowedDevices returns. This
        // flag lets the caller see that, and the atomic makes the write visible across threads.
        final AtomicBoolean replied = new AtomicBoolean(false);
        IDiragPlusAllowedDevicesListener.Stub listener = new IDiragPlusAllowedDevicesListener.Stub()
        {

          @Override
          public void onGetAllowedDevices(Intent intent)
              throws RemoteException
          {
            // Returning here leaves replied false and the request still pending in
            // pendingRequests.
            if (DmpHelper.hasFriendlyName(device.getUdn()) == false)
              return;

            String allowedDevices = intent
                .getStringExtra("devices");
            if (allowedDevices != null)
            {
              // The device list arrives as a string and is parsed into property pairs. The
              // settings are merged into the linked VDMS device, the drag device is stored, and
              // both are re-announced because both may have gained properties.
              Map<String, String> settingsMap = DeviceXmlParser
                  .toDeviceSettings(allowedDevices);

              device.addProperties(settingsMap);

              // check if DM is link device
              DmpDevice foundDevice = mergeLinkedDevice(device);
              upsertDevice(device);

              broadcastDeviceUpdate(device);

              if (foundDevice != null)
                broadcastDeviceUpdate(foundDevice);
            } else
            {
              Log.e(UpnpDeviceService.class.getSimpleName(),
                  "getAllowedDevices() can't get allowedDevices.:"
                      + device.getUdn());

            }

            replied.set(true);
            // The key is read as spelled. A missing id gives -1, and nothing is removed.
            int repliedRequestId = intent.getIntExtra("requesetedId", -1);
            if (repliedRequestId >= 0
                && pendingRequests.containsKey(repliedRequestId))
            {
              pendingRequests.remove(repliedRequestId);
            }
          }
        };
        int requestId = remoteAccessService.getAllowedDevices(
            device.getUdn(), listener);
        pendingRequests.put(requestId, listener);
        // Covers a reply that ran before the put above. Its remove then found nothing, so the
        // entry is dropped here instead of staying forever.
        if (replied.get())
        {
          pendingRequests.remove(requestId);
        }
      }
    } catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  private void broadcastDeviceUpdate(DmpDevice addedDevice)
  {
    // only fully described devices are announced
    if (addedDevice.getUdn() == null
        || addedDevice.getDeviceType() == null
        || addedDevice.getIpAddress() == null
        || addedDevice.getFriendlyName() == null)
      return;

    Intent intent = new Intent(DmpConstants.actionJoin);
    intent.putExtra("udn", addedDevice.getUdn());
    BroadcastUtils.sendPackageBroadcast(this, intent);
  }

  /**
   * Replaces a stored device with the same udn, ignoring case, at its old position, or appends a
   * new one. The device's udn must be non-null. An existing entry gives way to the newer object,
   * so properties held only by the old object are lost.
   */
  private void upsertDevice(DmpDevice device) {
      synchronized (devices)
      {
        boolean shouldAdd = true;
        for (DmpDevice existingDevice : devices)
        {
          if (device.getUdn().equalsIgnoreCase(existingDevice.getUdn()))
          {
            devices.set(devices.indexOf(existingDevice), device);
            shouldAdd = false;
            break;
          }
        }

        if (shouldAdd)
        {
          devices.add(device);
        }
      }
  }

  /**
   * Handles a drag device arriving after its VDMS device. Example: a drag device with VDMS udn "x"
   * finds the stored device with udn "x" that hasVdms. It copies the drag device's udn, name and
   * NAS setting into it and returns it so the caller can re-announce it. Non-drag devices and
   * devices without a VDMS udn return null.
   */
  private DmpDevice mergeLinkedDevice(DmpDevice sourceDevice)
  {
    if (sourceDevice.getVdmsUdn() == null)
      return null;

    synchronized (devices)
    {
      if (sourceDevice.isDragDevice()) // drag -> setting
      {
        for (DmpDevice existingDevice : devices)
        {
          if (existingDevice.hasVdms()
              && sourceDevice.getVdmsUdn().equalsIgnoreCase(
                  existingDevice.getUdn()))
          {
            Map<String, String> settingsMap = buildSettingsMap(
                sourceDevice.getUdn(), sourceDevice.getFriendlyName(),
                sourceDevice.getNasSettingUdn(),
                sourceDevice.getNasSettingFriendlyName());
            existingDevice.addProperties(settingsMap);

            return existingDevice;
          }
        }
      }
    }

    return null;
  }

  /**
   * The reverse of mergeLinkedDevice, for a VDMS device arriving after its drag device. It copies
   * settings from the first stored drag device whose VDMS udn equals this device's udn.
   */
  private void applyLinkedSettings(DmpDevice sourceDevice)
  {
    if (sourceDevice.hasVdms() == false)
      return;

    synchronized (devices)
    {
      for (DmpDevice checkDevice : devices)
      {
        if (checkDevice.isDragDevice())
        {
          if (sourceDevice.getUdn().equalsIgnoreCase(
              checkDevice.getVdmsUdn()))
          {
            Map<String, String> settingsMap = buildSettingsMap(
                checkDevice.getUdn(), checkDevice.getFriendlyName(),
                checkDevice.getNasSettingUdn(),
                checkDevice.getNasSettingFriendlyName());
            sourceDevice.addProperties(settingsMap);
            break;
          }
        }
      }
    }
  }

  /**
   * The request is only started here. Its reply later stores and announces the same object again
   * with the added properties. Settings are linked before upsertDevice, so the stored copy already
   * carries them. A factory result of null ignores the join.
   */
  public void addDevice(String udn, String deviceType, String location)
  {
    DmpDevice device = DmpDeviceFactory.createFromDiscovery(this, udn,
        deviceType, location);
    if (device == null)
      return;

    requestAllowedDevices(device);
    applyLinkedSettings(device);

    upsertDevice(device);

    broadcastDeviceUpdate(device);
  }

  /**
   * The device is only marked invalid and stays in the list, still returned by the binder methods.
   * A leave is broadcast only for a stored udn, and only once per call.
   */
  public void onDeviceRemoved(String udn)
  {
    synchronized (devices)
    {
      for (DmpDevice device : devices)
      {
        if (udn.equalsIgnoreCase(device.getUdn()))
        {
          device.markInvalid();

          Intent intent = new Intent(DmpConstants.actionLeave);
          intent.putExtra("udn", udn);

          BroadcastUtils.sendPackageBroadcast(this, intent);
          return;
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // A plain Binder subclass, so its methods are reachable only by casting the binder inside this
    // process. Each bind gets a new instance over the same shared list.
    return new IUpnpDeviceServiceImpl();
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(DeviceManagerService.ACTION_JOIN);
    intentFilter.addAction(DeviceManagerService.ACTION_LEAVE);
    BroadcastUtils.registerNotExported(UpnpDeviceService.this,
        deviceEventReceiver, intentFilter);

    Intent deviceManagerIntent = new Intent(UpnpDeviceService.this,
        DeviceManagerService.class);
    bindService(deviceManagerIntent, deviceManagerConnection,
        Context.BIND_AUTO_CREATE);

    // The remote access service is bound by class name under the configured authority. Until it
    // connects, requestAllowedDevices does nothing.
    Intent remoteAccessIntent = new Intent()
        .setClassName(RemoteAccessConfig.authority,
            "com.belrobex.dixim.android.remoteaccess.RemoteAccessPlusService");
    bindService(remoteAccessIntent, remoteAccessConnection,
        Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    unbindService(remoteAccessConnection);
    remoteAccessService = null;

    unbindService(deviceManagerConnection);
    deviceManagerConnection = null;

    unregisterReceiver(deviceEventReceiver);

    // Because the map is static, clearing it here also drops requests registered by any other
    // instance.
    pendingRequests.clear();
  }

  class IUpnpDeviceServiceImpl extends Binder
  {
    public List<String> getDeviceList() throws RemoteException
    {
      // Returns a snapshot of udns taken under the lock, so callers can iterate it while the list
      // changes.
      List<String> deviceUdns = new ArrayList<String>();

      synchronized (devices)
      {
        for (DmpDevice device : devices)
        {
          deviceUdns.add(device.getUdn());
        }
      }

      return deviceUdns;
    }

    public DmpDevice getUpnpDeviceInfo(String udn)
    {
      return findDeviceByUdn(udn);
    }

    public List<DmpDevice> getUpnpDeviceInfoList()
    {
      // A new list under the lock, but it holds the same device objects, which later merges can
      // still change.
      List<DmpDevice> array = new ArrayList<DmpDevice>();
      synchronized (devices)
      {
        for (DmpDevice device : devices)
        {
          array.add(device);
        }
      }

      return array;
    }

    public void refreshDeviceList(boolean clear) throws RemoteException
    {
      // Clearing sends no leave broadcasts, so listeners keep their old view until devices are
      // announced again.
      if (clear)
      {
        synchronized (devices)
        {
          devices.clear();
        }
      }
      DmpHelper.refreshDevices();
    }
  }
}
