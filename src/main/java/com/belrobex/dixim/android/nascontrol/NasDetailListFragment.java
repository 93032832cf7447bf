/*
 * Shows one NAS device as a list: a remote-access switch, browse and upload buttons, and rows of
 * device information. onCreate reads the arguments and builds the rows; on first creation it also
 * fetches info.php from the host over HTTP. The response body is kept in nasInfo and, back on the
 * UI thread, parsed into row values, DMS/VDMS UDNs and button enabled states. Turning the switch
 * on starts registration, either through a local registration activity on first use or through a
 * RemoteAccessDialogFragment found by tag. Turning it off asks for confirmation, then unregisters
 * locally or remotely, and each outcome re-reads the switch state from the device provider. The
 * detached flag, set in onPause, makes late network callbacks return early.
 */
package com.belrobex.dixim.android.nascontrol;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.belrobex.dixim.android.definitions.Permissions;
import com.belrobex.dixim.android.nascontrol.PermissionHelper.PermissionCallback;
import com.belrobex.dixim.android.nascontrol.SettingsAdapter.RowType;
import com.belrobex.dixim.android.nascontrol.SettingsAdapter.SettingsSection;
import com.belrobex.dixim.android.nascontrol.SwitchItem.SwitchCheckListener;
import com.belrobex.dixim.android.nascontrol.dtcpplus.DiragPlusOperation;
import com.belrobex.dixim.android.nascontrol.dtcpplus.LocalRegistrationActivity;
import com.belrobex.dixim.android.nascontrol.dtcpplus.RegistrationFragment;
import com.belrobex.dixim.android.nascontrol.dtcpplus.RegistrationNotifications;
import com.belrobex.dixim.android.nascontrol.dtcpplus.RegistrationTask;
import com.belrobex.dixim.android.nascontrol.util.ActivityTask;
import com.belrobex.dixim.android.nascontrol.util.HttpGetTask;
import com.belrobex.dixim.android.remoteaccess.DeviceStatus;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;
import com.belrobex.dixim.android.util.AlertDialogFragment;
import com.belrobex.dixim.android.util.DeviceProviderQueries;
import com.belrobex.dixim.android.util.DeviceSummary;
import com.belrobex.dixim.android.util.ProgressDialogFragment;
import com.belrobex.dixim.android.util.WindowInsetsHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SwitchCheckListener so the remote-access SwitchItem reports user toggles to
 * onCheckChanged.
 */
public class NasDetailListFragment extends ListFragment implements SwitchCheckListener {

	// アイテム種別識別定数
	public static final String ITEM_ID = "item_id";
	/**
	 * Device display name from the ITEM_NAME argument, used as the dialog title and passed to
	 * registration.
	 */
	private String itemName;
	public static final String DEVICE_UDN = "device_udn";
	public static final String ITEM_NAME = "item_name";
	public static final String ITEM_ICON = "item_icon";
	/**
	 * The ITEM_TAG values are row paths, matched case-insensitively by findItem.
	 */
	public static final String ITEM_TAG_REMOTEACCESS = "item_tag_remoteaccess";		// リモートアクセス・ＮＡＳ機器登録解除
	public static final String ITEM_TAG_VDMS = "item_tag_vdms";						// ＮＡＳ（Virtual DMS）ブラウズ
	public static final String ITEM_TAG_DMS = "item_tag_dms";						// ＤＭＳブラウズ
	public static final String ITEM_TAG_UPLOAD = "item_tag_upload";					// ＮＡＳ（Virtual DMS）アップロード

	/**
	 * 定数定義
	 */
	private static final boolean DEBUG = false;
	/**
	 * A missing key counts as a first start (the default in isFirstTimeStart is true);
	 * markFirstTimeDone writes false.
	 */
	private static final String PREF_FIRST_TIME_START_CONNECTION = "firstTimeStartConnection";
	/**
	 * A single thread, so unregister tasks run one at a time in submission order.
	 */
	static final Executor BACKGROUND_EXECUTOR = Executors.newSingleThreadExecutor();


	/**
	 * 設定リスト
	 */
	private final List<ListItem> items = new ArrayList<>();
	private String deviceUdn;
	private String itemIcon;
	private String dmsUdn;
	private String vdmsUdn;
	/**
	 * Null means no IP host is known; set from the ITEM_ID argument or by onConnected, and it
	 * gates every list click.
	 */
	private String nasHost = null;
	/**
	 * Raw JSON body of info.php; null until a fetch succeeds, and startConnectionCheck only
	 * fetches while it is null.
	 */
	private String nasInfo = null;

	// UIスレッド用ハンドラー
	private Handler handler = new Handler();

	// 非同期取得で遅延Runnableを参照して途中キャンセルできるように
	private ActivityTask pendingCheck = null;

	// リソースがない状態の防止
	private boolean detached = false;

	// プログレスダイアログ
	private ProgressDialogFragment progressDialog = null;

