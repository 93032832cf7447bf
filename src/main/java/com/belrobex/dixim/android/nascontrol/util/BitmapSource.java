/*
 * Contract for producing a bitmap by a load that may throw IOException, plus a cancel request.
 */
package com.belrobex.dixim.android.nascontrol.util;

import android.graphics.Bitmap;

import java.io.IOException;

public interface BitmapSource {
    Bitmap load() throws IOException;
    void cancel();
}
