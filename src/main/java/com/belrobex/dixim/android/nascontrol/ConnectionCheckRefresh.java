/*
 * Subclasses the fragment's inner connection-check task so that, once the NAS info fetch succeeds,
 * the fragment re-parses its data and redraws its detail rows.
 */
package com.belrobex.dixim.android.nascontrol;

/**
 * NAS情報取得完了後に詳細表示を更新する
 */
class ConnectionCheckRefresh extends NasDetailListFragment.ConnectionCheckTask {
	final NasDetailListFragment fragment;

	ConnectionCheckRefresh(NasDetailListFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	public void onCheckResult(boolean success) {
		fragment.refreshDeviceInfo();
	}
}
