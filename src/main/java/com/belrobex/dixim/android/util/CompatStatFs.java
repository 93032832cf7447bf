/*
 * Subclasses StatFs just to override the long block-size and available-block getters with the
 * NewApi lint warning suppressed.
 */
package com.belrobex.dixim.android.util;

import android.annotation.SuppressLint;
import android.os.StatFs;

public class CompatStatFs extends StatFs {

	public CompatStatFs(String path) {
		super(path);
	}

	@SuppressLint("NewApi")
	@Override
	public long getAvailableBlocksLong() {
		return super.getAvailableBlocksLong();
	}

	@SuppressLint("NewApi")
	@Override
	public long getBlockSizeLong() {
		return super.getBlockSizeLong();
	}

}
