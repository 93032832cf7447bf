/*
 * Stand-in for the ksoap2 library's org.ksoap2.transport.ServiceConnection, written for this
 * project's callers (dtcpplus.SoapTransport). The library is not in the registry.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.ksoap2.HeaderProperty;

/**
 * One HTTP request and its response.
 */
public interface ServiceConnection {
	void setRequestProperty(String key, String value) throws IOException;

	void setFixedLengthStreamingMode(int contentLength);

	void setRequestMethod(String method) throws IOException;

	OutputStream openOutputStream() throws IOException;

	int getResponseCode() throws IOException;

	List<HeaderProperty> getResponseProperties() throws IOException;

	InputStream openInputStream() throws IOException;

	InputStream getErrorStream();

	void disconnect();
}
