/*
 * Declares a bitmap load that may throw IOException, plus cancelling it.
 */
package com.belrobex.dixim.android.util;

import android.graphics.Bitmap;

import java.io.IOException;

public interface BitmapTask {

	public Bitmap load() throws IOException;

	public void cancel();

}
