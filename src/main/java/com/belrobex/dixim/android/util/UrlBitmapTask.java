/*
 * Downloads an image from a URL and decodes it scaled down toward a requested size. load opens the
 * connection with the configured timeouts and passes it to decodeBitmap, which reads the image
 * bounds, picks a sample size, rewinds the buffered stream and decodes the pixels. The shared
 * Options object also carries cancellation, so cancel reaches a decode in progress and every later
 * load.
 */
package com.belrobex.dixim.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class UrlBitmapTask implements BitmapTask {

	private static final int BUFFER_SIZE = 16 * 1024;

	private final URL url;
	private final int reqWidth;
	private final int reqHeight;
	private final BitmapFactory.Options options;
	/**
	 * 0 means no timeout for URLConnection; the setters take effect only on a later load.
	 */
	private int connectTimeout = 0;
	private int readTimeout = 0;

	public UrlBitmapTask( URL url, int reqWidth, int reqHeight ) {
		if ( url == null ) {
			throw new IllegalArgumentException( "Need url" );
		}
		this.url = url;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
		options = new BitmapFactory.Options();
	}

	private Bitmap decodeBitmap( URLConnection conn ) throws IOException {
		Bitmap result = null;
		InputStream is = new BufferedInputStream( conn.getInputStream(), BUFFER_SIZE );
		try {
			// The buffer grows as needed so reset() works however far the bounds pass reads past
			// this mark.
			is.mark( Integer.MAX_VALUE );
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream( is, null, options );
			int imageWidth = options.outWidth;
			if ( imageWidth == -1 ) {
				return null; // Invalid image
			}

			// Each side is divided by its requested size and the larger factor kept: 1600x1200 for
			// 400x400 gives max(4, 3) = 4, about 400x300, while 300x200 gives 0, which decodes at
			// full size.
			int scale = Math.max( imageWidth / reqWidth, options.outHeight / reqHeight );
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;

			// Reset the stream to the beginning and decode it
			is.reset();

			result = BitmapFactory.decodeStream( is, null, options );
		} finally {
			// Disconnect here unless a bitmap was decoded
			if ( result == null && conn instanceof HttpURLConnection ) {
				( ( HttpURLConnection ) conn ).disconnect();
			}
			is.close();
		}
		return result;
	}

	@Override
	public Bitmap load() throws IOException {
		// mCancel is set by cancel and never cleared here, so after one cancel each load returns
		// null without connecting.
		if ( options.mCancel ) {
			return null;
		}

		URLConnection conn = url.openConnection();
		conn.setDoInput( true );
		conn.setConnectTimeout( connectTimeout );
		conn.setReadTimeout( readTimeout );

		conn.connect();

		try {
			return decodeBitmap( conn );
		} finally {
			if ( conn instanceof HttpURLConnection ) {
				( ( HttpURLConnection ) conn ).disconnect();
			}
		}
	}

	public void setConnectTimeout( int connectTimeout ) {
		this.connectTimeout = connectTimeout;
	}

	@Override
	public void cancel() {
		options.requestCancelDecode();
	}

	public void setReadTimeout( int readTimeout ) {
		this.readTimeout = readTimeout;
	}

}
