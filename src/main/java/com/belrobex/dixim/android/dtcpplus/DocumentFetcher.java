/*
 * Downloads an XML document over HTTP and parses it into a DOM Document. fetch opens a connection
 * with the given timeouts, requires status 200, reads the body through a 64 KiB buffer and then
 * parses it. The live connection is kept in a field, so cancel, called from another thread, can
 * disconnect it during the transfer. A non-HTTP URL, a parse error or a non-200 status ends as
 * DtcpPlusException or its HttpStatusException subtype.
 */
package com.belrobex.dixim.android.dtcpplus;

import com.belrobex.dixim.android.util.DocumentBuilders;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DocumentFetcher {
	private static final int BUFFER_SIZE = 65536;
	/**
	 * Set only while fetch runs, guarded by this object's lock and cleared in fetch's finally
	 * block, so a cancel before or after a fetch does nothing.
	 */
	private HttpURLConnection connection;
	
	static HttpURLConnection openConnection(URL url, int connectTimeoutMs, int readTimeoutMs)
			throws DtcpPlusException {
		HttpURLConnection connection;
		try {
			// A URL whose protocol does not give an HttpURLConnection fails this cast and is
			// reported as DtcpPlusException.
			connection = ((HttpURLConnection) url.openConnection());
		}
		catch (ClassCastException e) {
			throw new DtcpPlusException(e);
		}
		catch (IOException e) {
			throw new DtcpPlusException(e);
		}
		
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		
		return connection;
	}
	
	private static InputStream openStream(HttpURLConnection connection)
			throws HttpStatusException, IOException {
		connection.connect();
		
		// For example, a 404 reply disconnects and throws HttpStatusException(404) before any body
		// is read.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new HttpStatusException(connection.getResponseCode());
		}
		
		return new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
	}
	
	private static Document parseDocument(InputStream inputStream)
			throws IOException, DtcpPlusException {
		try {
			return DocumentBuilders.newDocumentBuilder(true).parse(inputStream);
		}
		catch (SAXException e) {
			throw new DtcpPlusException(e);
		}
		catch (DOMException e) {
			throw new DtcpPlusException(e);
		}
	}
	
	public synchronized void cancel() {
		if (connection != null) {
			connection.disconnect();
		}
	}
	
	public Document fetch(URL url, int connectTimeoutMs, int readTimeoutMs)
			throws DtcpPlusException, IOException {
		HttpURLConnection connection;
		// The connection is assigned under the same lock that cancel takes, so a concurrent cancel
		// sees the new connection.
		synchronized (this) {
			connection = this.connection = openConnection(url, connectTimeoutMs, readTimeoutMs);
		}
		
		InputStream inputStream = null;
		try {
			inputStream = openStream(connection);
			return parseDocument(inputStream);
		}
		finally {
			if (inputStream != null) {
				inputStream.close();
			}
			// Runs on success and on failure alike, releasing the connection and clearing the
			// field.
			synchronized (this) {
				this.connection.disconnect();
				this.connection = null;
			}
		}
	}
}
