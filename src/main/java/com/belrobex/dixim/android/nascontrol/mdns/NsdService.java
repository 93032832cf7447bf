/*
 * Discovers HTTP services whose names mark them as NAS devices, resolves each one to a host and
 * port, and keeps a list of NasDevice entries, notifying a listener when entries are added,
 * removed or cleared. Discovery runs only on Wi-Fi or Ethernet. Found services go into a resolve
 * queue, and a repeating handler task resolves the head of the queue one at a time, moving failed
 * entries to the back. Discovery stops when connectivity is lost, 5 s after the screen goes off,
 * or 30 s after the last unbind. The services list and the resolve queue each have their own lock.
 */
package com.belrobex.dixim.android.nascontrol.mdns;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.IBinder;

import com.belrobex.dixim.android.nascontrol.ListItem;
import com.belrobex.dixim.android.nascontrol.NasDevice;
import com.belrobex.dixim.android.util.BroadcastUtils;

import java.util.ArrayList;
import java.util.List;

public class NsdService extends MDNSService
{
  /**
   * Pending resolve for one found service; name holds the trimmed NAS name, not the raw service
   * name.
   */
  class QueueEntry
  {
    public NsdServiceInfo info;
    public String name;
    public int failures = 0;
    
    public QueueEntry(String name, NsdServiceInfo info)
    {
      this.info = info;
      this.name = extractServiceName(name);
    }    
  }

  class ServiceQueue {  
    List<QueueEntry> entries = new ArrayList<QueueEntry>();
    public void add(NsdServiceInfo info)
    {
      entries.add(new QueueEntry(info.getServiceName(), info));
    }
    /**
     * Matches an entry when the raw service name contains the entry's trimmed name. The entry's
     * count goes up and it moves to the tail so the next tick tries a different head. After its
     * 31st failure (a count above 30) it is dropped.
     */
    public void recordFailure(String name)
    {
      for (int i = 0; i < entries.size(); i++)
        if (name.contains(entries.get(i).name))
        {
          entries.get(i).failures++;
          QueueEntry entry = entries.get(i);
          entries.remove(i);
          if (entry.failures <= 30)
            // Re-add at tail
            entries.add(entry);
          return;
        }
    }
    /** \return Nas name for removed item */
    public String removeMatching(String name)
    {
      for (int i = 0; i < entries.size(); i++)
        if (name.contains(entries.get(i).name))
        {
          final String matchedName = entries.get(i).name;
          entries.remove(i);
          return matchedName;
        }
      return null;
    }
    public int size()
    {
      return entries.size();
    }
    public void clear()
    {
      entries.clear();
    }
    public QueueEntry get(int index)
    {
      return entries.get(index);
    }
  }

  private static void logDebug(String id, String text)
  {
  }

  private static void logError(String id, String text)
  {
  }

  private void cancelScheduledStop()
  {
    logDebug("diximNsdService", "cancelStopSelf");
    if (stopTask != null)
    {
      handler.removeCallbacks(stopTask);
      stopTask = null;
    }
  }

