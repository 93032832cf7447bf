/*
 * Builds and keeps the on-screen NAS list from two sources. One is hosts registered in a content
 * provider, loaded by a CursorLoader and diffed by UDN in syncDragdItems. The other is hosts found
 * by the activity's mDNS service, diffed by address in syncMdnsItems, whose status is fetched by
 * NasInfoFetcher and merged in onConnectionComplete. Posted list updates run on mainHandler and
 * check the destroyed flag set in onPause, and an 8-second timer reports that no server was found
 * while the list stays empty. Tapping a device opens WebActivity or hands it to the activity; a
 * device without a host first broadcasts a disconnect request, waits for the reply in ConnectTask,
 * asks for confirmation, then connects through ConnectionFragment.
 */
package com.belrobex.dixim.android.nascontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belrobex.dixim.android.definitions.RemoteAccessContract;
import com.belrobex.dixim.android.dmp.DmpDevice;
import com.belrobex.dixim.android.nascontrol.dtcpplus.RegistrationNotifications;
import com.belrobex.dixim.android.nascontrol.mdns.MDNSService;
import com.belrobex.dixim.android.nascontrol.util.ActivityTask;
import com.belrobex.dixim.android.nascontrol.util.ThumbnailDownloader;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.util.AlertDialogFragment;
import com.belrobex.dixim.android.util.DeviceDatabaseQuery;
import com.belrobex.dixim.android.util.DeviceLookup.ServerDeviceInfo;
import com.belrobex.dixim.android.util.DeviceProviderQueries;
import com.belrobex.dixim.android.util.DeviceSummary;
import com.belrobex.dixim.android.util.PackageUtils;
import com.belrobex.dixim.android.util.ProgressDialogFragment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The host activity is cast to NasListCallbacks, NasControlActivity, ServiceHostActivity and
 * BaseNasActivity at different points, so attaching to an activity that is not all of these fails
 * with an exception or a ClassCastException.
 */
public class NasListFragment extends ListFragment {

    /** デバッグログ出力用フラグ */
    private static final boolean DEBUG_LOG = false;

    /**
     * These three values are the constructor arguments of ThumbnailDownloader; NasInfoFetcher
     * receives the same priority and retry count but a literal pool size of 3.
     */
    private static final int THUMBNAIL_POOL_SIZE = 2;
    private static final int WORKER_PRIORITY     = 4;
    private static final int MAX_RETRIES         = 5;

    /** 接続対象NASのバージョン */
    public static final String EXTRA_NAS_VERSION   = "NAS_VERSION";
    /** NASへの接続か */
    public static final String EXTRA_CONNECT_TO_NAS = "CONNECT_TO_NAS";

    /** 接続確認ダイアログを表示しないかの状態保持 */
    private static final String PREF_SHOW_NEVER = "showNeverWhenStartConnection";

    /** 保存キー: 選択中の行 */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * この Fragment が含まれるホストアクティビティに要求するコールバック。
     */
    public interface NasListCallbacks {
        /**
         * 指定したホストに接続する。
         *
         * @param host NASホスト名
         * @param nasSettingUdn デバイスのUDN
         * @param nasSettingTitle デバイス名
         * @param udn   NASのUDN
         * @param nasVersion NASのバージョン
         */
        public void connectToHost(String host, String nasSettingUdn, String nasSettingTitle, String udn, int nasVersion);

        /**
         * サーバーが見つからない場合に呼び出される
         */
        void onServerNotFound();

        /**
         * リストの空状態を設定する。
         *
         * @param isEmpty
         */
        void setEmptyState(boolean isEmpty);

        /**
         * 指定したホストが有効かどうかを確認する。
         *
         * @param host  ホスト名
         * @param udn   チェック対象のNASデバイスUDN
         *
         * @return ホストが有効な場合は、<code>true</code>を返す
         */
        boolean isHostAvailable(String host, String udn);

        /**
         * 有効な{@link com.belrobex.dixim.android.nascontrol.mdns.MDNSService}を返す。
         *
         * @return mDNSのサービス
         */
        MDNSService getMdnsService();
    }

    /**
     * 有効なコールバックが設定されていない場合に使用される空のコールバック。
     */
    private static NasListCallbacks EMPTY_CALLBACKS = new NasListCallbacks() {

        // After onDetach, callbacks points at these stubs, so a task still queued on mainHandler
        // reaches no-ops instead of a detached activity.
        public void connectToHost(String host, String nasSettingUdn, String nasSettingTitle, String udn, int nasVersion) {
        }

        public void onServerNotFound() {
        }

        public void setEmptyState(boolean isEmpty) {
        }

        // The stub reports every host as unavailable.
        public boolean isHostAvailable(String host, String udn) {
            return false;
        }

        @Override
        public MDNSService getMdnsService() {
            return null;
        }
    };

    /** mDNSで見つかったホスト一覧 */
    private final List<ListItem> mdnsItems = new ArrayList<>();
    /**
     * Gets connection status for newly discovered mDNS hosts. Results are posted to mainHandler
     * before onConnectionComplete adds or updates rows, so a host found by mDNS appears only after
     * its fetch completes.
     */
    private NasInfoFetcher mdnsController;

    /** プレイアプリで登録済みのホスト一覧 */
    private final List<ListItem> dragdItems = new ArrayList<>();
    /**
     * Gets icons for devices whose status fetch completed; each result is posted to mainHandler
     * and applied by refreshThumbnail.
     */
    private ThumbnailDownloader dragPlusController;

    /** 画面に表示されるホスト一覧 */
    private final List<ListItem> displayItems = new ArrayList<ListItem>();

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment; every
     * posted list change and timer in this class runs serially on it.
     */
    private Handler mainHandler = new Handler();
    /**
     * Holds the latest list-refresh task posted by either sync method. Each sync overwrites it,
     * and onPause removes only the one it holds from the queue.
     */
    private ActivityTask pendingRunnable = null;
    /**
     * Non-null only while the not-found timer is pending; scheduleServerNotFound checks it so a
     * second timer is never queued while one is waiting.
     */
    private ActivityTask serverTimeoutRunnable = null;
    /**
     * True from onPause until onResume. Posted list and timer tasks test it first, so work that
     * was queued before a pause is dropped instead of touching the list.
     */
    private boolean destroyed = false;

    /** プログレスダイアログ */
    ProgressDialog progressDialog = null;
    /** 接続中のプログレスダイアログ */
    private ProgressDialogFragment connectDialog = null;
    /** 次回以降、接続確認ダイアログを表示しないフラグ */
    private boolean neverShowAgain = false;
    /** NasControlを経由してWebUIを出すモードの場合 */
    private boolean isConnecting = false;
    /** 接続状態を表す値 */
    private int connectionType = 0;

    /**
     * ホストアクティビティの現在のコールバック インターフェイス。
     */
    private NasListCallbacks callbacks = EMPTY_CALLBACKS;

    /** 選択行のインデックス */
    private int activatedPosition = ListView.INVALID_POSITION;

    /** プレイアプリから切断の実行結果を受け取るレシーバ */
    final DisconnectResultReceiver disconnectReceiver = new DisconnectResultReceiver();