	// NASバージョン
	private int nasVersion = 0;


	/**
	 * Dereferences getActivity(), so the fragment must be attached when this is called.
	 */
	private SharedPreferences getPreferences() {
		return getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
	}

	private String buildInfoUrl(String host) {
		return "http://" + host + "/info.php";
	}

    /**
     * Linear scan that returns the first row whose path equals tag ignoring case. It returns null
     * for a null tag or when nothing matches. Every item is cast to PlaceholderItem.
     */
    private PlaceholderItem findItem(String tag) {
        if (tag == null) return null;
        for (ListItem item : items) {
            PlaceholderItem secItem = (PlaceholderItem) item;
            if (tag.equalsIgnoreCase(secItem.getPath())) {
                return secItem;
            }
        }
        return null;
    }

	/**
	 * Reads info[serviceName].UDN. For example, {"DMSInfo":{"UDN":"uuid:a"}} with "DMSInfo" gives
	 * "uuid:a". A missing service key or missing UDN makes getJSONObject or getString throw
	 * JSONException, which yields null.
	 */
	private String extractUdn(String serviceName, String info) {
		String udn = null;

		if (serviceName == null || info == null)
			return null;

		try {
			JSONObject rootObj = new JSONObject(info);
			if (rootObj != null) {
				JSONObject serviceObj = rootObj.getJSONObject(serviceName);
				if (serviceObj != null) {
					udn = serviceObj.getString("UDN");
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}

		return udn;
	}

	/**
	 * Parses a byte count and scales it to one decimal with a unit; text that is not a number
	 * gives "-". Values under 1024, negatives included, fall through the loop and print as-is with
	 * "B".
	 */
	private String formatSize(String capacity) {
		String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"} ;
		int i = 0;
		Long capacityLong;

		try {
			capacityLong = Long.valueOf(capacity);
		} catch (NumberFormatException e) {
			return "-";
		}

		// 1024未満はそのままバイト表記
		for (i = 0; i < units.length && !(capacityLong < 1024.0); i++) {
			// Picks the first unit i whose limit 1024^(i+1) exceeds the value. A long never
			// reaches 1024^7, so the loop returns by EB at the latest.
			if ((capacityLong < (long) Math.pow(1024, i + 1)) || (i == units.length - 1)) {
				// Divides by 1024^(i-1) in long arithmetic, which truncates, then by 1024.0.
				// Example: 1536 at i=1 gives 1536/1/1024.0 = "1.5KB". Another: 5000000000 at i=3
				// gives 4768/1024.0 = "4.7GB". String.format uses the default locale's decimal
				// mark.
				return String.format("%.1f", capacityLong / (long) Math.pow(1024, i - 1) / 1024.0) + units[i];
			}
		}

		return capacity + units[0];
	}

	/**
	 * Appends the rows in display order; list positions equal indices into items, which the click
	 * listeners rely on. It only appends, so it must run once per instance. onCreate clears
	 * nasInfo before calling it, so updateItemVisibility leaves DMS, VDMS and upload disabled
	 * until refreshDeviceInfo runs.
	 */
	private void buildItemList() {

        items.add(new PlaceholderItem(RowType.TITLE, SettingsSection.HEADER, getActivity().getString(R.string.nas_detail_section_remote_access), null));
        items.add(new SwitchItem(RowType.SWITCH, SettingsSection.REMOTEACCESS, getActivity().getString(R.string.nas_detail_remote_access), null, ITEM_TAG_REMOTEACCESS));
        items.add(new PlaceholderItem(RowType.TITLE, SettingsSection.HEADER, getActivity().getString(R.string.nas_detail_section_browse), null));
		// DMSブラウズボタン
        items.add(new PlaceholderItem(RowType.BUTTON, SettingsSection.BROWSE_DMS, getActivity().getString(R.string.nas_detail_browse_dms), BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_browse_dms), ITEM_TAG_DMS));
		// バーチャルDMSブラウズボタン
        items.add(new PlaceholderItem(RowType.BUTTON, SettingsSection.BROWSE_VDMS, getActivity().getString(R.string.nas_detail_browse_vdms), BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_browse_vdms),ITEM_TAG_VDMS));
		// アップロードセクション
        items.add(new PlaceholderItem(RowType.TITLE, SettingsSection.HEADER, getActivity().getString(R.string.nas_detail_section_upload), null));
		// アップロードボタン
        items.add(new PlaceholderItem(RowType.BUTTON, SettingsSection.UPLOAD, getActivity().getString(R.string.nas_detail_upload), BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_upload),ITEM_TAG_UPLOAD));

		// 情報セクション
		items.add(new PlaceholderItem(RowType.TITLE, SettingsSection.HEADER, getActivity().getString(R.string.nas_detail_section_info), null));