  /**
   * NsdManager rejects a listener object that is still in use by another resolve, so each resolve
   * gets a fresh wrapper that forwards to the shared resolveListener.
   */
  private NsdManager.ResolveListener createResolveProxy()
  {
    return new NsdManager.ResolveListener() {
      public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        resolveListener.onResolveFailed(serviceInfo, errorCode);
      }

      public void onServiceResolved(NsdServiceInfo serviceInfo) {
        resolveListener.onServiceResolved(serviceInfo);
      }
    };
  }

  /**
   * Starts only when no polling task exists and the previous discovery has reported itself
   * stopped, so repeated connect or screen-on events do not start a second discovery.
   */
  private void discovery()
  {
    if ((discoveryTask == null) && (discoveryStopped))
    {
      nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
      logDebug("diximNsdService", "discovery()");
      // Ticks every 1.5 s after a first 1 s delay, and reposts itself even while a stop is
      // pending. Resolving is set even when the queue is empty, so the next ticks then wait out
      // the full window.
      discoveryTask = new Runnable() {
        public void run() {
          synchronized (resolveQueue) {
            if (stopTask == null)
            {
              // Wait a few ticks for a pending resolve, then resolve the head of the queue
              if (resolving && 7 >= retryCount) {
                if (resolving)
                  retryCount++;
              } else {
                retryCount = 0;
                resolving = true;
                if (resolveQueue.size() > 0)
                  nsdManager.resolveService(resolveQueue.get(0).info, createResolveProxy());
              }
            }
          }
          handler.postDelayed(discoveryTask, 1500L);
        }
      };
      handler.postDelayed(discoveryTask, 1000L);
    } else {
      logDebug("diximNsdService", "started discovery()");
    }
  }

  /**
   * Registers the receiver only once, guarded by connectivityManager being null. activeNetwork is
   * set only for Wi-Fi or Ethernet, and a non-null activeNetwork is what allows discovery to
   * start.
   */
  private void initConnectivity()
  {
    if (connectivityManager == null)
    {
      connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
      BroadcastUtils.registerExported(this, connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      NetworkInfo localNetworkInfo = connectivityManager.getActiveNetworkInfo();
      if (localNetworkInfo != null)
        logDebug("diximNsdService", "onCreate ni type=" + localNetworkInfo.getType());
      else
        logDebug("diximNsdService", "onCreate ni null");
      if ((localNetworkInfo != null) && (((localNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) || (localNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET))))
        activeNetwork = localNetworkInfo;
    }
  }

  private void registerScreenReceiver()
  {
    BroadcastUtils.registerLegacy(this, screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    BroadcastUtils.registerLegacy(this, screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
  }

  private boolean removeService(String name)
  {
    for (int i = 0; i < services.size(); i++)
      if (((NasDevice) services.get(i)).getTitle().equals(name))
      {
        services.remove(i);
        return true;
      }
    return false;
  }

  /**
   * Replaces stopTask without removing an earlier posted one; onRebind cancels only the latest.
   */
  private void scheduleStopSelf()
  {
    logDebug("diximNsdService", "scheduleStopSelf");
    stopTask = new Runnable()
    {
      public void run()
      {
        logDebug("diximNsdService", "stopTask run");
        stopTask = null;
        stopSelf();
      }
    };
    handler.postDelayed(stopTask, 30000L);
  }

  /**
   * Clears the queue so entries from this session are not resolved by a later discovery. Stopping
   * NSD is skipped when discovery never reported starting.
   */
  private void stopDiscovery()
  {
    logDebug("diximNsdService", "stopDiscovery");
    if (discoveryTask != null)
    {
      handler.removeCallbacks(discoveryTask);
      discoveryTask = null;
      resolveQueue.clear();
      if (!discoveryStopped)
        nsdManager.stopServiceDiscovery(discoveryListener);
    }
    if (screenOffTask != null)
    {
      handler.removeCallbacks(screenOffTask);
      screenOffTask = null;
    }
  }

  /**
   * Clearing activeNetwork means a later screen-on must call initConnectivity again before
   * discovery can restart.
   */
  private void unregisterConnectivityReceiver()
  {
    if (connectivityManager != null)
    {
      unregisterReceiver(connectivityReceiver);
      connectivityManager = null;
      activeNetwork = null;
    }
  }

  private void unregisterScreenReceiver()
  {
    unregisterReceiver(screenReceiver);
  }

  /**
   * Replaces a device with the same title in place and returns false. It returns true when no
   * match exists, and the caller must then add the device itself.
   */
  private boolean upsertService(NasDevice device)
  {
    boolean exist = false;
    for (int i = 0; i < services.size(); i++)
      if (((NasDevice) services.get(i)).getTitle().equals(device.getTitle()))
      {
        services.set(i, device);
        exist = true;
        break;
      }

    return !exist;
  }

  public void addBinding()
  {
    bindCount++;
    logDebug("diximNsdService", "addBindCount=" + bindCount);
  }

  public int getStatus()
  {
    return 1;
  }

  public void release()
  {
  }

  public void removeBinding()
  {
    bindCount--;
    logDebug("diximNsdService", "removeBindCount=" + bindCount);
  }

  /**
   * Delivers the current list once, through the handler, so a new listener gets a snapshot without
   * waiting for the next change.
   */
  public void setListener(MDNSService.ServiceListener listener)
  {
    this.listener = listener;
    if (listener != null)
      handler.post(new Runnable()
      {
        public void run()
        {
          if (NsdService.this.listener != null)
            synchronized (services)
            {
              NsdService.this.listener.onServicesChanged(services);
            }
        }
      });
  }

  NsdManager nsdManager;
  private final int serviceMode = 1;
  private final Handler handler = new Handler();
  private final List<ListItem> services = new ArrayList();
  private MDNSService.ServiceListener listener = null;
  private boolean discoveryStopped = true;
  private boolean resolving = false;
  private Runnable stopTask = null;
  private Runnable screenOffTask = null;
  private int retryCount = 0;

  private ConnectivityManager connectivityManager;
  private NetworkInfo activeNetwork = null;
  private int bindCount = 0;
  /**
   * Reacts only to changes between having and not having a Wi-Fi or Ethernet network; switching
   * between two such networks does nothing. The work is posted to the handler so discovery starts
   * and stops in order with the polling task.
   */
  private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(paramIntent.getAction()))
      {
        NetworkInfo localNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if ((localNetworkInfo != null) && (((localNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) || (localNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET))))
        {
          // The posted runnable checks activeNetwork again, because a disconnect may have cleared
          // it before the runnable runs.
          if (activeNetwork == null)
          {
            activeNetwork = localNetworkInfo;
            logDebug("diximNsdService", "CONNECTIVITY_ACTION onReceive Connect");
            handler.post(new Runnable()
            {
              public void run()
              {
                if (activeNetwork != null)
                {
                  discovery();
                  logDebug("diximNsdService", "run disocerty");
                }
              }
            });
          }
        }
        else if (activeNetwork != null)
        {
          activeNetwork = null;
          logDebug("diximNsdService", "CONNECTIVITY_ACTION onReceive Disconnect");
          handler.post(new Runnable()
          {
            public void run()
            {
              synchronized (services)
              {
                services.clear();
                if (listener != null)
                  listener.onServicesChanged(services);
              }
              stopDiscovery();
              logDebug("diximNsdService", "run stopDisocerty");
              return;

            }
          });
        }
      }
    }
  };

  /**
   * Both branches do nothing while a self-stop is scheduled, since the service is about to stop
   * anyway.
   */
  private final BroadcastReceiver screenReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      if (Intent.ACTION_SCREEN_OFF.equals(paramIntent.getAction()))
      {
        logDebug("diximNsdService", "ACTION_SCREEN_OFF onReceive");
        if (stopTask == null)
          handler.post(new Runnable()
          {
            public void run()
            {
              if (stopTask == null)
              {
                // Screen-off tears down only after 5 s, so a short screen-off does not drop the
                // list. stopDiscovery sets screenOffTask back to null.
                screenOffTask = new Runnable()
                {
                  public void run()
                  {
                    unregisterConnectivityReceiver();
                    synchronized (services)
                    {
                      services.clear();
                      if (listener != null)
                        listener.onServicesChanged(services);
                    }
                    stopDiscovery();
                    logDebug("diximNsdService", "run stopDisocerty");
                  }
                };
                handler.postDelayed(screenOffTask, 5000L);
              }
            }
          });
      }
      else if (Intent.ACTION_SCREEN_ON.equals(paramIntent.getAction()))
      {
        logDebug("diximNsdService", "ACTION_SCREEN_ON onReceive");
        if (stopTask == null)
          handler.post(new Runnable()
          {
            public void run()
            {
              // A screen-on within the 5 s window only cancels the pending teardown. Otherwise it
              // re-registers connectivity and restarts discovery when on Wi-Fi or Ethernet.
              if (screenOffTask != null)
              {
                handler.removeCallbacks(screenOffTask);
                logDebug("diximNsdService", "run removeCallbacks waitStopDiscoveryTask");
              }
              else if (stopTask == null)
              {
                initConnectivity();
                if (activeNetwork != null)
                {
                  discovery();
                  logDebug("diximNsdService", "run disocerty");
                }
              }
            }
          });
      }
    }

  };
  ServiceQueue resolveQueue = new ServiceQueue();
  Runnable discoveryTask = null;

  /**
   * Both callbacks clear resolving so the polling task can issue the next resolve on its next
   * tick.
   */
  NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener()
  {
    public void onResolveFailed(NsdServiceInfo info, int errorCode)
    {
      logDebug("resolveListener", "onResolveFailed name=" + info.getServiceName());
      logDebug("resolveListener", "onResolveFailed error=" + errorCode);
      resolving = false;

      synchronized (resolveQueue) {
        resolveQueue.recordFailure(info.getServiceName());
      }
    }

    @Override
    public void onServiceResolved(NsdServiceInfo info)
    {
      logDebug("resolveListener", "onServiceResolved");
      resolving = false;
      // Results that arrive after stopDiscovery are dropped because there is no discovery task.
      if (discoveryTask == null)
        return;

      logDebug("resolveListener", "onResolved name=" + info.getServiceName());

      final String servicename;
      synchronized (resolveQueue) {
        servicename = resolveQueue.removeMatching(info.getServiceName());
      }
      // A null result means the entry was already removed or dropped, so nothing is added.
      if (servicename == null)
        return;
      final NasDevice device = new NasDevice(servicename, info.getHost(), info.getPort());
      synchronized (services)
      {
        // Listeners are notified only for a newly added device. A re-resolved device replaces the
        // old one silently.
        if (upsertService(device))
        {
          services.add(device);
          if (listener != null)
            listener.onServicesChanged(services);
        }
      }
    }
  };

  NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener()
  {
    public void onDiscoveryStarted(String regType)
    {
      logDebug("discoveryListener", "onDiscoveryStarted");
      discoveryStopped = false;
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
      logDebug("discoveryListener", "onDiscoveryStopped");
      discoveryStopped = true;
    }

    @Override
    public void onServiceFound(NsdServiceInfo service)
    {
      logDebug("discoveryListener", "onServiceFound");
      // Only NAS-marked names are queued, and only while polling runs. Each found event appends an
      // entry.
      if ((discoveryTask == null) || (!isNasService(service.getServiceName())))
        return;
      synchronized (resolveQueue) {
        logDebug("discoveryListener", "onServiceFound=" + service.getServiceName());
        resolveQueue.add(service);
      }
    }

    public void onServiceLost(NsdServiceInfo serviceInfo)
    {
      logDebug("discoveryListener", "onServiceLost");
      if ((discoveryTask == null) || (!isNasService(serviceInfo.getServiceName())))
        return;
      // The name is trimmed the same way as in QueueEntry, so it matches the title of the
      // NasDevice built on resolve.
      String name = extractServiceName(serviceInfo.getServiceName());
      synchronized (services)
      {
        if ((removeService(name)) && (listener != null))
          listener.onServicesChanged(services);
      }
    }

    // Dropping the polling task, together with discoveryStopped staying true, lets the next
    // discovery() call try again.
    public void onStartDiscoveryFailed(String serviceType, int error)
    {
      logDebug("discoveryListener", "onStartDiscoveryFailed");
      discoveryStopped = true;
      if (discoveryTask != null)
      {
        handler.removeCallbacks(discoveryTask);
        discoveryTask = null;
      }
    }

    public void onStopDiscoveryFailed(String serviceType, int error)
    {
      logError("discoveryListener", "onStopDiscoveryFailed");
      // The retry is posted to the handler rather than called from inside the failure callback.
      handler.post(new Runnable()
      {
        public void run()
        {
          nsdManager.stopServiceDiscovery(discoveryListener);
        }
      });
    }
  };

  /**
   * Hands out the binder only for an explicit intent naming this class. Any other intent starts
   * the service and returns null.
   */
  public IBinder onBind(Intent paramIntent)
  {
    logDebug("diximNsdService", "onBind");
    ComponentName localComponentName = paramIntent.getComponent();
    if ((localComponentName == null) || (!localComponentName.equals(new ComponentName(this, NsdService.class))))
    {
      startService(paramIntent);
      return null;
    }
    return binder;
  }

  /**
   * Without NsdManager the service registers no receivers and never discovers anything.
   */
  public void onCreate()
  {
    super.onCreate();
    logDebug("diximNsdService", "onCreate");
    nsdManager = (NsdManager)getSystemService(Context.NSD_SERVICE);
    if (nsdManager == null) {
      logDebug("NasListFragment", "getSystemService(Context.NSD_SERVICE) null");
      return;
    }
    registerScreenReceiver();
    initConnectivity();
    if (activeNetwork != null)
    {
      discovery();
    }
  }

  /**
   * Discovery is stopped before the receivers are unregistered, so a late broadcast cannot restart
   * it.
   */
  public void onDestroy()
  {
    stopDiscovery();
    unregisterConnectivityReceiver();
    unregisterScreenReceiver();
    super.onDestroy();
    logDebug("diximNsdService", "onDestroy");
  }

  public void onRebind(Intent paramIntent)
  {
    cancelScheduledStop();
  }

  /**
   * Returning true makes the system call onRebind on a later bind, which cancels the 30 s
   * self-stop scheduled here.
   */
  public boolean onUnbind(Intent paramIntent)
  {
    logDebug("diximNsdService", "onUnbind");
    scheduleStopSelf();
    return true;
  }
}