    //-------------------------------------------------------------------------------------------------
    // ライフサイクル処理
    //-------------------------------------------------------------------------------------------------

    /*
     * (非 Javadoc)
     *
     * @see androidx.fragment.app.ListFragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Both controllers are created in onCreate, so this assumes onCreate has run.
        dragPlusController.shutdown();
        // Both controllers are shut down before the fragment itself is destroyed; onPause has
        // already cancelled their queued work.
        mdnsController.shutdown();
        super.onDestroy();
    }

    /*
     * (非 Javadoc)
     *
     * @see androidx.fragment.app.ListFragment#onDetach()
     */
    @Override
    public void onDetach() {
        ((NasControlActivity) getActivity()).setServiceListener(null);
        ((NasControlActivity) getActivity()).setConnectionListener(null);
        // With hostActivity cleared, getUpnpDeviceService returns null, so resolvePresentationHost
        // yields null after detach.
        hostActivity = null;
        super.onDetach();
        // Callbacks are swapped for the stubs after super.onDetach, so anything that still runs
        // later calls no-ops.
        callbacks = EMPTY_CALLBACKS;
    }

    /*
     * (非 Javadoc)
     *
     * @see androidx.fragment.app.ListFragment#onPause()
     */
    @Override
    public void onPause() {
        // The mDNS listener is removed first, so syncMdnsItems stops receiving new lists before
        // the queued work is cleared.
        unregisterMdnsListener((NasControlActivity) getActivity());
        // The flag is set before cancelling because only the latest pendingRunnable is removed
        // below; earlier ones left in the queue return early on this flag.
        destroyed = true;
        mainHandler.removeCallbacks(pendingRunnable);
        cancelServerTimeout();
        pendingRunnable = null;
        // Pending thumbnail and status fetches are cancelled so their completions stop arriving
        // while the fragment is paused.
        dragPlusController.cancelAll();
        mdnsController.cancelAll();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onPause();
    }

    /*
     * (非 Javadoc)
     *
     * @see androidx.fragment.app.ListFragment#onResume()
     */
    @Override
    public void onResume() {
        // Only re-enables posted tasks. The mDNS listener removed in onPause is registered again
        // through the service listener's onReady or through resetDeviceList, not here.
        destroyed = false;
        super.onResume();
    }

    /*
     * (非 Javadoc)
     *
     * @see androidx.fragment.app.ListFragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // INVALID_POSITION is not stored, so after recreation onViewCreated restores nothing and
        // no row is checked.
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * androidx.fragment.app.ListFragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // The restore is done here rather than in onCreate because setActivatedPosition needs
            // the list view, which exists only from onViewCreated on.
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }

        getListView().setDrawSelectorOnTop(true);

        //
        // ロングプレス時
        //
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view,
                                           int position, long id) {
                // displayItems is the list given to the adapter, so the clicked position indexes
                // it directly; its elements are treated as NasDevice throughout this class.
                NasDevice nas = (NasDevice) displayItems
                        .get(position);

                // セッション状態が2でない場合はダイアログを表示しない
                if (nas.getSessionState() != NasDevice.STATE_DONE) {
                    // Returning false leaves the long press unconsumed, so the disconnect dialog
                    // is offered only for devices whose session state equals STATE_DONE.
                    return false;
                }

                // UDN and title travel in the arguments bundle;
                // DisconnectDialogFragment.setArguments copies them into its fields at once.
                DisconnectDialogFragment dialog = new DisconnectDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString(DisconnectDialogFragment.UDN_KEY, nas.getUdn());
                bundle.putString(DisconnectDialogFragment.FRIENDLY_NAME_KEY, nas.getTitle());
                dialog.setArguments(bundle);
                // The static dialog cannot reach this fragment, so it gets the callbacks to mark
                // the list empty after a disconnect.
                dialog.setCallbacks(callbacks);
                dialog.show(getActivity()
                        .getSupportFragmentManager(), DisconnectDialogFragment.class.getName());

                return true;
            }
        });
    }

    /*
     * (非 Javadoc)
     *
     * @see androidx.fragment.app.ListFragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // super.onAttach has already run, so getActivity returns the activity being attached.
        hostActivity = (ServiceHostActivity) getActivity();

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof NasListCallbacks)) {
            // Failing at attach time exposes a host without NasListCallbacks at once instead of at
            // the first callback.
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        callbacks = (NasListCallbacks) activity;

        final NasControlActivity nasActivity = (NasControlActivity) activity;

        // A reset from the activity rebuilds the list from the registered hosts and restarts mDNS
        // listening through resetDeviceList.
        nasActivity.setResetListener(new NasControlActivity.ResetListener() {
            public void onReset() {
                resetDeviceList();
            }
        });

        // mDNS listening starts only once the activity reports its service ready; onDetach clears
        // this listener again.
        nasActivity.setServiceListener(new NasControlActivity.ServiceConnectionListener() {
            /**
             * サービスの準備ができたときに呼び出されます。
             *
             * @param activity
             */
            public void onReady(NasControlActivity activity) {
                registerMdnsListener(activity);
            }

            public void onServiceUnbound(NasControlActivity activity) {

            }

            public void onServiceBound(NasControlActivity activity) {

            }

