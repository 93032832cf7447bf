/*
 * Wraps an HttpURLConnection for reading a response line by line. Timeouts set through the setters
 * apply to the next open, which connects and wraps the response stream in a BufferedReader;
 * readLine then reads from it, and close releases the readers and disconnects. Failures are logged
 * and come back as false, 0 or null rather than exceptions.
 */
package com.belrobex.dixim.android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpLineReader {

	private HttpURLConnection conn = null;
	private URL url = null;

	InputStreamReader inputStreamReader = null;
	BufferedReader bufferedReader = null;

	private int connectTimeoutMs = -1;
	private int readTimeoutMs = -1;

	public HttpLineReader() {
	}

	public void close() {

		if ( bufferedReader != null ) {
			try {
				bufferedReader.close();
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}

		if ( inputStreamReader != null ) {
			try {
				inputStreamReader.close();
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		disconnect();
	}

	public boolean open( String method, String urlString ) {
		try {
			url = new URL( urlString );
		} catch ( MalformedURLException e ) {
			e.printStackTrace();
			return false;
		}
		try {
			conn = ( HttpURLConnection ) url.openConnection();
		} catch ( IOException e ) {
			e.printStackTrace();
			return false;
		}
		try {
			// The default of -1 leaves the connection's own timeout unchanged; 0 is passed through
			// as given.
			if ( connectTimeoutMs >= 0 ){
				conn.setConnectTimeout( connectTimeoutMs );
			}
			if ( readTimeoutMs >= 0 ) {
				conn.setReadTimeout( readTimeoutMs );
			}
			conn.setRequestMethod( method );
		} catch ( ProtocolException e ) {
			e.printStackTrace();
			return false;
		}
		try {
			conn.connect();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return false;
		} catch ( IOException e ) {
			e.printStackTrace();
			return false;
		}

		// HttpURLConnection throws from getInputStream for error statuses such as 404, so open
		// returns false for them as well.
		InputStream inputStream = getInputStream();
		if ( inputStream == null ) {
			return false;
		}

		// No charset is given, so bytes are decoded with the platform default charset.
		inputStreamReader = new InputStreamReader( inputStream );
		bufferedReader = new BufferedReader( inputStreamReader );

		return true;
	}

	public void disconnect() {
		conn.disconnect();
	}

	public InputStream getInputStream() {
		try {
			return conn.getInputStream();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		return null;
	}

	public int getResponseCode() {
		try {
			return conn.getResponseCode();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		// 0 marks a failed read, not a real HTTP status.
		return 0;
	}

	public String readLine() {
		try {
			// null covers both end of stream and a read error.
			return bufferedReader.readLine();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		return null;
	}

	public void setReadTimeout( int msec ) {
		readTimeoutMs = msec;
	}

	public void setConnectTimeout( int msec ) {
		connectTimeoutMs = msec;
	}

}
