/*
 * Checks runtime permissions for an Activity and, when some are missing, runs a chain of dialogs
 * that ends by calling onGranted or onDenied on the caller's callback. checkPermissions shows a
 * rationale dialog whose OK button requests the missing permissions. The host must forward
 * onRequestPermissionsResult so the helper can choose a follow-up dialog for the first denial.
 * Dialog texts come from one static MessageProvider shared by all instances and dialog fragments;
 * the first helper constructed fixes it, so a helper must exist before any dialog is shown. The
 * pending callback is cleared once it is handed on or called, which makes repeated result
 * deliveries no-ops.
 */
package com.belrobex.dixim.android.nascontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * パーミッション関係のヘルパー。
 * Activity ごとにこのヘルパーのインスタンスを生成しておく。
 *
 * - setMessageProvider は、すべてのメッセージ（１０個）を取得できなければ例外を投げる。
 * - setMessageProvider は、１度設定したら、あとから変更されない。
 */
public class PermissionHelper {
	/**
	 * ダイアログで使う文言のキー。
	 * @see BaseMessageDialogFragment#getMessage(String)
	 */
	private static final String KEY_APP_NAME = "appName";
	private static final String KEY_NOTICE_TITLE = "noticeTitle";
	private static final String KEY_NOTICE_DESC_HEADER = "noticeDescHeader";
	private static final String KEY_NOTICE_DESC_STORAGE = "noticeDescStorage";
	private static final String KEY_NOTICE_DESC_MEDIA = "noticeDescMedia";
	private static final String KEY_NOTICE_DESC_NOTIFICATION = "noticeDescNotification";
	private static final String KEY_NOTICE_DESC_FOOTER = "noticeDescFooter";
	private static final String KEY_DENIED_MSG = "deniedMsg";
	private static final String KEY_RESTART_MSG = "restartMsg";
	private static final String KEY_RESET_MSG = "resetMsg";
	/**
	 * KEYS lists every key the dialogs read; a provider is rejected unless it returns a non-null
	 * value for all ten.
	 */
	private static final String[] KEYS = {
			KEY_APP_NAME,
			KEY_NOTICE_TITLE,
			KEY_NOTICE_DESC_HEADER,
			KEY_NOTICE_DESC_STORAGE,
			KEY_NOTICE_DESC_MEDIA,
			KEY_NOTICE_DESC_NOTIFICATION,
			KEY_NOTICE_DESC_FOOTER,
			KEY_DENIED_MSG,
			KEY_RESTART_MSG,
			KEY_RESET_MSG
	};

	public interface PermissionCallback {
		public void onGranted();
		public void onDenied();
	}
	
	/**
	 * Shown when a permission was denied and can no longer be prompted for. OK opens the system
	 * settings page, while the cancel button and a back or outside dismissal both lead to
	 * DeniedDialogFragment.
	 */
	public static class SettingsDialogFragment extends BaseMessageDialogFragment {
		public PermissionCallback callback;

		private void openAppSettings() {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// 現アプリの設定情報をターゲットにする
			Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
			intent.setData(uri);
			// startActivity returns at once and reports nothing about what the user changes in
			// settings.
			startActivity(intent);
			if (this.callback != null) {
				// 「許可しない」が選ばれたものとみなして、コールバックを呼び出す
				this.callback.onDenied();
			}
		}