            public void onServiceDisconnected(NasControlActivity activity, ComponentName arg1) {
                Log.i(NasListFragment.class.getSimpleName(),
                        "onWithServiceDisconnected");
            }
        });
    }

    /*
     * (非 Javadoc)
     *
     * @see androidx.fragment.app.ListFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // リスト ビューで使用するアダプタを設定します。
        setListAdapter(new NasListAdapter(getActivity(),
                R.layout.nas_list_item, displayItems,
                new NasListAdapter.OnItemClickListener() {
                    // Adapter-level click. A device with a host goes straight to the activity
                    // through connectToHost. Otherwise a disconnect request is broadcast and
                    // ConnectTask waits for the reply with isConnecting false, which later selects
                    // connectWithHost rather than openWebUi.
                    @Override
                    public void onItemClick(final int position) {
                        // ホストがある場合
                        if (((NasDevice) displayItems.get(position)).getHost() != null) {
                            // The session ID is passed as connectToHost's udn argument and the
                            // device state as its nasVersion argument.
                            launchDevice(((NasDevice) displayItems.get(position)).getHost(),
                                    ((NasDevice) displayItems.get(position)).getUdn(),
                                    ((NasDevice) displayItems.get(position)).getTitle(),
                                    ((NasDevice) displayItems.get(position)).getSessionId(),
                                    ((NasDevice) displayItems.get(position)).getState());
                        } else {

                            // A new receiver for each click, so its resultExtras reflects only the
                            // reply to this broadcast.
                            final DisconnectResultReceiver receiver = new DisconnectResultReceiver();
                            sendDisconnectBroadcast(receiver, ((NasDevice) displayItems.get(position)).getUdn());

                            // ConnectTask is started from a task posted to mainHandler, so
                            // AsyncTask.execute is called on the handler's thread on a later loop
                            // pass, after the broadcast has been sent.
                            final ActivityTask task =
                                    new ActivityTask(getActivity()) {
                                        @Override
                                        protected void execute() {
                                            // false makes connectToDevice use connectWithHost, and
                                            // lets startup and connect errors fall back to
                                            // openHostWithoutAddress.
                                            isConnecting = false;
                                            connectionType = ((NasDevice) displayItems.get(position)).getState();
                                            NasListFragment.this.new ConnectTask(receiver,
                                                    ((NasDevice) displayItems.get(position)).getUdn(),
                                                    ((NasDevice) displayItems.get(position)).getTitle())
                                                    .execute();
                                        }
                                    };
                            mainHandler.post(task);
                        }
                    }
                }));

        // サムネイル取得用のコントローラー
        dragPlusController = new ThumbnailDownloader(
                THUMBNAIL_POOL_SIZE, WORKER_PRIORITY, MAX_RETRIES);

        dragPlusController
                .addListener(new ThumbnailDownloader.ThumbnailListener() {
                    @Override
                    public void onComplete(final ListItem item) {
                        // The completion is posted so refreshThumbnail changes displayItems and
                        // row views on the handler thread; it is skipped once destroyed is set.
                        mainHandler.post(new ActivityTask(getActivity()) {
                            @Override
                            public void execute() {
                                if (destroyed) {
                                    return;
                                }

                                refreshThumbnail(item);

                            }
                        });
                    }

                    @Override
                    public void onCancelled(ListItem item) {
                    }
                });

        // 発見したホストからコネクションのステータスを取得するためのコントローラー
        mdnsController = new NasInfoFetcher(
                3, WORKER_PRIORITY, MAX_RETRIES);
        // Each fetched status is merged on the handler thread by onConnectionComplete, which also
        // requests that device's thumbnail.
        mdnsController.addListener(new NasInfoFetcher.FetchListener() {
            @Override
            public void onComplete(final NasDevice nas) {
                mainHandler.post(new ActivityTask(getActivity()) {
                    @Override
                    public void execute() {
                        if (destroyed) {
                            return;
                        }
                        onConnectionComplete(nas);
                    }
                });
            }

            @Override
            public void onCancelled(NasDevice nas) {
            }
        });

        // 接続処理を行うフラグメントを追加
        // Added under its class name; getDiscoveryFragment looks it up by the same tag.
        if (getDiscoveryFragment() == null) {
            // The headless fragment is added only when the parent manager has none under this tag,
            // so a recreated fragment reuses the restored instance instead of adding a second one.
            ConnectionFragment playChecker = new ConnectionFragment();
            getParentFragmentManager().beginTransaction().add(playChecker, ConnectionFragment.class.getName()).commit();
        }

        // プレイアプリに登録済みのホスト一覧を取得するLoaderの初期化
        getLoaderManager().initLoader(1, null, loaderCallbacks);
    }

    //-------------------------------------------------------------------------------------------------
    // public メソッド
    //-------------------------------------------------------------------------------------------------

    /*
     * (非 Javadoc)
     *
     * @see
     * androidx.fragment.app.ListFragment#onListItemClick(android.widget.ListView,
     * android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final NasDevice nas = (NasDevice) displayItems.get(position);
        // When the activity reports the host unavailable, the empty state is switched on, and the
        // click is still handled below.
        if (callbacks != null && !callbacks.isHostAvailable(nas.getHost(), nas.getUdn())) {
            callbacks.setEmptyState(true);
        }

        // A device with a host opens WebActivity directly with isNas false. Otherwise the same
        // disconnect-then-connect path as the adapter click runs, but with isConnecting true, so a
        // successful connection opens the web UI.
        if (nas.getHost() != null) {
            openWebActivity(nas.getHost(), nas.getState(), false);
        } else {
            final DisconnectResultReceiver receiver = new DisconnectResultReceiver();
            sendDisconnectBroadcast(receiver, ((NasDevice) displayItems.get(position)).getUdn());

            final ActivityTask task =
                    new ActivityTask(getActivity()) {
                        @Override
                        protected void execute() {
                            // true makes connectToDevice use openWebUi, and makes startup and
                            // connect errors do nothing further.
                            isConnecting = true;
                            connectionType = nas.getState();
                            new ConnectTask(receiver,
                                    ((NasDevice) displayItems.get(position)).getUdn(),
                                    ((NasDevice) displayItems.get(position)).getTitle())
                                    .execute();
                        }
                    };
            mainHandler.post(task);
        }
    }

    /**
     * アクティブにするアイテムを設定します。 アクティブにすると、選択済みを示すようにテキストが強調表示されます。
     * アクティブになるアイテムは、リスト アイテムがタップされているときのアイテムと同じではありません。
     * アクティブなアイテムはリストにとって特別な意味を持ち、すでに選択されているものを示します。
     *
     * @param position リストを選択済みとしてマークするアイテムの位置
     */
    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the row that was active before; any other value checks the new
        // row, and single choice mode unchecks the previous one.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(activatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        activatedPosition = position;
    }

    /**
     * 選択モードを設定します。
     *
     * @param flag 選択するかどうか。
     */
    public void setMultiChoiceMode(boolean flag) {
        // true maps to single choice, not multiple choice; false turns checking off.
        getListView().setChoiceMode(flag ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    //-------------------------------------------------------------------------------------------------
    // Loader のコールバック
    //-------------------------------------------------------------------------------------------------

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor>
        onCreateLoader(int id, Bundle args) {
            // Queries all columns and rows of the registered-device table. The CursorLoader
            // delivers a new cursor to onLoadFinished whenever that content changes.
            return new CursorLoader(
                    getActivity(),
                    RemoteAccessContract.RemoteDevicePlusTable.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);
        }

        @Override
        public void onLoadFinished(
                Loader<Cursor> loader,
                Cursor data) {
            // A new list on each load, so syncDragdItems can diff it against the previous snapshot
            // still held in dragdItems.
            List<ListItem> newItems = new ArrayList<>();
            readDevicesFromCursor(data, newItems);

            syncDragdItems(newItems);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    //-------------------------------------------------------------------------------------------------
    // Private メソッド
    //-------------------------------------------------------------------------------------------------

    // UPnPサービスを提供するホストアクティビティ
    private ServiceHostActivity hostActivity;

    /**
     * プレイアプリに登録済みのホスト一覧をリストの表示に反映する。
     *
     * @param devices
     */
    private void syncDragdItems(List<ListItem> devices) {

        // 新しく追加されたホスト
        List<NasDevice> addItems = new ArrayList<NasDevice>();
        // すでに存在するホスト
        List<NasDevice> updatedItems = new ArrayList<NasDevice>();
        // なくなったホスト
        List<NasDevice> deleteItems = new ArrayList<NasDevice>();

        logDebug(NasListFragment.class.getSimpleName(),
                "registeredItems.size=" + devices.size());
        logDebug(NasListFragment.class.getSimpleName(),
                "dragplus_items.size=" + dragdItems.size());

        // ここで新しく追加されたホストがないか調べる
        for (ListItem item : devices) {
            // First pass: each incoming device that matches a previous snapshot entry by UDN goes
            // to updatedItems, and every other one goes to addItems.
            boolean replace = false;

            // すでに登録されているか
            for (ListItem dragPlusItem : dragdItems) {
                if (((NasDevice) item).sameUdn((NasDevice) dragPlusItem)) {
                    updatedItems.add((NasDevice) item);
                    replace = true;

                    logDebug(NasListFragment.class.getSimpleName(),
                            "onLoadFinished add check exist udn="
                                    + ((NasDevice) item).getUdn() + " name=" + item.getTitle());

                    break;
                }
            }
            if (replace) {
                continue;
            }

            logDebug(NasListFragment.class.getSimpleName(),
                    "onLoadFinished add check add udn="
                            + ((NasDevice) item).getUdn() + " name=" + item.getTitle());

            addItems.add((NasDevice) item);
        }

        // ここでなくなったホストがないか調べる
        for (ListItem dragPlusItem : dragdItems) {
            // Second pass: each previous snapshot entry with no UDN match in the incoming list
            // goes to deleteItems.
            boolean remove = true;

            // すでに登録されているか
            for (ListItem item : devices) {
                if (((NasDevice) item).sameUdn((NasDevice) dragPlusItem)) {
                    remove = false;

                    logDebug(NasListFragment.class.getSimpleName(),
                            "onLoadFinished remove check exist udn="
                                    + ((NasDevice) dragPlusItem).getUdn() + " name="
                                    + dragPlusItem.getTitle());

                    break;
                }
            }

            // 見つからなかったらremove()
            if (remove) {

                logDebug(NasListFragment.class.getSimpleName(),
                        "onLoadFinished remove check remove udn="
                                + ((NasDevice) dragPlusItem).getUdn() + " name="
                                + dragPlusItem.getTitle());

                deleteItems.add((NasDevice) dragPlusItem);
            }
        }

        // 既存ホストのセッション情報を更新する
        for (ListItem item : updatedItems) {
            // Updated hosts only refresh the session on the matching display row; a host that is
            // no longer in displayItems is not added back here.
            for (ListItem listItem : displayItems) {
                if (((NasDevice) item).sameUdn((NasDevice) listItem)) {
                    // dragPlusInfoに保存しているホストのSessionステータスは最新化
                    ((NasDevice) listItem).attachSession(((NasDevice) item).getSession(),
                            ((NasDevice) item).getUdn());

                    logDebug(NasListFragment.class.getSimpleName(),
                            "onLoadFinished update replace udn="
                                    + ((NasDevice) item).getUdn() + " name="
                                    + item.getTitle());

                    break;
                }
            }
        }

        // なくなったホストを表示リストから削除する（セッションとアドレスがある場合はセッション情報のみ消去）
        for (ListItem item : deleteItems) {
            // Example: a removed registered host whose row has a session and an mDNS address stays
            // listed with its session cleared; a row with no session or no address is removed from
            // displayItems.
            ListItem findItem = null;
            for (ListItem listItem : displayItems) {
                if (((NasDevice) item).sameUdn((NasDevice) listItem)) {
                    if (!((NasDevice) listItem).hasSession() ||
                            ((NasDevice) listItem).getAddress() == null) {
                        findItem = listItem;

                        logDebug(NasListFragment.class.getSimpleName(),
                                "onLoadFinished remove udn="
                                        + ((NasDevice) listItem).getUdn() + " name="
                                        + listItem.getTitle());

                    } else {
                        // findItemがnullの場合はremoveしない。
                        findItem = null;

                        ((NasDevice) listItem).clearSession();

                        logDebug(NasListFragment.class.getSimpleName(),
                                "onLoadFinished remove dragPlusInfo udn="
                                        + ((NasDevice) listItem).getUdn() + " name="
                                        + listItem.getTitle());
                    }
                    break;
                }
            }

            if (findItem != null) {
                displayItems.remove(findItem);
            }
        }

        // An added host may already be listed because mDNS found it first; that row gets the
        // session attached instead of a duplicate row being added.
        for (ListItem item : addItems) {
            boolean replace = false;

            // すでに登録されているか
            for (ListItem listItem : displayItems) {
                if (((NasDevice) listItem).sameUdn((NasDevice) item)) {
                    replace = true;
                    // dragPlusInfoに保存しているホストのSessionステータスは最新化
                    ((NasDevice) listItem).attachSession(((NasDevice) item).getSession(),
                            ((NasDevice) item).getUdn());

                    logDebug(NasListFragment.class.getSimpleName(),
                            "onLoadFinished update replace udn="
                                    + ((NasDevice) item).getUdn() + " name="
                                    + item.getTitle());

                    break;
                }
            }
            if (replace) {
                continue;
            }

            logDebug(NasListFragment.class.getSimpleName(),
                    "onLoadFinished add udn="
                            + ((NasDevice) item).getUdn() + " name="
                            + item.getTitle());

            displayItems.add(item);
        }

        // The snapshot is replaced only after all diffing, so the next load is compared against
        // this one.
        dragdItems.clear();
        dragdItems.addAll(devices);

        // 表示するサーバーがないとき、サーバーが見つからなかったことを通知
        if (displayItems.size() == 0) {
            // An empty list arms the 8-second not-found timer, and any listed device cancels it.
            // displayItems was changed directly above, while the empty state and redraw wait for
            // the posted task.
            scheduleServerNotFound();
        } else {
            cancelServerTimeout();
        }

        // The refresh is posted rather than run now, and it is skipped if the fragment has been
        // paused by the time it runs.
        pendingRunnable = new ActivityTask(getActivity()) {
            @Override
            protected void execute() {
                if (destroyed) {
                    return;
                }

                if (displayItems.size() != 0) {
                    callbacks.setEmptyState(false);
                } else {
                    callbacks.setEmptyState(true);
                }

                notifyListChanged();
            }
        };

        mainHandler.post(pendingRunnable);
    }

    /**
     * mDNSで見つかったホスト一覧をリストの表示に反映する。
     *
     * @param devices
     */
    private void syncMdnsItems(List<ListItem> devices) {

        // すでに存在するホスト
        List<NasDevice> addItems = new ArrayList<NasDevice>();
        // なくなったホスト
        List<NasDevice> deleteItems = new ArrayList<NasDevice>();
        // resetDeviceList clears mdnsItems under the same lock, so a reset cannot interleave with
        // this diff and snapshot swap.
        synchronized (mdnsItems) {

            logDebug(NasListFragment.class.getSimpleName(),
                    "newitems.size=" + devices.size());
            logDebug(NasListFragment.class.getSimpleName(),
                    "mdns_items.size=" + mdnsItems.size());

            // ここで新しく追加されたホストがないか調べる
            // 見つかったホストの数だけloop
            for (ListItem item : devices) {
                // A host already known by address is queued for a network update. A new address
                // starts a status fetch instead and only shows up once onConnectionComplete
                // receives the result.
                boolean replace = false;

                // すでに登録されているか
                for (ListItem mdnsItem : mdnsItems) {
                    if (((NasDevice) item).sameAddress((NasDevice) mdnsItem)) {
                        replace = true;

                        logDebug(NasListFragment.class.getSimpleName(),
                                "onUpdate add check exist host="
                                        + ((NasDevice) item).getHost() + " name="
                                        + item.getTitle());

                        break;
                    }
                }
                if (replace) {
                    addItems.add((NasDevice) item);
                    continue;
                } else {

                    logDebug(NasListFragment.class.getSimpleName(),
                            "onUpdate undGetter.start host="
                                    + ((NasDevice) item).getHost() + " name="
                                    + item.getTitle());

                    mdnsController.start((NasDevice) item);
                }
            }

            // ここでなくなったホストがないか調べる
            // 前回見つかったホストの数だけloop
            for (ListItem mdnsItem : mdnsItems) {
                // An address missing from the new list is queued for removal, and any fetch still
                // pending for it is cancelled.
                boolean remove = true;

                // すでに登録されているか
                for (ListItem item : devices) {
                    if (((NasDevice) item).sameAddress((NasDevice) mdnsItem)) {
                        remove = false;

                        logDebug(NasListFragment.class.getSimpleName(),
                                "onUpdate remove check exist host="
                                        + ((NasDevice) mdnsItem).getHost()
                                        + " name=" + mdnsItem.getTitle());

                        break;
                    }
                }

                // 見つからなかったらremove()
                if (remove) {
                    logDebug(NasListFragment.class.getSimpleName(),
                            "onUpdate remove check remove host="
                                    + ((NasDevice) mdnsItem).getHost() + " name="
                                    + mdnsItem.getTitle());

                    deleteItems.add((NasDevice) mdnsItem);

                    mdnsController.cancelTask((NasDevice) mdnsItem);
                }
            }

            // The snapshot is replaced inside the lock, so the next call diffs against exactly
            // this list.
            mdnsItems.clear();
            mdnsItems.addAll(devices);
        }

        // pendingRunnable is overwritten on each sync. onPause removes only the latest one, and earlier
        // ones still exit on the destroyed check.
        pendingRunnable = new ActivityTask(getActivity()) {
            @Override
            protected void execute() {
                if (destroyed) {
                    return;
                }

                // Runs on the handler thread: each known host copies its fresh network info onto
                // the display row found by address.
                for (ListItem item : addItems) {
                    for (ListItem dragPlusItem : displayItems) {
                        if (((NasDevice) item)
                                .sameAddress((NasDevice) dragPlusItem)) {
                            // Network情報を保存する
                            ((NasDevice) dragPlusItem)
                                    .setNetwork(((NasDevice) item)
                                            .getNetwork());

                            logDebug(NasListFragment.class.getSimpleName(),
                                    "onUpdate update check replace host="
                                            + ((NasDevice) item).getHost()
                                            + " name=" + item.getTitle());

                            break;
                        }
                    }
                }

                // A vanished host whose row has a session stays listed with its mDNS fields reset;
                // a row without a session is removed.
                for (ListItem item : deleteItems) {
                    ListItem findItem = null;
                    for (ListItem listItem : displayItems) {
                        if (((NasDevice) item).sameAddress((NasDevice) listItem)) {

                            if (((NasDevice) listItem).hasSession()) {
                                findItem = null;

                                // セッションがあるホストはリストに残し、mDNSの情報のみリセットする
                                ((NasDevice) listItem)
                                        .reset();

                                logDebug(NasListFragment.class.getSimpleName(),
                                        "onUpdate remove mDNS host="
                                                + ((NasDevice) listItem)
                                                .getHost() + " name="
                                                + listItem.getTitle());
                            } else {
                                findItem = listItem;

                                logDebug(NasListFragment.class.getSimpleName(),
                                        "onUpdate remove host="
                                                + ((NasDevice) listItem)
                                                .getHost() + " name="
                                                + listItem.getTitle());
                            }
                            break;
                        }
                    }
                    if (findItem != null) {
                        displayItems.remove(findItem);
                    }
                }

                // サーバーが見つからないとき、サーバーが見つからなかったことを通知
                if (displayItems.size() == 0) {

                    // Unlike syncDragdItems, this task sets the timer and the empty state together
                    // after applying the changes.
                    scheduleServerNotFound();

                    callbacks.setEmptyState(true);
                } else {
                    cancelServerTimeout();
                    callbacks.setEmptyState(false);
                }

                notifyListChanged();
            }
        };

        mainHandler.post(pendingRunnable);
    }

    /**
     * サムネイルの取得が完了した情報をリストの表示に反映する。
     *
     * @param dragPlusItem
     */
    private void refreshThumbnail(ListItem dragPlusItem) {
        // findIndexByUdn matches with isSameDevice, because the completed item may be a different
        // object from the display row. A device removed meanwhile gives INVALID_POSITION and the
        // icon is dropped.
        logDebug(NasListFragment.class.getSimpleName(),
                "updateThumbnail host=" + ((NasDevice) dragPlusItem).getHost()
                        + " name=" + dragPlusItem.getTitle());
        // リストにあるかを確認する
        int index = findIndexByUdn(displayItems, ((NasDevice) dragPlusItem));
        // リストにあるときの処理
        if (index >= 0) {
            logDebug(NasListFragment.class.getSimpleName(),
                    "updateThumbnail found index=" + index);

            // アイコンの更新
            displayItems.get(index).setIcon(dragPlusItem.getIcon());

            // リストの再描画
            refreshItemView(index);
        }
    }

    /**
     * 通知されたホストを表示リストに反映する。
     *
     * @param item
     */
    private void onConnectionComplete(NasDevice item) {
        // Example: a status result for a listed host updates that row's network, state and news
        // flag, and the row object, not the result, is sent for a thumbnail; an unknown host is
        // appended as received.
        boolean replace = false;
        NasDevice target = item;
        // 完了したホストをループで検索
        for (ListItem listItem : displayItems) {
            if (((NasDevice) listItem).isSameDevice(item)) {
                replace = true;

                // Network情報を保存する
                ((NasDevice) listItem).setNetwork(item.getNetwork());

                // 状態を更新
                ((NasDevice) listItem).setState(item.getState());

                ((NasDevice) listItem).setNoticeNews(item.hasNoticeNews());
                target = (NasDevice) listItem;
                logDebug(NasListFragment.class.getSimpleName(),
                        "onComplete replace host=" + ((NasDevice) listItem).getHost()
                                + " name=" + listItem.getTitle() + " udn="
                                + target.getUdn());

                break;
            }
        }

        if (!replace) {

            logDebug(NasListFragment.class.getSimpleName(),
                    "onComplete add host=" + item.getHost() + " name="
                            + item.getTitle() + " udn=" + item.getUdn());

            displayItems.add(item);
        }

        // サムネイルの取得
        dragPlusController.request(target);
        // A device is now listed, so the not-found timer stops and the empty state is cleared.
        cancelServerTimeout();
        callbacks.setEmptyState(false);
        notifyListChanged();
    }

    /**
     * リストの表示情報を更新する
     */
    protected void notifyListChanged() {
        ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
    }

    protected void onDeviceListChanged() {

    }

    /**
     * サーバーが見つからないことを通知するタイマーを発動させる。
     */
    private void scheduleServerNotFound() {
        // サーバーが見つからないとき、サーバーが見つからなかったことを通知
        if (serverTimeoutRunnable == null) {
            // Fires once, 8000 ms after being armed. The task clears its own field so that a later
            // empty list can arm a new timer.
            serverTimeoutRunnable = new ActivityTask(getActivity()) {
                @Override
                public void execute() {
                    if (destroyed) {
                        return;
                    }

                    Log.i(NasListFragment.class.getSimpleName(),
                            "server not found error");
                    callbacks.onServerNotFound();

                    serverTimeoutRunnable = null;
                }
            };
            mainHandler.postDelayed(serverTimeoutRunnable, 8000);
        }
    }

    /**
     * サーバーが見つからないことを通知するタイマーを削除する。
     */
    private void cancelServerTimeout() {
        // サーバーが見つからないことを通知するタイマーを削除する。
        if (serverTimeoutRunnable != null) {
            // Both removing the queued task and nulling the field are needed; otherwise
            // scheduleServerNotFound would see a timer that no longer exists and never arm
            // another.
            mainHandler.removeCallbacks(serverTimeoutRunnable);
            serverTimeoutRunnable = null;
        }
    }

    /**
     * Rebuilds the display from the registered hosts only. Emptying the mDNS snapshot makes each
     * rediscovered host count as new and get a fresh status fetch; then the service is released
     * and the listener registered again, which also arms the not-found timer.
     */
    private void resetDeviceList() {
        synchronized (mdnsItems) {
            mdnsItems.clear();
        }
        displayItems.clear();
        displayItems.addAll(dragdItems);
        notifyListChanged();

        if (((NasControlActivity) getActivity()).getMdnsService() != null) {
            ((NasControlActivity) getActivity()).getMdnsService().release();
        }

        registerMdnsListener((NasControlActivity) getActivity());
    }

    /**
     * Does nothing while the activity has no mDNS service; onReady calls it again once the service
     * is ready.
     */
    private void registerMdnsListener(NasControlActivity activity) {
        if (activity.getMdnsService() != null) {
            activity.getMdnsService().setListener(
                    new MDNSService.ServiceListener() {
                        @Override
                        public void onServicesChanged(List<ListItem> newItems) {
                            syncMdnsItems(newItems);
                        }
                    });

            // サーバーが見つからないとき、サーバーが見つからなかったことを通知
            scheduleServerNotFound();
        }
    }

    private void unregisterMdnsListener(NasControlActivity activity) {
        if (activity.getMdnsService() != null) {
            activity.getMdnsService().setListener(null);
        }
    }

    private String extractHostAddress(String urlString) {
        if (urlString == null || urlString.isEmpty()) {
            return null;
        }

        try {
            return new URL(urlString).getAuthority();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Linear scan with isSameDevice; returns the index of the first match, or INVALID_POSITION
     * (-1) when none matches.
     */
    private int findIndexByUdn(List<ListItem> items, NasDevice target) {
        int index = 0;
        while (index < items.size() && !((NasDevice) items.get(index)).isSameDevice(target)) {
            index++;
        }

        if (index >= items.size()) {
            logDebug(NasListFragment.class.getSimpleName(),
                    "findIndexByUdnOrHostAddress not found");
            return AdapterView.INVALID_POSITION;
        }

        return index;
    }

    /**
     * Uses the same file name as Android's default shared preferences (package name plus
     * _preferences), so the never-show flag lives beside other default settings;
     * MODE_MULTI_PROCESS reloads it across processes.
     */
    private SharedPreferences getAppPreferences() {
        String prefName = getActivity().getPackageName() + "_preferences";
        return getActivity().getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Defaults to false, so the confirmation is shown until the flag is saved as true.
     */
    private boolean shouldSkipConnectDialog() {
        SharedPreferences pref = getAppPreferences();
        if (pref == null) {
            return false;
        }

        return pref.getBoolean(PREF_SHOW_NEVER, false);
    }

    private UpnpDeviceService.IUpnpDeviceServiceImpl getUpnpDeviceService() {
        if (hostActivity == null) {
            return null;
        }
        return hostActivity.getUpnpService();
    }

    /**
     * Chain: registered server UDN, then the related NAS UDN from the provider, then UPnP device
     * info from the host activity's service, then its presentationURL property, then the
     * authority. A missing link at any step returns null.
     */
    private String resolvePresentationHost(DeviceSummary server) {
        String relatedNasUdn = DeviceProviderQueries.findNasUdn(getActivity().getContentResolver(),
                server.getUdn());
        if (relatedNasUdn == null) {
            return null;
        }

        UpnpDeviceService.IUpnpDeviceServiceImpl upnpService = getUpnpDeviceService();
        if (upnpService == null) {
            return null;
        }

        DmpDevice device = upnpService.getUpnpDeviceInfo(relatedNasUdn);
        if (device == null) {
            return null;
        }

        String presentationHost = device.getProperty("presentationURL");
        return extractHostAddress(presentationHost);
    }

    /**
     * ListView keeps views only for visible rows, so the adapter position is shifted by the first
     * visible position; rows off screen give null from getChildAt.
     */
    private View getItemViewAt(int position) {
        return getListView().getChildAt(position - getListView().getFirstVisiblePosition());
    }

    /**
     * Rebinds one visible row in place instead of notifying the whole adapter; rows off screen are
     * skipped and show the new icon when next bound.
     */
    protected void refreshItemView(int position) {
        ItemAdapter adapter = (ItemAdapter) getListView().getAdapter();
        View itemView = getItemViewAt(position);

        if (itemView != null && position < adapter.getCount()) {
            adapter.bindView(position, itemView, getListView());
        }
    }

    /**
     * Shown by ConnectTask.onPreExecute while waiting for the disconnect reply. It has no cancel
     * button and closes only through dismissConnectDialog.
     */
    private void showDragdProgress() {
        connectDialog = new ProgressDialogFragment();

        connectDialog.message = getString(R.string.dragd_progress_message);
        connectDialog.showCancelButton = false;
        connectDialog.useDefaultCancelText = false;

        connectDialog.showDialog(getParentFragmentManager());
    }

    private void dismissConnectDialog() {
        if (connectDialog != null) {
            connectDialog.dismiss();
            connectDialog = null;
        }
    }

    /**
     * Fallback after startup and connect errors outside web-UI mode: hands the device to the
     * activity with a null host and a null udn argument.
     */
    private boolean openHostWithoutAddress(DeviceSummary connection) {
        launchDevice(
                null,
                connection.getUdn(),
                connection.getFriendlyName(),
                null,
                connectionType);
        return true;
    }

    private void showConnectConfirmDialog(String devicePlusUdn, String devicename) {

        // With the flag saved, the dialog is skipped and connecting starts at once.
        if (shouldSkipConnectDialog()) {

            connectToDevice(devicePlusUdn);

        } else {
            //
            // inflate confirm
            //
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View confirmView = inflater.inflate(R.layout.confirm_dialog, null);
            // The checkbox only updates neverShowAgain; the value is saved when either button is
            // pressed, so closing the dialog with back leaves the preference unchanged.
            CheckBox cb = confirmView.findViewById(R.id.never_show_checkbox);
            cb
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            neverShowAgain = isChecked;
                        }
                    });
            // OKを選択した場合の処理
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The preference is saved before connecting, so later taps skip the dialog
                    // even if this connection fails.
                    saveNeverShowPreference();
                    connectToDevice(devicePlusUdn);

                    dialog.dismiss();
                }
            };
            // キャンセルした場合の処理
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    saveNeverShowPreference();
                    dialog.dismiss();
                }
            };
            // create confirm dialog
            AlertDialog confirmDialog = new AlertDialog.Builder(
                    getActivity()).setTitle(
                    devicename)
                    .setView(confirmView)
                    .setPositiveButton(android.R.string.ok, okListener)
                    .setNegativeButton(android.R.string.cancel,
                            cancelListener).create();
            confirmDialog.show();
        }
    }

    /**
     * Reads the device row by UDN and returns quietly when there is none. If the device is
     * connected and the direct path succeeds, the method ends. Otherwise it installs a
     * ConnectionListener and asks ConnectionFragment to connect, and that listener retries the
     * same direct path on success.
     */
    private void connectToDevice(String udn) {
        Cursor c = null;
        try {
            c = DeviceProviderQueries.queryDeviceDetails(getActivity().getContentResolver(),
                    udn);

            if (c == null || !c.moveToFirst()) {
                return;
            }

            ServerDeviceInfo connection = DeviceProviderQueries.readDeviceInfo(c);

            // In web-UI mode the direct path is openWebUi, which fails when no presentation host
            // resolves. Otherwise it is connectWithHost, which always returns true, so a connected
            // device in that mode never reaches ConnectionFragment.
            boolean deviceConnected = DeviceProviderQueries.isConnected(getActivity()
                            .getContentResolver(),
                    udn);

            // 接続済みでホストに接続できた場合はここで終了
            if (!deviceConnected
                    || !(isConnecting ? openWebUi(connection) : connectWithHost(connection))) {
                ((BaseNasActivity) getActivity())
                        .setConnectionListener(new BaseNasActivity.ConnectionListener() {
                            @Override
                            public void onConnectFailed(DeviceSummary connection) {

                                String format = getActivity().getString(R.string.connect_startup_error);
                                Toast.makeText(getActivity(), String.format(
                                        format,
                                        connection.getFriendlyName()), Toast.LENGTH_LONG)
                                        .show();
                            }

                            @Override
                            public void onConnected(final DeviceSummary connection) {
                                String format = getActivity().getString(R.string.connect_success);
                                Toast.makeText(getActivity(), String.format(
                                        format,
                                        connection.getFriendlyName()), Toast.LENGTH_LONG)
                                        .show();

                                // The direct path is retried on the handler thread and dropped if
                                // the fragment was paused in the meantime.
                                ActivityTask task =
                                        new ActivityTask(getActivity()) {

                                            @Override
                                            protected void execute() {
                                                if (destroyed) {
                                                    return;
                                                }

                                                if (isConnecting) {
                                                    if (!openWebUi(connection)) {
                                                        Log.e(NasListFragment.class.getSimpleName(),
                                                                "onConnectionComplete. but no host.");
                                                    }
                                                } else {
                                                    if (!connectWithHost(connection)) {
                                                        Log.e(NasListFragment.class.getSimpleName(),
                                                                "onConnectionComplete. but no host.");
                                                    }
                                                }
                                            }
                                        };
                                mainHandler.post(task);
                            }

                            @Override
                            public void onStartupError(int error,
                                                        int result,
                                                        final DeviceSummary connection) {
                                // There may be no dialog for a given status; then nothing is shown
                                // and no fallback runs.
                                AlertDialogFragment d = RegistrationNotifications
                                        .createNotificationForStatus(
                                                getActivity(),
                                                error,
                                                result);

                                if (d == null) {
                                    return;
                                }

                                // Runs when the dialog finishes; only outside web-UI mode does it
                                // fall back to launching the device without a host.
                                d.finishAction =
                                        new Runnable() {
                                            @Override
                                            public void run() {

                                                if (isConnecting) {
                                                    // 何もしない
                                                } else {
                                                    openHostWithoutAddress(connection);
                                                }
                                            }
                                        };
                                d.showDialog(getParentFragmentManager());
                            }

                            @Override
                            public void onConnectError(int error,
                                                       int result,
                                                       final DeviceSummary connection) {

                                // Error reporting is handed to the ConnectionFragment added in
                                // onCreate, with the same fallback as the startup error.
                                ConnectionFragment fragment = getDiscoveryFragment();
                                fragment.reportConnectError(
                                        connection,
                                        error,
                                        result,
                                        new ConnectionFragment.ActionCallback() {
                                            public void onAction() {
                                                if (isConnecting) {
                                                    // 何もしない
                                                } else {
                                                    openHostWithoutAddress(connection);
                                                }
                                            }
                                        });
                            }
                        });

                // The listener was installed above before connect is called, so results from this
                // connection reach it.
                ConnectionFragment fragment =
                        getDiscoveryFragment();
                fragment.connect(connection);
            } else {
                if (!c.isClosed()) {
                    c.close();
                }
            }

        } finally {

            // Closes the cursor on every exit, including the early return when no row was found.
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }

    }

    /**
     * Always returns true, even when resolvePresentationHost yields null; the activity then
     * receives a null host.
     */
    private boolean connectWithHost(DeviceSummary server) {

        launchDevice(resolvePresentationHost(server),
                server.getUdn(),
                server.getFriendlyName(),
                null,
                connectionType);

        return true;
    }

    /**
     * Returns false without opening anything when no host resolves, which lets connectToDevice
     * fall through to ConnectionFragment.
     */
    private boolean openWebUi(DeviceSummary server) {
        String presentationHost = resolvePresentationHost(server);
        if (presentationHost == null) {
            return false;
        }

        openWebActivity(presentationHost, connectionType, true);

        return true;
    }

    private void launchDevice(String host, String nasSettingUdn, String nasSettingTitle, String udn, int nasVersion) {
        callbacks.connectToHost(host, nasSettingUdn, nasSettingTitle, udn, nasVersion);
    }

    /**
     * setting_url carries a host or authority without a scheme, alongside the NAS version and
     * whether the target is the NAS itself.
     */
    private void openWebActivity(String host, int nasVersion, boolean isNas) {
        Intent launchIntent = new Intent(getActivity(), WebActivity.class);
        launchIntent.putExtra("setting_url", host);
        launchIntent.putExtra(EXTRA_NAS_VERSION, nasVersion);
        launchIntent.putExtra(EXTRA_CONNECT_TO_NAS, isNas);
        startActivity(launchIntent);
    }

    /**
     * Adds one NasDevice per row. A null or empty cursor adds nothing and returns false. Session
     * state comes from the connection_status column, and session level is computed against the
     * current time.
     */
    private boolean readDevicesFromCursor(Cursor cursor, List<ListItem> target) {
        if (cursor == null) {
            return false;
        }

        if (!cursor.moveToFirst()) {
            return false;
        }

        do {
            ServerDeviceInfo connection = DeviceProviderQueries.readDeviceInfo(cursor);
            NasDevice item = new NasDevice(
                    connection.getFriendlyName(),
                    connection.getUdn(),
                    connection.getNasSettingUdn());
            int sessionState = cursor.getInt(cursor.getColumnIndex("connection_status"));
            item.setSessionState(sessionState);
            item.setSessionLevel(DeviceDatabaseQuery.getRegistrationStatus(cursor, new Date()));
            target.add(item);
        } while (cursor.moveToNext());

        return true;
    }

    /**
     * Ordered broadcast with receiver as the final result receiver, so its onReceive runs after
     * all other receivers and sees the result extras they set; no permission is required, and the
     * initial code is 0 with no data or extras.
     */
    private void sendDisconnectBroadcast(DisconnectResultReceiver receiver, String udn) {
        Intent intent = new Intent("com.belrobex.dixim.android.play.se.ACTION.disconnectDragdPlus");
        intent.putExtra("dragdUdn", udn);
        getActivity().sendOrderedBroadcast(
                intent,
                null,
                receiver,
                null,
                0,
                null,
                null);
    }

    /**
     * 接続処理を行うフラグメントを返す。
     */
    public ConnectionFragment getDiscoveryFragment() {
        // Fragment transactions commit asynchronously, so this can return null until the
        // transaction queued in onCreate has run.
        return (ConnectionFragment) getParentFragmentManager().findFragmentByTag(ConnectionFragment.class.getName());
    }

    /**
     * The checkbox value is stored even when false, so pressing either button with the box
     * unticked turns the saved flag off again; commit writes synchronously.
     */
    private void saveNeverShowPreference() {
        SharedPreferences pref = getAppPreferences();
        if (pref == null) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(NasListFragment.PREF_SHOW_NEVER, neverShowAgain);
        editor.commit();
    }

    /**
     * DEBUG_LOG is a compile-time false, so nothing is logged, though callers still build the
     * message strings.
     */
    private void logDebug(String tag, String message) {
        if (DEBUG_LOG) {
            Log.d(tag, message);
        }
    }

    //-------------------------------------------------------------------------------------------------
    // 内部クラス
    //-------------------------------------------------------------------------------------------------

    /**
     * プレイアプリからの切断結果を待ってから接続確認を行うタスク。
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        private DisconnectResultReceiver receiver;
        private String dragdUdn;
        private String devicename;

        public ConnectTask(DisconnectResultReceiver receiver, String dragdUdn, String devicename) {
            this.receiver = receiver;
            this.dragdUdn = dragdUdn;
            this.devicename = devicename;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog stays up for the whole wait and is closed in onPostExecute or
            // onCancelled.
            showDragdProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Without that package installed, no disconnect reply can arrive, so the wait is
            // skipped and false is returned.
            if (!PackageUtils
                    .isPackageInstalled(
                            getActivity(),
                            "com.belrobex.dixim.android.play.se")) {
                return false;
            }

            // Polls about every 300 ms for up to 4000 ms, so roughly 13 to 14 checks, and returns
            // true as soon as the receiver holds extras. A reply without extras leaves the field
            // null, so the wait runs the full 4 seconds.
            long startTime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - startTime) < 4000) {
                // 切断結果の受信を待つ
                try {
                    if (isCancelled()) {
                        break;
                    }
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; polling continues until the timeout, a result
                    // or cancellation.
                    e.printStackTrace();
                }

                if (receiver.resultExtras != null) {
                    return true;
                }
            }

            return false;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null activity means the fragment detached during the wait, so no dialog is
            // touched.
            if (getActivity() == null) {
                return;
            }
            dismissConnectDialog();

            // Extras are read only when result is true, which guarantees they are non-null. The
            // disconnected flag affects only logging; the confirm dialog is shown either way.
            BaseBundle extras = receiver.resultExtras;
            if (result
                    && extras.getBoolean("isDisconnectedDragd", false)) {
                logDebug(NasListFragment.class.getSimpleName(), "isDisconnected");
            }

            showConnectConfirmDialog(dragdUdn, devicename);

        }

        @Override
        protected void onCancelled() {
            dismissConnectDialog();
        }

    }

    /**
     * Written by onReceive on the main thread and polled by ConnectTask on a background thread, so
     * the field is volatile.
     */
    private class DisconnectResultReceiver extends BroadcastReceiver {
        public volatile Bundle resultExtras = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // false means no empty Bundle is created, so a reply without extras leaves
            // resultExtras null.
            resultExtras = getResultExtras(false);
        }
    }

    /**
     * 切断確認ダイアログ。
     */
    public static class DisconnectDialogFragment extends com.belrobex.dixim.android.nascontrol.util.AlertDialogFragment {

        public static final String UDN_KEY = "udnKey";
        public static final String FRIENDLY_NAME_KEY = "friendlyNameKey";

        private String udn;
        private String friendlyName;
        private NasListCallbacks callbacks;

        /*
         * (非 Javadoc)
         *
         * @see androidx.fragment.app.Fragment#setArguments(android.os.Bundle)
         */
        public void setArguments(Bundle savedInstanceState) {
            super.setArguments(savedInstanceState);
            // The bundle given to setArguments must carry UDN_KEY and FRIENDLY_NAME_KEY; a missing key
            // leaves the field null.
            udn = savedInstanceState.getString(UDN_KEY);
            friendlyName = savedInstanceState.getString(FRIENDLY_NAME_KEY);
        }

        public void setCallbacks(NasListCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        /*
         * (非 Javadoc)
         *
         * @see
         * androidx.fragment.app.DialogFragment#onCreateDialog(android.os
         * .Bundle)
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The base dialog's fields are filled before super.onCreateDialog builds the dialog
            // from them, so this order is required.
            this.negativeText = getString(R.string.disconnect_negative);
            this.positiveText = getString(R.string.disconnect_positive);
            this.title = getString(R.string.disconnect_title);
            this.iconResId = R.drawable.disconnect_icon;
            // friendlyName is formatted into the message; it is set only through setArguments.
            this.message = getString(R.string.disconnect_message,
                    friendlyName);
            // The positive button disconnects through the activity's remote access service. A null
            // service skips the disconnect, but the list is still marked empty.
            this.positiveRunnable = new ActivityTask(getActivity()) {

                @Override
                protected void execute() {

                    IRemoteAccessService service = (
                            (
                                    NasControlActivity) getActivity())
                            .getRemoteAccessService();

                    try {
                        if (service != null) {
                            service.disconnect(udn);
                        }
                        if (callbacks != null) {
                            callbacks.setEmptyState(true);
                        }

                    } catch (RemoteException e) {
                        // When disconnect throws, setEmptyState is not reached and the exception
                        // is only printed.
                        e.printStackTrace();
                    }
                }
            };

            return super.onCreateDialog(savedInstanceState);
        }
    }

}
