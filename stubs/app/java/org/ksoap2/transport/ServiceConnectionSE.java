/*
 * Stand-in for the ksoap2 library's org.ksoap2.transport.ServiceConnectionSE, written for this
 * project's callers (dtcpplus.SoapTransport). The library is not in the registry.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.HeaderProperty;

/**
 * ServiceConnection over HttpURLConnection. timeout (ms) is both the connect and the read timeout.
 */
public class ServiceConnectionSE implements ServiceConnection {
	private final HttpURLConnection connection;

	public ServiceConnectionSE(Proxy proxy, String url, int timeout) throws IOException {
		URL target = new URL(url);
		connection = (HttpURLConnection) (proxy == null
				? target.openConnection()
				: target.openConnection(proxy));
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
	}

	@Override
	public void setRequestProperty(String key, String value) {
		connection.setRequestProperty(key, value);
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		connection.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setRequestMethod(String method) throws IOException {
		connection.setRequestMethod(method);
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		return connection.getOutputStream();
	}

	@Override
	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	/**
	 * Every header value as its own HeaderProperty; the status line comes with a null key.
	 */
	@Override
	public List<HeaderProperty> getResponseProperties() {
		List<HeaderProperty> properties = new ArrayList<HeaderProperty>();
		for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
			for (String value : entry.getValue()) {
				properties.add(new HeaderProperty(entry.getKey(), value));
			}
		}
		return properties;
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return connection.getInputStream();
	}

	@Override
	public InputStream getErrorStream() {
		return connection.getErrorStream();
	}

	@Override
	public void disconnect() {
		connection.disconnect();
	}
}