		// Drag+連動ボタンチェック設定
        SwitchItem sw = (SwitchItem) findItem(ITEM_TAG_REMOTEACCESS);
        // findItem returns the switch row added above, so that row must come before this lookup.
        sw.setCheckListener(this);
		// Without a UDN there is nothing to register, so the switch stays disabled and unchecked.
		if (deviceUdn == null || deviceUdn.isEmpty()) {
			sw.setEnabled(false);
		} else {
            // The switch is locked while the provider reports the device as connected. Its checked
            // state reflects whether the provider holds the UDN.
            sw.setEnabled(!hasDeviceConnection(this.deviceUdn));
			sw.setChecked(isRemoteAccessEnabled(deviceUdn));
		}

		// ＤＭＳ/バーチャルＤＭＳ接続状態確認(無効化確認）
		updateItemVisibility();

		// ＮＡＳ情報
		String[]nasInfos = getActivity().getResources().getStringArray(R.array.nas_info_items);
		// The string array holds pairs: the even entry is the row path (key) and the odd entry is
		// the label. Each pair becomes a DETAIL row showing "-". An odd trailing entry is ignored
		// by the integer division.
		for (int i = 0; i < nasInfos.length / 2; i++) {
            items.add(new PlaceholderItem(RowType.LIST, SettingsSection.DETAIL, nasInfos[i * 2 + 1], "-", nasInfos[i * 2]));
		}

		// ＮＡＳホスト設定
		PlaceholderItem hostname = findItem("hostName");
		if (hostname != null) {
			// For detail rows, the iconUrl field holds the displayed value text; the long-click
			// handler copies it as the serial.
			hostname.setIconUrl(getArguments().getString(ITEM_NAME));
		}

