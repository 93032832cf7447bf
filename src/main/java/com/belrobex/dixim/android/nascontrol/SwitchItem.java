/*
 * Settings row that mirrors a checked state into a CustomSwitch view. bindSwitch stores the view
 * and pushes the item's checked and enabled state into it. Later calls to setChecked or setEnabled
 * update that stored view as well. When a listener is set, user toggles are reported to it.
 */
package com.belrobex.dixim.android.nascontrol;

import android.graphics.Bitmap;

import com.belrobex.dixim.android.util.CustomSwitch;

public class SwitchItem extends PlaceholderItem {
	
	/**
	 * Switchが切り替えられたときのリスナ
	 */
	public static interface SwitchCheckListener {
		abstract void onCheckChanged(SwitchItem item, boolean isChecked);
	}

	/**
	 * The last switch view bound; it stays null until bindSwitch is first called.
	 */
	private CustomSwitch switchView;
	private boolean checked = false;
	
	private SwitchCheckListener checkListener = null;

	public SwitchItem(SettingsAdapter.RowType itemKind, SettingsAdapter.SettingsSection section, 
			String label, Bitmap icon, String description) {
		super(itemKind, section, label, icon, description);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(switchView != null) {
			// Reads isEnabled rather than the argument, so the view matches the stored flag.
			switchView.setEnabled(isEnabled());
		}
	}
		
	public boolean isChecked() {
		return this.checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		if (switchView != null) {
			switchView.setCheckedInternal(checked);
		}
	}

	public void bindSwitch(CustomSwitch switchView) {
		this.switchView = switchView;
		switchView.setCheckedInternal(checked);
		switchView.setEnabled(this.isEnabled());
		switchView.setOnBeforeCheckedChangeListener(new CustomSwitch.OnBeforeCheckedChangeListener() {
			@Override
			public boolean onBeforeCheckedChange(CustomSwitch buttonView, boolean isChecked) {
				if(checkListener != null) {
					checkListener.onCheckChanged(SwitchItem.this, isChecked);
					/* checkedチェックを自前で行う */
					return true;
				}
				return false;
			}
		});
	}
	
	public void setCheckListener(SwitchCheckListener checkListener) {
		this.checkListener = checkListener;
	}

}
