/*
 * Registers and unregisters remote devices through a native helper (DragCPPlusHelper) and a bound
 * daemon service, and keeps a content-provider table of those devices in step with it. onCreate
 * clears every row's connection status, sets the native log level and listens for the daemon's
 * local broadcasts. It then creates two executors, binds the device manager and activates, which
 * extracts the config zip, rewrites directory placeholders and binds the daemon. Last it starts
 * the native helper on the extracted configuration, and onDestroy undoes these steps. Registration
 * waits up to 30 seconds for an allowed-devices XML, then runs a RegistrationTask whose callback
 * stub writes the device row and stays in registrationListeners until it fires.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrobex.dixim.android.definitions.DeveloperOptionDefinitions;
import com.belrobex.dixim.android.definitions.RemoteAccessContract.RemoteDevicePlusTable;
import com.belrobex.dixim.android.diragplus.DeviceXmlParser;
import com.belrobex.dixim.android.diragplus.DiragPlusTask;
import com.belrobex.dixim.android.diragplus.DragCPPlusHelper;
import com.belrobex.dixim.android.diragplus.RegistrationTask;
import com.belrobex.dixim.android.remoteaccess.drag.DragCPPlusDaemonService;
import com.belrobex.dixim.android.remoteaccess.drag.DragDeviceInfo;
import com.belrobex.dixim.android.remoteaccess.drag.IDragCPDaemonService;
import com.belrobex.dixim.android.util.AppLogger;
import com.belrobex.dixim.android.util.CancellableThreadPoolExecutor;
import com.belrobex.dixim.android.util.DeveloperOptions;
import com.belrobex.dixim.android.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RemoteAccessPlusService extends RemoteAccessBaseService {
  public static final String DRAG_CONFIG_PATH = "plus_conf/dirag/drag_configuration.xml";
  public static final String DRAG_CP_DIR = "drag_cp";
  private static final String TAG = "RemoteAccessPlusService";

  /**
   * Holds each registration or unregistration callback stub from the moment its task is created
   * until its onResponseRegistration runs and removes it, so the set only contains requests still
   * awaiting a reply.
   */
  private Set<IDiragPlusRegistrationListener> registrationListeners = new HashSet<IDiragPlusRegistrationListener>();

  /**
   * Set to true in onCreate before super.onCreate, so onActivated runs during creation rather than
   * waiting for a later activation.
   */
  private boolean activateOnCreate;
  private int requestCount;
  private boolean firstStart;
  private Object currentRequest;
  private int lastState;

  @Override
  public void onCreate() {
    // The logger is assigned before super.onCreate because this class logs through it from the
    // first line on.
    logger = AppLogger.getLogger(this, getClass().getSimpleName());
    logger.fine(getClass().getSimpleName() + ".onCreate enter");
    activateOnCreate = true;
    super.onCreate();
    // Resets connection_status to 0 on every row before anything connects, so rows left
    // "connected" by an earlier process do not survive a restart.
    onDragCpUnavailable();
    handler = new Handler();
    requestCount = 0;
    firstStart = true;
    currentRequest = null;
    lastState = -1;
    errorCount = 0;
    // The NATIVE developer option only chooses the native log level, 4 when enabled and 0
    // otherwise; both branches route native logs to the Android log.
    if (DeveloperOptions.isEnabled(DeveloperOptionDefinitions.Option.NATIVE)) {
      DragCPPlusHelper.setAndroidLogHandler();
      DragCPPlusHelper.setLogLevel(4);
    } else {
      DragCPPlusHelper.setAndroidLogHandler();
      DragCPPlusHelper.setLogLevel(0);
    }
    // The receiver is registered for the daemon's state-change and connection-state-change
    // actions, named by getDragCpStateAction and getConnectionStateAction below.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction(getDragCpStateAction());
    filter.addAction(getConnectionStateAction());
    localBroadcastManager.registerReceiver(dragCpStateReceiver, filter);
    registerUserReceiver();
    registrationExecutor = CancellableThreadPoolExecutor.newSingleThreadExecutor();
    commandExecutor = Executors.newSingleThreadExecutor();
    deviceManagerBound = false;
    // onActivated returns early when deviceManagerBound is true, so the flag is cleared above
    // before initializeState and activation run.
    initializeState();
    if (activateOnCreate) {
      onActivated();
    }
    // Runs after onActivated so drag_configuration.xml has been extracted into the app-private
    // drag_cp directory; a failed start throws and aborts service creation.
    if (!DragCPPlusHelper.start(new File(getDir(DRAG_CP_DIR, MODE_PRIVATE), DRAG_CONFIG_PATH).getAbsolutePath())) {
      throw new RuntimeException("drag_cp_plus_helper start failed.");
    }
    logger.fine(getClass().getSimpleName() + ".onCreate exit");
  }

  @Override
  public void onDestroy() {
    logger.fine(getClass().getSimpleName() + ".onDestroy enter");
    // shutdownNow interrupts running tasks first, then each executor gets up to 10000 ms to
    // finish, so teardown can block for up to 20 seconds.
    commandExecutor.shutdownNow();
    registrationExecutor.shutdownNow();
    try {
      ExecutorService executor = commandExecutor;
      TimeUnit unit = TimeUnit.MILLISECONDS;
      executor.awaitTermination(10000L, unit);
      registrationExecutor.awaitTermination(10000L, unit);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    commandExecutor = null;
    registrationExecutor = null;
    // userStateReceiver is unregistered only when present and then cleared, so a receiver that was
    // never registered is skipped.
    BroadcastReceiver receiver = userStateReceiver;
    if (receiver != null) {
      unregisterReceiver(receiver);
      userStateReceiver = null;
    }
    localBroadcastManager.unregisterReceiver(dragCpStateReceiver);
    localBroadcastManager = null;
    // Deactivation (and with it the daemon unbind in onDeactivated) happens only while the daemon
    // binding flag is set; the device manager connection is unbound unconditionally next.
    if (deviceManagerBound) {
      deactivate();
    }
    unbindService(deviceManagerConnection);
    deviceManager = null;
    // The native helper is stopped before it is freed, and all rows are marked disconnected again
    // once the native side is gone.
    DragCPPlusHelper.stop();
    DragCPPlusHelper.free();
    onDragCpUnavailable();
    super.onDestroy();
    logger.fine(getClass().getSimpleName() + ".onDestroy exit");
  }

  /**
   * デバイスのアンレジスト処理開始. 
   * 
   * @param udn アンレジストするデバイスのUDN
   * @param listener アンレジスト処理の完了を通知するコールバック
   */
  @Override
  protected boolean unregisterDeviceWithListener(final String udn, final IDiragPlusRegistrationListener listener)
      throws RemoteException {
    // Both lookups use the same argument as registration; a missing serial number or a negative
    // port aborts with false before any task or listener is created.
    String serialNumber = getSerialNumber(0x02);
    if (serialNumber == null) {
      logger.warning("get serialNumber failed.");
      return false;
    }
    int authPort = getAuthPort(0x02);
    if (authPort < 0) {
      logger.warning("get authPort failed.");
      return false;
    }
    // When the reply arrives, the stub drops itself from registrationListeners, calls deleteDevice
    // for the udn, then forwards the reply to the caller's listener if one was given.
    IDiragPlusRegistrationListener.Stub handler = new IDiragPlusRegistrationListener.Stub() {

      @Override
      public void onResponseRegistration(Intent intent) throws RemoteException {
        registrationListeners.remove(this);
        deleteDevice(udn);
        if (listener != null) {
          listener.onResponseRegistration(intent);
        }
      }
    };
    registrationListeners.add(handler);
    RegistrationTask task = RegistrationTask.createUnregistration(udn, serialNumber, authPort, handler);
    // The task runs on the calling thread; returning true means the request was issued, not that
    // the device was removed.
    task.run();
    return true;
  }

  /**
   * drag_cpの設定ファイルを展開する.
   * 
   * @param dragCpDir 展開先ディレクトリ
   * @return 展開に失敗した場合<code>false</code>
   */
  @Override
  protected boolean ensureDirectory(File dragCpDir) {
    // Any previously extracted plus_conf tree is deleted first, so the zip in
    // R.raw.drag_cp_plus_conf fully replaces it.
    File confDir = new File(dragCpDir, "plus_conf");
    if (confDir.exists()) {
      FileUtil.deleteRecursively(confDir);
    }
    try {
      logger.fine("Extract drag_cp plus conf dir");
      FileUtil.unzip(getResources().openRawResource(R.raw.drag_cp_plus_conf), dragCpDir);
    } catch (IOException e) {
      logger.throwing(TAG, "prepareConfFiles", e);
      // On an extraction error the whole target directory is removed, so no half-extracted
      // configuration remains.
      FileUtil.deleteRecursively(dragCpDir);
      return false;
    }

    final File dragCpInternalDir = getDir(DRAG_CP_DIR, MODE_PRIVATE);
    final File dragCpPersistentDir = getDir("drag_cp_plus_persistant", MODE_PRIVATE);
    final File dbxPost = new File(dragCpInternalDir, "plus_conf/dirag/dbxpost");
    final File dbxPostTarget = new File(dragCpPersistentDir, "dbxpost");
    // dbxpost is moved into the persistent directory only the first time; when a copy already
    // exists there, the freshly extracted one is deleted so the persisted file is kept across
    // re-extractions.
    if (dbxPost.exists() && !dbxPostTarget.exists()) {
      logger.fine("move dbxpost to " + dragCpPersistentDir);
      dbxPost.renameTo(dbxPostTarget); // 永続化用ディレクトリへ移動
    } else {
      logger.fine("dbxpost already exist " + dragCpPersistentDir);
      dbxPost.delete();
    }
    return true;
  }

  /**
   * デバイスのレジスト処理開始. 
   * 
   * @param udn レジストするデバイスのUDN
   * @param listener レジスト処理の完了を通知するコールバック
   * @retval レジスト処理を開始したならtrue
   */
  @Override
  protected boolean registerDeviceWithListener(final String udn, final String registerName, final String displayName,
      final IDiragPlusRegistrationListener listener) throws RemoteException {

    final String serialNumber = getSerialNumber(0x02);
    if (serialNumber == null) {
      logger.warning("get serialNumber failed.");
      return false;
    }
    final int authPort = getAuthPort(0x02); // 認証用ポート番号
    if (authPort < 0) {
      logger.warning("get authPort failed.");
      return false;
    }
    // DiragPlusTask runs on its own single-thread executor; a timeout, interrupt or task failure
    // leaves i null and the method returns false without notifying the listener.
    Callable<Intent> task = DiragPlusTask.create(this, udn);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Future<Intent> future = executor.submit(task);
    Log.i(DragCPPlusDaemonService.class.getSimpleName(), "!!! Callable submit.");
    Intent i = null;
    try {
      Log.i(DragCPPlusDaemonService.class.getSimpleName(), "!!! future.get...start");
      i = future.get(30 * 1000, TimeUnit.MILLISECONDS); // タイムアウト 30秒
      Log.i(DragCPPlusDaemonService.class.getSimpleName(), "!!! future.get...end");
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Cancel and shutdown happen on every path so the worker thread does not outlive this call,
    // even after a timeout.
    future.cancel(true);
    executor.shutdownNow();
    if (i == null) {
      return false;
    }
    // Without a "devices" extra the listener gets a copy of the result intent with type 0 and
    // empty status, code and description, and the method returns false.
    String allowedDevices = i.getStringExtra("devices");
    if ( allowedDevices == null) {
      logger.severe("getAllowedDevices() can't get allowedDevices.:" + udn);
      Intent failure = new Intent(i);
      failure.putExtra("type", 0);
      failure.putExtra("status", "");
      failure.putExtra("code", "");
      failure.putExtra("description", "");
      try {
        listener.onResponseRegistration(failure);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return false;
    }
    DeveloperOptions.logDebug(TAG, "getAllowedDevices xml = ");
    DeveloperOptions.logDebug(TAG, allowedDevices);
    // The parsed settings are captured by the stub below; vdms_udn and nas_setting_udn come back
    // as null when the XML lacks them.
    final Map<String, String> settings = DeviceXmlParser.toDeviceSettings(allowedDevices);

    // On reply the stub removes itself, writes the device row through
    // notifyLocalRegistrationComplete whatever the reply contains, then forwards the reply to the
    // caller's listener if non-null.
    IDiragPlusRegistrationListener.Stub handler = new IDiragPlusRegistrationListener.Stub() {
      @Override
      public void onResponseRegistration(Intent intent) throws RemoteException {
        registrationListeners.remove(this);
        notifyLocalRegistrationComplete(udn, "", registerName, displayName, settings.get("vdms_udn"), settings.get("nas_setting_udn"));
        if (listener != null) {
          listener.onResponseRegistration(intent);
        }
      }
    };
    registrationListeners.add(handler);
    RegistrationTask registrationTask = RegistrationTask.createRegistration(registerName, udn, serialNumber, authPort, handler);
    registrationTask.run();
    return true;
  }

  @Override
  protected void prepareStartup() {}

  /**
   * The state RemoteAccessService.onCreate sets, and the device manager binding the daemon monitor
   * needs. onDestroy unbinds it.
   */
  private void initializeState() {
    userForeground = true;
    connectedUdn = null;
    dragCpState = -1;
    connectionState = 0;
    bindDeviceManager();
  }

  // ---------------------------------------------------------------
  // diragTask     
  // ---------------------------------------------------------------
  /**
   * レジスト済みデバイスの取得．
   */
  @Override
  protected int listRegisteredDevices(String serial, IDiragPlusRegisteredDevicesListener listener) throws RemoteException {
    // Returns the native helper's result code unchanged; the device list itself is delivered
    // through the listener.
    return DragCPPlusHelper.getRegisteredDevices(serial, listener);
  }

  /**
   * 許可されたデバイスの取得．
   */
  @Override
  protected int listAllowedDevices(String serial, IDiragPlusAllowedDevicesListener listener) throws RemoteException {
    return DragCPPlusHelper.getAllowedDevices(serial, listener);
  }

  @Override
  protected LocalRegistrationFuture registerDeviceFuture(final String udn, final String registerName) throws RemoteException {
    // This service produces no future; registration goes through the listener-based methods above.
    return null;
  };

  @Override
  protected LocalRegistrationFuture unregisterDeviceFuture(String udn) throws RemoteException {
    return null;
  }


  /**
   * デバイスのレジスト登録状態の変更. 
   * デバイスのregister_statusカラムの値を変更する．
   * 
   * @param udn 対象デバイスのUDN
   * @param state 設定する登録状態
   * @retval 実際に状態が変更されたならtrue, そうでないならfalse.
   */
  @Override
  protected boolean updateDeviceState(String udn, int state) {
    ContentResolver contentResolver = getContentResolver();
    ContentValues values = new ContentValues();
    values.put("register_status", state);
    String whereClause = "udn = ?";
    String[] whereArgs = { udn };
    Uri uri = RemoteDevicePlusTable.CONTENT_URI;
    // The update count decides the result: an udn with no row gives false, one or more matched
    // rows give true.
    int ret = contentResolver.update(uri, values, whereClause, whereArgs);
    return ret != 0;
  }

  /**
   * デバイスの接続状態の変更. 
   * デバイスのconnection_statusカラムの値を変更する．
   */
  @Override
  protected boolean setDeviceState(String udn, int state) {
    ContentResolver contentResolver = getContentResolver();
    ContentValues values = new ContentValues();
    values.put("connection_status", state);
    String whereClause = "udn = ?";
    String[] whereArgs = { udn };
    int ret =
        contentResolver.update(RemoteDevicePlusTable.CONTENT_URI, values, whereClause, whereArgs);
    return ret != 0;
  }

  /**
   * デバイス情報の削除.
   */
  @Override
  protected boolean removeLocalRegistration(String udn) {
    ContentResolver contentResolver = getContentResolver();
    String[] whereArgs = { udn };
    // True only when at least one row with this udn was deleted.
    return contentResolver.delete(RemoteDevicePlusTable.CONTENT_URI, "udn = ?", whereArgs) != 0;
  }

  /**
   * 登録デバイスのUDNのリスト.
   */
  @Override
  protected List<String> getRegisteredUdns() {
    List<String> udns = new ArrayList<String>();
    ContentResolver contentResolver = getContentResolver();
    String[] projection = new String[] { "udn" };
    Cursor cursor =
        contentResolver.query(RemoteDevicePlusTable.CONTENT_URI, projection, null, null, null);
    // A null cursor yields an empty list rather than an exception.
    if (cursor == null) {
      return udns;
    }
    try {
      if (cursor.moveToFirst()) {
        // The column index is looked up once and reused; the cursor is closed in finally even if
        // reading a row throws.
        int col = cursor.getColumnIndex("udn");
        do {
          udns.add(cursor.getString(col));
        } while (cursor.moveToNext());
      }
    } finally {
      cursor.close();
    }
    return udns;
  }

  /**
   * サービス有効時の追加処理.
   * 設定ファイルを準備し，DragCPデーモンサービスにバインドする．
   */
  @Override
  protected void onActivated() {
    if (deviceManagerBound) {
      return;
    }
    final File dragCpDir = getDragCpDir();
    final File confDir = new File(dragCpDir, DRAG_CONFIG_PATH);
    // Extraction and placeholder rewriting happen only when drag_configuration.xml is missing, so
    // an existing configuration is reused as is.
    if (!confDir.exists()) {
        ensureDirectory(dragCpDir);
        isDtcpPlusReady(); // 設定ファイル内のディレクトリ指定を展開
    }
    getPersistentDir().mkdirs();
    // The daemon is bound with BIND_AUTO_CREATE and the flag set at once; onDeactivated checks the
    // same flag before unbinding dragCpConnection.
    bindService(new Intent(this, DragCPPlusDaemonService.class), dragCpConnection, BIND_AUTO_CREATE);
    deviceManagerBound = true;
  }

  /**
   * すべてのデバイスの接続状態を未接続にする．
   */
  @Override
  protected boolean onDragCpUnavailable() {
    ContentResolver contentResolver = getContentResolver();
    ContentValues values = new ContentValues();
    values.put("connection_status", 0);
    // A null where clause updates every row; true means the table had at least one row.
    int ret =
        contentResolver.update(RemoteDevicePlusTable.CONTENT_URI, values, null, null);
    return ret != 0;
  }

  /**
   * サービス無効時の追加処理. 
   */
  @Override
  protected void onDeactivated() {
    if (!deviceManagerBound) {
      return;
    }
    // Clearing the flag makes repeated deactivation a no-op and lets onActivated bind again.
    unbindService(dragCpConnection);
    deviceManagerBound = false;
  }

  /**
   * 設定ファイル群のディレクトリ指定を実際のパスに置換して書き戻す.
   * 
   * @return 読み書きに失敗した場合false
   */
  @Override
  protected boolean isDtcpPlusReady() {
    // Each of these six string resources names a config file path, which is itself resolved
    // through resolveLocalPath before opening.
    int[] confFiles = new int[] { R.string.drag_conf_path, R.string.drag_cp_plus_conf_path,
        R.string.drag_cp_upload_conf_path, R.string.dirag_conf_path, R.string.drag_cp_dms_conf_path,
        R.string.drag_cp_rada_conf_path };
    for (int i = 0; i < confFiles.length; i++) {
      File file = new File(resolveLocalPath(getString(confFiles[i])));
      String content;
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(file));
        StringBuffer buffer = new StringBuffer();
        // The file is read character by character with the platform default charset, then its
        // placeholders are replaced and the result written back over the same file.
        for (int c = reader.read(); c != -1; c = reader.read()) {
          buffer.append((char) c);
        }
        content = buffer.toString();
      } catch (Exception e) {
        logger.throwing(TAG, "updateDragCofigrationXmlFiles", e);
        // The first read or write failure returns false, leaving files earlier in the list already
        // rewritten and later ones untouched.
        return false;
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
          }
        }
      }
      String resolved = resolveLocalPath(content);
      BufferedWriter writer = null;
      try {
        writer = new BufferedWriter(new FileWriter(file));
        writer.write(resolved);
        writer.flush();
      } catch (Exception e) {
        logger.throwing(TAG, "updateDragCofigrationXmlFiles", e);
        return false;
      } finally {
        if (writer != null) {
          try {
            writer.close();
          } catch (IOException e) {
          }
        }
      }
    }
    return true;
  }

  /**
   * デバイス情報データベースの更新. 
   * 
   * @param info 対象デバイスの詳細
   */
  protected boolean saveRegisteredDevice(DragDeviceInfo info, final String registerName, long timestamp,
      final String displayName, final String vmsUdn, final String nasSettingUdn) {
    ContentResolver contentResolver = getContentResolver();
    ContentValues values = new ContentValues();
    String udn = info.getUdn();
    String friendlyName = info.getName();

    // Together with the update-then-insert below this is an upsert keyed on udn: an existing row
    // is updated, otherwise a new one is inserted.
    values.put("udn", udn);
    // register_name is only written when non-null, so updating an existing row keeps its stored
    // name.
    if (registerName != null) {
        values.put("register_name", registerName);
    }
    values.put("register_date", timestamp);
    values.put("friendly_name", friendlyName);
    values.put("expire_date", 0);
    values.put("display_name", displayName);
    values.put("vms_udn", vmsUdn);
    values.put("nas_setting_udn", nasSettingUdn);
    // register_status is set to 1 and expire_date to 0 on every save.
    values.put("register_status", 1);

    String whereClause = "udn = ?";
    String[] whereArgs = { udn };
    int ret;
    Uri uri = RemoteDevicePlusTable.CONTENT_URI;
    ret = contentResolver.update(uri, values, whereClause, whereArgs);
    if (ret == 0) {
      uri = contentResolver.insert(uri, values);
    }
    // Returns true on every path, including when the insert yields no uri.
    return true;
  }

  /**
   * 永続化用ディレクトリを取得. 
   */
  @Override
  protected File getPersistentDir() {
    // This is the same directory ensureDirectory moves dbxpost into; getDir creates it when
    // missing.
    return getDir("drag_cp_plus_persistant", MODE_PRIVATE);
  }

  /**
   * drag_cpの作業ディレクトリを取得. 
   */
  @Override
  protected File getDragCpDir() {
    return getDir(DRAG_CP_DIR, MODE_PRIVATE);
  }

  // ---------------------------------------------------------------
  // ServiceConnection     
  // ---------------------------------------------------------------
  /**
   * サービス接続時の追加処理.
   */
  @Override
  protected void onExtraServiceConnected(ComponentName name, IBinder service) {
  }

  /**
   * サービス切断時の追加処理.
   */
  @Override
  protected void onExtraServiceDisconnected(ComponentName name) {
  }

  @Override
  protected IDragCPDaemonService asDragCpDaemon(IBinder service) {
    // Wraps the daemon's binder in its AIDL interface so base-class code can call it.
    return IDragCPDaemonService.Stub.asInterface(service);
  }

  @Override
  protected void onEventReceived(Context context, Intent intent) {};

  /**
   * パス中のディレクトリ指定(#drag_conf_dir#等)を実際のディレクトリに置換する. 
   */
  @Override
  protected String resolveLocalPath(String path) {
    String[] placeholders = new String[] { "#drag_conf_dir#", "#drag_conf_rada_dir#" };
    int[] irp = new int[] { R.string.drag_cp_conf_dir, R.string.drag_cp_conf_rada_dir };
    // A null path becomes an empty string, so callers get "" back instead of an exception.
    String newServiceInfo = new String(path != null ? path : "");
    for (int i = 0; i < placeholders.length; i++) {
      String dirs = getString(irp[i]);
      // replaceAll treats each placeholder as a regular expression and the directory string as a
      // replacement pattern, so a "$" or "\" in the directory value would be interpreted rather
      // than copied; for example "#drag_conf_dir#/a.xml" becomes the drag_cp_conf_dir string
      // followed by "/a.xml".
      newServiceInfo = newServiceInfo.replaceAll(placeholders[i], dirs);
    }
    // Remaining directory placeholders are expanded by the base class after the two handled here.
    newServiceInfo = expandDirPlaceholders(newServiceInfo);
    return newServiceInfo;
  }

  @Override
  protected String getDragCpStateAction() {
    // This action and the one below are the two the receiver registered in onCreate listens for.
    return DragCPPlusDaemonService.STATE_CHANGE_ACTION;
  }

  @Override
  protected String getConnectionStateAction() {
    return DragCPPlusDaemonService.CONNECTION_STATE_CHANGE_ACTION;
  }

  private boolean notifyLocalRegistrationComplete(String udn, String name,
      final String registerName, final String displayName, final String vmsUdn, final String nasSettingUdn) {
    // The registration date is stored in seconds, taken before the daemon is queried.
    long timestamp = RemoteAccessBaseService.currentTimeSeconds();
    logger.fine("notifyLocalRegistrationComplete for udn " + udn);
    List<DragDeviceInfo> allowedDevices = null;
    try {
        allowedDevices = dragCpDaemon.getDmsList();
    } catch (RemoteException e) {
        logger.throwing(TAG, "notifyLocalRegistrationComplete", e);
    }
    // A RemoteException or a null list from the daemon yields false and no row is written.
    if (allowedDevices == null) {
      return false;
    }
    for (DragDeviceInfo info : allowedDevices) {
      // UDNs are compared case-insensitively and only the first match is saved; an udn absent from
      // the daemon's list is logged and gives false.
      if (udn.equalsIgnoreCase(info.getUdn())) {
        return saveRegisteredDevice(info, registerName, timestamp, displayName, vmsUdn, nasSettingUdn);
      }
    }
    logger.fine("udn " + udn + " not found in drag_cp device list.");
    return false;
  }

}