		// IPアドレス設定
        PlaceholderItem ipadress = findItem("IPAddress");
		if (ipadress != null) {
			ipadress.setIconUrl(nasHost != null ? nasHost : "-");
		}
	}

	protected void refreshList() {
        // The adapter wraps this same items list, so changes to rows show only after this notify.
        BaseAdapter adapter = (BaseAdapter)getListView().getAdapter();
        adapter.notifyDataSetChanged();
    }

	private boolean hasDeviceConnection(String udn) {
		// Null or empty UDNs answer false without querying the provider.
		if (udn == null || udn.isEmpty()) {
			return false;
		}
		return DeviceProviderQueries.isConnected(getActivity().getContentResolver(), udn);
	}

	/**
	 * The switch is always resynced through this provider query rather than from its own state, so
	 * a failed registration or unregistration unticks or reticks it.
	 */
	private boolean isRemoteAccessEnabled(String udn) {
		return DeviceProviderQueries.hasUdn(getActivity().getContentResolver(), udn);
	}

	@Override
	public void onCheckChanged(SwitchItem item, boolean checkedEnabled) {
		String itemName = this.itemName;

		if (!checkedEnabled) {

			showDeleteConfirm(item, itemName);

		} else {

			// 接続設定開始処理
			if (isFirstTimeStart()) {
				startLocalRegistration(deviceUdn, itemName, itemIcon);
			} else {
				showDtcpDialog(deviceUdn, itemName, true);
			}
		}
	}

	/**
	 * リスト操作の設定
	 */
	@Override
	public void onViewCreated(View fragment, Bundle savedInstanceState) {
		super.onViewCreated(fragment, savedInstanceState);

        WindowInsetsHelper.applySystemBars(getActivity());

        // リスト長押しで機器情報をコピー
        getListView().setDrawSelectorOnTop(true);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
				// With no host the list is inert: no copy and no clicks.
				if (nasHost == null) {
					return false;
				}
                // Position maps directly to items because the adapter wraps that list.
                PlaceholderItem section = (PlaceholderItem) items.get(position);
				if (section.getPath() != null && section.getPath().equalsIgnoreCase("productSerial")) {

					String sn = section.getIconUrl();
					// "-" is the placeholder shown until info is parsed, so there is nothing to
					// copy.
					if (sn.equals("-")) {
						return false;
					}

					String[] mime = {ClipDescription.MIMETYPE_TEXT_PLAIN};
					ClipData.Item item = new ClipData.Item(sn);
					ClipDescription description = new ClipDescription("text_data", mime);

					ClipData cip = new ClipData(description, item);

					ClipboardManager cbm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					cbm.setPrimaryClip(cip);

					// コピー完了を通知（トーストで確認を発する）
					Toast.makeText(getActivity(), R.string.serial_copied, Toast.LENGTH_LONG).show();

					return true;
				}
				return false;
			}
        });

        // リスト押下
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> anAdapter, View aView, int aPosition, long aRowID) {
				if (nasHost == null) {
					return;
				}
                PlaceholderItem section = (PlaceholderItem) items.get(aPosition);

				// Rows disabled by updateItemVisibility ignore taps.
				if (!section.isEnabled()) {
					return;
				}

				int playAppLevel = PlayAppHelper.getPlayAppLevel(getActivity());

				if (section.getItemKind() == SettingsSection.BROWSE_DMS) {
					// Level 2 or higher always launches. Level 1 launches only when the device is
					// not connected. Level 0, or level 1 with a connected device, shows the
					// download dialog instead.
					if (playAppLevel >= 1 && (playAppLevel > 1 || !hasDeviceConnection(deviceUdn))) {

						launchDmsBrowser(dmsUdn);

					} else {
						PlayAppHelper.showDownloadDialog(getActivity());
					}
				}
				else if (section.getItemKind() == SettingsSection.BROWSE_VDMS) {

					// Same NAS version rule as updateItemVisibility: VDMS browsing needs version 2
					// or higher.
					if (nasVersion <= 1) {
					    return;
                    }

				    if (playAppLevel >= 2) {

						((BaseNasActivity)getActivity()).setUploadPending(true);
						launchDmsBrowser(vdmsUdn);

					} else {
						PlayAppHelper.showDownloadDialog(getActivity());
					}
				}
				else if (section.getItemKind() == SettingsSection.UPLOAD) {

					// メディアパーミッションを取得出来たらアップロード
					((PermissionActivity)getActivity()).requestPermissions(Permissions.getMediaPermissions(), new PermissionCallback() {

						@Override
						public void onGranted() {
							// Checked again because the permission result arrives asynchronously.
							if (nasVersion <= 1) {
								return;
							}

							Intent intent = new Intent(getActivity(), com.belrobex.dixim.android.nascontrol.UploadListActivity.class);

							intent.putExtra("upload_url", "http://" + nasHost + "/file_upload");
							startActivity(intent);
						}

						@Override
						public void onDenied() {

						}
					});
				}
			}

			});

  		// 初回生成時はＤｒａｇ＋登録用フラグメントを配置する
  		if (savedInstanceState == null) {

  			// ＤｒａｇＰｌｕｓ関連のダイアログフラグメントが既に配置されているかを検索する
  			// （無ければ新規に追加する）
  			RemoteAccessDialogFragment df = (RemoteAccessDialogFragment)getParentFragmentManager().findFragmentByTag(RegistrationFragment.class.getName());
  			// Looked up first so a second fragment is never added under the same tag.
  			if (df == null) {
  				df = new RemoteAccessDialogFragment();
  				getParentFragmentManager().beginTransaction()
  				.add(df, RegistrationFragment.class.getName())
  				.commit();
  			}

  			// Links the registration fragment to this one. onDetach clears the link.
  			df.setTargetFragment(NasDetailListFragment.this, 0);
  		}
    }

	/**
	 * Static so the fragment manager can recreate it. Each callback reaches the list fragment
	 * through getTargetFragment, so it assumes the link set in onViewCreated is still present.
	 */
	public static class RemoteAccessDialogFragment extends RegistrationFragment {
		/**
		 * Suppresses the generic result display; success and error are reported by the overrides
		 * below.
		 */
		@Override
		protected void showRegistrationResult(String filename, String deviceName) {
			// do nothing
		}

		@Override
		protected void showRegistrationSuccess(String filename, String deviceName) {
			// Toast first, then the switch is resynced from the provider.
			Toast.makeText(getActivity(), getString(R.string.register_success_format, deviceName), Toast.LENGTH_LONG).show();

            NasDetailListFragment parent = (NasDetailListFragment)getTargetFragment();
            SwitchItem sw = (SwitchItem) parent.findItem(ITEM_TAG_REMOTEACCESS);
            sw.setChecked(parent.isRemoteAccessEnabled(parent.deviceUdn));
		}

		/**
		 * Delegates unchanged; showDtcpDialog calls it on the instance found by tag.
		 */
		@Override
		public void registerOnUiThread(Activity activity, String deviceUdn, String deviceName, boolean isNewDevice) {
			super.registerOnUiThread(activity, deviceUdn, deviceName, isNewDevice);
		}

		@Override
		protected void showRegistrationError(DeviceStatus status, String deviceName) {
			// The dialog is built from the returned status and titled with the device name. The
			// resync then unticks the switch when nothing was registered.
			AlertDialogFragment notification =
					RegistrationNotifications.createNotificationForResult(getActivity(), status);
			notification.title = deviceName;
			notification.showDialog(getParentFragmentManager());

			NasDetailListFragment parent = (NasDetailListFragment)getTargetFragment();
			SwitchItem sw = (SwitchItem) parent.findItem(ITEM_TAG_REMOTEACCESS);
			sw.setChecked(parent.isRemoteAccessEnabled(parent.deviceUdn));
		}
	}

	// 登録用フラグメントからの参照を解除する
	@Override
	public void onDetach() {
		super.onDetach();
		// Same tag as in onViewCreated; the cast assumes any fragment under that tag is a
		// RemoteAccessDialogFragment.
		RemoteAccessDialogFragment df = (RemoteAccessDialogFragment)getParentFragmentManager().findFragmentByTag(RegistrationFragment.class.getName());
		if (df != null) {
			df.setTargetFragment(null, 0);
		}
	}

	// リソースがnullにならないようフラグで状態管理
	@Override
    public void onPause() {
        dismissProgress();
        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
            pendingCheck = null;
        }
        // In-flight fetch callbacks and posted Runnables check this flag and return. A fetch that
        // completes while paused is dropped with nasInfo still null, and only onConnected starts
        // another.
        detached = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration may have finished elsewhere while paused, so the switch is re-read from the
        // provider.
        detached = false;
        if (deviceUdn != null) {
            SwitchItem sw = (SwitchItem) findItem(ITEM_TAG_REMOTEACCESS);
            sw.setChecked(isRemoteAccessEnabled(deviceUdn));
        }
    }

    /**
     * Inner (non-static) class, so it reads nasHost, handler and detached of its outer fragment; a
     * subclass needs the outer instance to construct it (fragment.super()).
     */
    abstract class ConnectionCheckTask {
		public void checkConnection() {
			showProgressDialog();
			// The GET runs on the AsyncTask thread pool. Both outcomes are posted through handler
			// before touching the dialog or toasts.
			new HttpGetTask(buildInfoUrl(nasHost), new HttpGetTask.ResultCallback() {
				@Override
				public void onResult(boolean success, int code, String body) {
					// The detached check happens before nasInfo is stored, so a result that
					// arrives while paused is never kept.
					if (detached) return;

					if (!success) {
						// On failure onCheckResult is not called, so subclasses only ever see
						// success = true.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (detached) return;
								dismissProgress();
								Toast.makeText(getActivity(), R.string.nas_info_fetch_failed, Toast.LENGTH_LONG).show();
							}
						});
						return;
					}

					// Stored before posting, so nasInfo is set even if the fragment pauses before
					// the Runnable runs.
					nasInfo = body;

					handler.post(new Runnable() {
						@Override
						public void run() {
							if (detached) return;
							dismissProgress();
							onCheckResult(success);
						}
					});
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		public abstract void onCheckResult(boolean success);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 101 comes from startLocalRegistration. Only RESULT_OK clears the first-start flag,
		// so after a cancel the next enable opens local registration again. The switch is resynced
		// in both cases.
		if (requestCode == 101) {
			if (resultCode == Activity.RESULT_CANCELED) {
			} else if (resultCode == Activity.RESULT_OK) {
				markFirstTimeDone();
			}

            SwitchItem sw = (SwitchItem) findItem(ITEM_TAG_REMOTEACCESS);
            sw.setChecked(isRemoteAccessEnabled(deviceUdn));
		}

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		((BaseNasActivity) activity).setConnectionListener(new BaseNasActivity.ConnectionListener() {
			@Override
			public void onConnectFailed(DeviceSummary device) {
				String text = String.format(getActivity().getString(R.string.device_unavailable_format), device.getFriendlyName());
				Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onConnected(DeviceSummary device) {
				// 待機表示を隠して詳細表示に切り替える
				View progressArea = activity.findViewById(R.id.progress_area);
				if (progressArea != null) {
					progressArea.setVisibility(View.INVISIBLE);
				}
				View contentArea = activity.findViewById(R.id.content_area);
				if (contentArea != null) {
					contentArea.setVisibility(View.VISIBLE);
				}
				// Setting the host and then calling startConnectionCheck fetches only if no info
				// is held yet.
				nasHost = ((BaseNasActivity) activity).getDeviceHost(device);
				startConnectionCheck();
			}

			@Override
			public void onStartupError(int type, int value, DeviceSummary device) {
				AlertDialogFragment notification =
						RegistrationNotifications.createNotificationForStatus(getActivity(), type, value);
				// A null notification means this type/value pair gets no dialog.
				if (notification != null) {
					notification.showDialog(getParentFragmentManager());
				}
			}

			// Forwarded to the activity's connection fragment, with null as the last argument.
			@Override
			public void onConnectError(int type, int value, DeviceSummary device) {
				((BaseNasActivity) getActivity()).getConnectionFragment().reportConnectError(device, type, value, null);
			}
		});
	}

    public String getItemId() {
		// The id is the host string, or null while no host is known.
		return nasHost;
	}

	private void markFirstTimeDone() {
		SharedPreferences prefs = getPreferences();

		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_FIRST_TIME_START_CONNECTION, false);
		// commit() writes synchronously, so the flag is stored before the switch is resynced in
		// onActivityResult.
		editor.commit();
	}

	private boolean isFirstTimeStart() {
		SharedPreferences prefs = getPreferences();

		if (prefs == null) return false;

		// Defaults to true, so a fresh install takes the local registration path.
		return prefs.getBoolean(PREF_FIRST_TIME_START_CONNECTION, true);
	}

	private void startConnectionCheck() {
		// Fetches only when no info is cached and a non-empty host exists; otherwise it does
		// nothing.
		if (nasInfo == null && nasHost != null && !nasHost.isEmpty()) {
			new ConnectionCheckRefresh(this).checkConnection();
		}
	}

	/**
	 * Fills rows from the NASInfo object. The "used" key has no row of its own and is only
	 * remembered. Other keys are matched to rows by path; capacity is shown formatted, and every
	 * other value is shown as given. Any non-null input returns true, and refreshDeviceInfo
	 * ignores the result.
	 */
	private boolean parseNasInfo(String info) {

		JSONObject rootObj;
		long capa = 0;
		long used = 0;
		long free = 0;
		String usd = null;
		String cpc = null;

		if (info == null) {
			return false;
		}

		try {
			rootObj = new JSONObject(info);
			if (rootObj != null) {
				JSONObject serviceObj = rootObj.getJSONObject("NASInfo");

				Iterator<?> keys =  serviceObj.keys();
				while( keys.hasNext() ) {
					String key = (String)keys.next();
					if (key.equalsIgnoreCase("used"))
						usd = serviceObj.getString(key);
					else {
					    PlaceholderItem section = findItem(key);
						if (section != null) {
							// Example: capacity "2147483648" shows "2.0GB".
							if (key.equalsIgnoreCase("capacity")) {
								cpc = serviceObj.getString(key);
								section.setIconUrl(formatSize(cpc));
							} else {
								section.setIconUrl(serviceObj.getString(key));
							}
						}
					}
				}

				// もし容量/使用量情報が未設定であれば空き容量セクションは「-」のまま表示すること
				if (cpc != null && usd != null) {
					// Computed after the loop so the result does not depend on whether capacity or
					// used came first. Example: 2147483648 minus 1073741824 gives 1073741824,
					// shown as "1.0GB". If either is not a number, the exception is caught and
					// "free" keeps "-".
					capa = Long.parseLong(cpc);
					used = Long.parseLong(usd);
					free = capa - used;
					
					PlaceholderItem section = findItem("free");
					if (section != null) {
					    section.setIconUrl(formatSize(String.valueOf(free)));
					}
				}

			}
		} catch (JSONException | NumberFormatException e1) {
			// Rows updated before a JSON or number error keep their new values; the rest stay "-".
			e1.printStackTrace();
		}
		return true;
	}

	/**
	 * 接続設定ダイアログ「非同期」表示処理
	 */
	private void showDtcpDialog(final String udn, final String name, final boolean newDevice) {
		// Posted to run after the current switch callback finishes. If no fragment is found under
		// the tag, nothing happens and the switch stays checked until the next resync.
		handler.post(new Runnable() {
			@Override
			public void run() {
				RemoteAccessDialogFragment df = (RemoteAccessDialogFragment)getParentFragmentManager().findFragmentByTag(RegistrationFragment.class.getName());
				if (df != null) {
					df.registerOnUiThread(getActivity(), udn, name, newDevice);
				}
			}
		});
	}

	/**
	 * 接続設定開始遷移(Activity)
	 */
	private void startLocalRegistration(String udn, String name, String icon) {
		// The icon extra is added only when an icon string exists.
		Intent i = new Intent(getActivity(), LocalRegistrationActivity.class);
		i.putExtra(LocalRegistrationActivity.EXTRA_DEVICE_UDN, udn);
		i.putExtra(LocalRegistrationActivity.EXTRA_DEVICE_NAME, name);

		if (icon != null) {
			i.putExtra(LocalRegistrationActivity.EXTRA_DEVICE_ICON_URI,
					Uri.parse(icon));
		}
		i.putExtra(LocalRegistrationActivity.EXTRA_DEVICE_DRAGPLUS, true);

		// Request code 101 is matched in onActivityResult.
		startActivityForResult(i, 101);
	}

	/**
	 * 切断処理
	 */
	private void deleteDmsRemote(final SwitchItem item, final String name) {

		// Runs the remote unregister operation on BACKGROUND_EXECUTOR, then removes the local DMS
		// entry through the service. A missing service is thrown as RemoteException so it shares
		// the catch with a failed call, and both show the startup error dialog.
		final ServiceHostActivity activity = (ServiceHostActivity)getActivity();
		DiragPlusOperation op = DiragPlusOperation.createUnregisterDevicePlus(activity.getRemoteAccessService(), deviceUdn);

		new RegistrationTask(getParentFragmentManager(), op, getString(R.string.unregister_in_progress), name) {

			@Override
			protected void onSuccess() {
				IRemoteAccessService service = activity.getRemoteAccessService();
				try {
					if (service == null) {
						throw new RemoteException();
					}

					service.deleteDms(deviceUdn);
				} catch (RemoteException e) {
					showCpStartupError(activity, name);
					return;
				}
				finally {
					// finally also runs before the catch's return, so the switch is resynced on
					// every path. The toast appears only when the local delete succeeded.
					item.setChecked(isRemoteAccessEnabled(deviceUdn));
				}
				showFormattedToast(deviceUdn, name);
			}

			@Override
			protected void onFailure(DeviceStatus status) {
                // 種別5・値801のエラー時はＤＢから直接削除する
                if (status.getType() == 5
						&& status.getValue() == 801) {
					// Status type 5 with value 801 gets the same local delete, resync and toast as
					// onSuccess.
					IRemoteAccessService service = activity.getRemoteAccessService();
					try {
						if (service == null) {
							throw new RemoteException();
						}

						service.deleteDms(deviceUdn);
					} catch (RemoteException e) {
						showCpStartupError(activity, name);
						return;
					}
					finally {
						item.setChecked(isRemoteAccessEnabled(deviceUdn));
					}
					showFormattedToast(deviceUdn, name);
                } else {
                    // Any other status shows the error dialog, then resyncs the switch.
                    showRemoteAccessError(activity, status, name);
                    item.setChecked(isRemoteAccessEnabled(deviceUdn));
                }
			}
		}.executeOnExecutor(BACKGROUND_EXECUTOR);
	}

	/**
	 * 登録解除ローカル処理
	 */
	private void deleteDmsLocal(final SwitchItem item, final String name) {
		// Used when no host is known, so no remote operation is sent.
		ServiceHostActivity activity = (ServiceHostActivity) getActivity();
		IRemoteAccessService service = activity.getRemoteAccessService();
		try {
			if (service == null) {
				throw new RemoteException();
			}
			service.deleteDms(deviceUdn);
			Toast.makeText(getActivity(), R.string.unregister_local_done, Toast.LENGTH_LONG).show();
			// On success the detail view is left, so the switch is not resynced here.
			leaveDetail();
		} catch (RemoteException e) {
			showCpStartupError(activity, name);
			// On failure the dialog is shown and the switch goes back to the provider's state.
			item.setChecked(isRemoteAccessEnabled(deviceUdn));
		}
	}

	private void showDeleteConfirm(final SwitchItem item, final String name) {
		AlertDialogFragment confirm = new AlertDialogFragment();
		confirm.title = name;

		// The message is chosen from nasHost when the dialog is shown. The action re-reads nasHost
		// when it runs, so a host set by onConnected in between selects the remote path.
		if (nasHost == null) {
			confirm.message = getString(R.string.unregister_confirm_local);
		} else {
			confirm.message = getString(R.string.unregister_confirm_remote);
		}
		confirm.negativeText = getString(R.string.confirm_negative);
		confirm.positiveText = getString(R.string.confirm_positive);
		confirm.dismissAction = new Runnable() {
			@Override
			public void run() {
				if (nasHost == null) {
					deleteDmsLocal(item, name);
				} else {
					deleteDmsRemote(item, name);
				}
			}
		};		
		confirm.showDialog(getParentFragmentManager());
	}

	/**
	 * リフレッシュ完了に伴うデバイス更新処理
	 */
	final void refreshDeviceInfo() {
		// Rows are parsed first, then the UDNs, then the enabled states, which need nasInfo to be
		// non-null. The adapter is notified last so every change is drawn together. A missing
		// DMSInfo or VDMSInfo leaves that UDN null.
		parseNasInfo(nasInfo);
		dmsUdn = extractUdn("DMSInfo", nasInfo);
		vdmsUdn = extractUdn("VDMSInfo", nasInfo);
		updateItemVisibility();
		refreshList();
	}

	private void updateItemVisibility() {
		// There are three cases. With no connection and no host, all three buttons are off. With
		// info present, DMS is on, and VDMS and upload are on only when nasVersion is 2 or higher.
		// Otherwise, for example when a host is known but no info has arrived, all three are off.
		if (!hasDeviceConnection(deviceUdn) && nasHost == null) {

			// 連動せず且つＩＰ指定でないときはＤＭＳビューとＶＤＭＳビューは無効化
            findItem(ITEM_TAG_DMS).setEnabled(false);
            findItem(ITEM_TAG_VDMS).setEnabled(false);
			findItem(ITEM_TAG_UPLOAD).setEnabled(false);

		} else if (nasInfo != null) {
            findItem(ITEM_TAG_DMS).setEnabled(true);

			if (nasVersion <= 1) {
                findItem(ITEM_TAG_VDMS).setEnabled(false);
				findItem(ITEM_TAG_UPLOAD).setEnabled(false);
			} else {
                findItem(ITEM_TAG_VDMS).setEnabled(true);
				findItem(ITEM_TAG_UPLOAD).setEnabled(true);
			}

		} else {
            findItem(ITEM_TAG_DMS).setEnabled(false);
            findItem(ITEM_TAG_VDMS).setEnabled(false);
			findItem(ITEM_TAG_UPLOAD).setEnabled(false);
		}
	}

	private void showCpStartupError(ServiceHostActivity activity, String title) {
		AlertDialogFragment notification =
				RegistrationNotifications.createNotificationForCode(activity, getCpStartupError(activity));
		notification.title = title;
		notification.showDialog(getParentFragmentManager());
	}

	public final int getCpStartupError(ServiceHostActivity activity) {
		IRemoteAccessService service = activity.getRemoteAccessService();
		// -1 stands for "no code available", both when the service is missing and when the remote
		// call throws.
		if (service == null) {
			return -1;
		}
		try {
			return service.getDragCpStartupError();
		} catch (RemoteException e) {
			return -1;
		}
	}

	private void showRemoteAccessError(ServiceHostActivity activity, DeviceStatus status, String name) {
		AlertDialogFragment notification =
				RegistrationNotifications.createNotificationForResult(activity, status);
		notification.title = name;
		notification.showDialog(getParentFragmentManager());
	}

	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);

	    // The upload click casts the activity to PermissionActivity, so any other host activity is
	    // rejected here.
	    if (!(getActivity() instanceof PermissionActivity)) {
	        throw new IllegalStateException("NasDetailListFragment must called by PermissionCheckActivity");
	    }

	    // nasHost stays null unless ITEM_ID is present. getArguments() must not be null.
	    if (getArguments().containsKey(ITEM_ID)) {
			nasHost = getArguments().getString(ITEM_ID);
		}

		deviceUdn = getArguments().getString(DEVICE_UDN);

		itemName = getArguments().getString(ITEM_NAME);
		itemIcon = getArguments().getString(ITEM_ICON);
		// A missing NAS_VERSION reads as 0, which keeps VDMS browsing and upload disabled.
		nasVersion = getArguments().getInt("NAS_VERSION");
        // Cleared so the first-creation check below fetches. After recreation the rows stay "-"
        // until onConnected starts a fetch.
        nasInfo = null;

		// アイテムリスト生成
        buildItemList();

        // アダプター設定
        setListAdapter(new SettingsAdapter(getActivity(), items));

		// 初回生成時はＮＡＳ情報を取得する
        if (sis == null)
        	startConnectionCheck();

    }

	private void showProgressDialog() {
		// Any earlier dialog is dismissed first, so the field tracks only one dialog. Without a
		// cancel button, it lasts until the fetch result or onPause.
		dismissProgress();
        this.progressDialog = new ProgressDialogFragment();
        this.progressDialog.message = getString(R.string.progress_message);
        this.progressDialog.showCancelButton = false;
        this.progressDialog.useDefaultCancelText = false;
		this.progressDialog.showDialog(getParentFragmentManager());
	}

	private void dismissProgress()	{
		// The field is nulled, so repeat calls do nothing.
		if (progressDialog != null)	{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showFormattedToast(String udn, String name) {
		String format;
		format = getString(R.string.unregister_success_format);
		String text = String.format(format, name);
		Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds an explicit intent to the splash activity of the external player package, passing the
	 * UDN, root container "0", the remote-access connection state, and the caller's package and
	 * version code.
	 */
	private void launchDmsBrowser(String udn) {

		// 遷移ＩＮＴＥＮＴ
		Intent i = new Intent().setClassName(
				"com.belrobex.dixim.android.play.se",
				"com.belrobex.dixim.android.dmp.BootupSplashActivity");

		i.putExtra(
				"com.belrobex.dixim.android.dmp.DidlObjectListActivity:EXTRA_DEVICE_LIST_UDN",
				udn);
		i.putExtra(
				"com.belrobex.dixim.android.dmp.DidlObjectListActivity:EXTRA_BOOKMARK_CONTAINER_ID",
				"0");

		// ＤＴＣＰ＋接続状態
		logDebug("DiXiM", "isConnectedRemoteAccess(" + vdmsUdn + "):"
				+ hasDeviceConnection(vdmsUdn));
		// The connection flag is always computed from vdmsUdn, whichever UDN is being browsed.
		i.putExtra("connect_remote_access", hasDeviceConnection(vdmsUdn));

		// バージョン
		int ver = 0;
		try {
			PackageInfo packageInfo = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(),
							PackageManager.GET_META_DATA);
			// The version stays 0 if the package lookup fails.
			if (packageInfo != null)
				ver = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		i.putExtra("call_app_package", getActivity().getPackageName());
		i.putExtra("call_app_version", ver);

		handler.post(new ActivityTask(getActivity()) {
			@Override
			public void execute() {
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					// If the player app is missing, the ActivityNotFoundException is printed and
					// nothing opens.
					NasDetailListFragment.this.startActivity(i);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void leaveDetail() {
		Activity activity = getActivity();
		// Activities that implement NasListCallbacks are switched to their empty state; any other
		// activity is finished.
		if (activity instanceof NasListFragment.NasListCallbacks) {
			((NasListFragment.NasListCallbacks)activity).setEmptyState(true);
		} else {
			activity.finish();
		}
	}

	private void logDebug(String tag, String message) {
	}

	public String getDeviceUdn() {
		return deviceUdn;
	}

}