		private void showDeniedDialog() {
			DeniedDialogFragment f = new DeniedDialogFragment();
			// The callback is passed along so that the denied dialog makes the final onDenied
			// call.
			f.callback = this.callback;
			f.show(getActivity().getFragmentManager(), DeniedDialogFragment.class.getName());
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			showDeniedDialog();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getMessage(KEY_NOTICE_TITLE));
			builder.setMessage(getMessage(KEY_RESET_MSG));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAppSettings();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDeniedDialog();
				}
			});
			return builder.create();
		}
	}

	/**
	 * Final notice after a denial: both OK and a dismissal call onDenied, provided a callback was
	 * set.
	 */
	public static class DeniedDialogFragment extends BaseMessageDialogFragment {
		public PermissionCallback callback;

		@Override
		public void onCancel(DialogInterface dialog) {
			if (this.callback != null) {
				this.callback.onDenied();
			}
			super.onCancel(dialog);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getMessage(KEY_APP_NAME));
			builder.setMessage(getMessage(KEY_DENIED_MSG));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback != null) {
						callback.onDenied();
					}
				}
			});
			return builder.create();
		}
	}

	/**
	 * Shows the restart message with a plain OK button and carries no callback.
	 */
	public static class RestartDialogFragment extends BaseMessageDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getMessage(KEY_APP_NAME));
			builder.setMessage(getMessage(KEY_RESTART_MSG));
			builder.setPositiveButton(android.R.string.ok, null);
			return builder.create();
		}
	}

	@RequiresApi(api = 23)
	public static class RationaleDialogFragment extends BaseMessageDialogFragment {
		public PermissionCallback callback;
		public String[] permissions;

		/**
		 * Example with READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE and POST_NOTIFICATIONS: the
		 * read entry is skipped because write is present, write adds the storage line and the
		 * notification permission adds its own line; then the header is prepended and the footer
		 * appended. Permissions that match no branch add nothing, and if nothing was added the
		 * text is the footer alone, with no header.
		 */
		private String buildMessage() {
			String msg = "";
			for (String permission : permissions) {
				if (
						(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && Arrays.asList(permissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
								|| (permission.equals(Manifest.permission.READ_MEDIA_IMAGES) && Arrays.asList(permissions).contains(Manifest.permission.READ_MEDIA_VIDEO))
				) {
					// 対になるパーミッション側で説明するので、同じ説明を重複させない
				} else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					msg += getMessage(KEY_NOTICE_DESC_STORAGE) + "\n";
				} else if (permission.equals(Manifest.permission.READ_MEDIA_IMAGES) || permission.equals(Manifest.permission.READ_MEDIA_VIDEO)) {
					msg += getMessage(KEY_NOTICE_DESC_MEDIA) + "\n";
				} else if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
					msg += getMessage(KEY_NOTICE_DESC_NOTIFICATION) + "\n";
				}
			}
			if (msg != null && !msg.equals("")) {
				msg = getMessage(KEY_NOTICE_DESC_HEADER) + "\n" + msg;
			}
			msg += getMessage(KEY_NOTICE_DESC_FOOTER);
			return msg;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// The rationale dialog has no negative button, so dismissing it is the only way to
			// decline without reaching the system prompt.
			if (callback != null) {
				callback.onDenied();
			}
			super.onCancel(dialog);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getMessage(KEY_NOTICE_TITLE));
			builder.setMessage(buildMessage());
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Request code 1 is used for every request; the result reaches this helper
					// only if the host Activity forwards it to onRequestPermissionsResult.
					getActivity().requestPermissions(permissions, 1);
				}
			});
			return builder.create();
		}
	}

	public static class BaseMessageDialogFragment extends DialogFragment {
		protected String getMessage(String key) {
			// Reads the static provider set by the first PermissionHelper constructor; until a
			// helper has been constructed, that provider is null.
			return messageProvider.getMessage(key);
		}
	}

	private Activity activity;
	private PermissionCallback callback;
	
	private static MessageProvider messageProvider;

	private static boolean hasAllMessages(MessageProvider messageProvider) {
		for (String key : KEYS) {
			if (messageProvider.getMessage(key) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Once a provider is stored, later calls return before any validation, so a null or incomplete
	 * provider passed to a later constructor is ignored rather than rejected.
	 */
	private static void setMessageProvider(MessageProvider newMessageProvider) {
		if (messageProvider != null) {
			// 1度指定されたら、あとは変更しない
			return;
		}
		if (newMessageProvider == null) {
			throw new IllegalArgumentException("messageProvider is null.");
		}
		// Every key is queried up front, so a missing string surfaces when the helper is
		// constructed instead of when a dialog is drawn.
		if (!hasAllMessages(newMessageProvider)) {
			throw new IllegalArgumentException("Invalid message.");
		}
		messageProvider = newMessageProvider;
	}

	public PermissionHelper(Activity activity, MessageProvider messageProvider) {
		setMessageProvider(messageProvider);
		this.activity = activity;
	}

	/**
	 * 必要なパーミッションが許可されているかをチェックし、
	 * 許可されていないものがあれば、説明ダイアログを表示して許可を求める。
	 * @param requirePermissions パーミッション
	 * @param callback 許可されたか、許可されなかった場合に通知を受け取るコールバック。
	 *  すでにパーミッションが許可されている場合、onGranted() が直接呼ばれる
	 * @return すでにパーミッションが許可されていたらtrue、そうでなければfalse
	 */
	public boolean checkPermissions(String[] requirePermissions, PermissionCallback callback) {
		this.callback = callback;
		List<String> requestPermissions = new ArrayList<String>();
		// Only permissions not yet granted to the activity are collected, and the rationale dialog
		// explains and requests just those.
		for (String permission : requirePermissions) {
			if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, permission)) {
				requestPermissions.add(permission);
			}
		}
		if (requestPermissions.size() > 0) {
			//パーミッションがすべて許可されていない場合
			RationaleDialogFragment dialog = new RationaleDialogFragment();
			dialog.permissions = requestPermissions.toArray(new String[requestPermissions.size()]);
			dialog.callback = this.callback;
			dialog.show(activity.getFragmentManager(), RationaleDialogFragment.class.getName());
			return false;
		} else {
			// すべてのパーミッションを許可済みの場合、コールバックにそのことを伝える
			if (this.callback != null) {
				this.callback.onGranted();
				// Clearing the callback makes a later onRequestPermissionsResult call return
				// without acting.
				this.callback = null;
			}
		}
		return true;
	}
	
	/**
	 * Activity または Fragment の onRequestPermissionsResult から呼ばなければならない。
	 * @param requestCode see {@link android.app.Activity#requestPermissions(String[],int)}
	 * @param permissions see {@link android.app.Activity#requestPermissions(String[],int)}
	 * @param grantResults see {@link android.app.Activity#requestPermissions(String[],int)}
	 */
	@RequiresApi(api = 23)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (callback == null) {
			// コールバックが呼ばれた後はインスタンス変数の callback = null にするので
			// callback == null ならば処理しない。
			return;
		}
		int i = 0;
		// i tracks the index into permissions, which the platform delivers in step with
		// grantResults. For example, results [GRANTED, DENIED] leave i at 1, so permissions[1] is
		// examined.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				String permission = permissions[i];
				// A true answer means the user denied the permission but can still be asked again.
				// False after a denial means further prompts are blocked, so only the settings
				// page can grant it.
				if (activity.shouldShowRequestPermissionRationale(permission)) {
					// 拒否されたので、拒否された旨のメッセージを表示する
					DeniedDialogFragment dialog = new DeniedDialogFragment();
					dialog.callback = callback;
					dialog.show(activity.getFragmentManager(), DeniedDialogFragment.class.getName());
					// The callback now belongs to the dialog; clearing it here stops another
					// result delivery from reporting a second time.
					callback = null;
					return; // 最初に拒否されたパーミッションだけを扱う
				} else {
					// 「もう許可を聞かない」が選択された
					// なので、設定アプリを開くことを促す。
					SettingsDialogFragment settingsDlg = new SettingsDialogFragment();
					settingsDlg.callback = callback;
					settingsDlg.show(activity.getFragmentManager(), SettingsDialogFragment.class.getName());
					callback = null;
					return; // 最初に拒否されたパーミッションだけを扱う
				}
			}
			i++;
		}
		// Reached when every result is granted, or when grantResults is empty because the request
		// was interrupted, which counts as a denial.
		if (grantResults.length == 0) {
			callback.onDenied();
		} else {
			callback.onGranted();
		}
		callback = null;
	}
}
