/*
 * Downloads an image from a URL and decodes it downsampled toward a requested size. load opens the
 * connection and hands it to decodeSampled. decodeSampled first reads the image bounds, then
 * decodes again from the same marked, buffered stream using a computed inSampleSize. cancel asks
 * the shared BitmapFactory.Options to stop decoding, and any later load returns null at once.
 */
package com.belrobex.dixim.android.nascontrol.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class UrlBitmapLoader implements BitmapSource {

    private final URL url_;

    private final int reqWidth_;
    private final int reqHeight_;

    /**
     * 0 means no timeout for URLConnection; the setters must be called before load to take effect.
     */
    private int connectTimeout_ = 0;
    private int readTimeout_= 0;
    private final BitmapFactory.Options options;

    private static final int BUFFER_SIZE = 16384;

    public UrlBitmapLoader(URL url, int width, int height) {
        if (url == null) {
            throw new IllegalArgumentException("Need url");
        }
        url_ = url;
        reqWidth_ = width;
        reqHeight_ = height;
        this.options = new BitmapFactory.Options();
    }

   private Bitmap decodeSampled(URLConnection connection) throws IOException {
        InputStream in = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
        Bitmap bitmap;
        try {
            // Read the image's dimensions
            in.mark(BUFFER_SIZE);
            this.options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, this.options);
            // An outWidth of -1 means the bounds pass could not read an image.
            if (this.options.outWidth == -1) {
                bitmap = null;
            } else {
                // For example, a 1600x1200 image requested at 400x400 gives max(4, 3) = 4 and
                // decodes at 400x300; a requested width or height of 0 would make this divide by
                // zero.
                int w = Math.max(this.options.outWidth / reqWidth_, this.options.outHeight / reqHeight_);
                // Decode the image
                this.options.inJustDecodeBounds = false;
                this.options.inSampleSize = w;
                // reset works only while the bounds pass has read at most BUFFER_SIZE bytes past
                // the mark; otherwise it throws IOException, which the catch handles.
                in.reset();
                bitmap = BitmapFactory.decodeStream(in, null, this.options);
            }
        } catch (Throwable e) {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            in.close();
            throw e;
        }
        if (bitmap == null && connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }
        in.close();
        return bitmap;
    }

	@Override
    public Bitmap load() throws IOException {
        if (this.options.mCancel) {
            return null;
        }
        URLConnection conn = url_.openConnection();
        conn.setDoInput(true);
        conn.setConnectTimeout(connectTimeout_);
        conn.setReadTimeout(readTimeout_);
        conn.connect();
        try {
            return decodeSampled(conn);
        } finally {
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
    }

    public void setConnectTimeout(int timeout) {
        this.connectTimeout_ = timeout;
    }

    @Override
	public void cancel() {
        this.options.requestCancelDecode();
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout_ = timeout;
    }
}
