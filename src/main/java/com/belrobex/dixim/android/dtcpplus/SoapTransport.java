/*
 * Sends SOAP requests over HTTP with ksoap2 and records the HTTP status of each reply for callers
 * to read. call serialises the envelope as UTF-8 and posts it with a fixed length on a lazily
 * created ServiceConnectionSE. It then reads the response headers to choose the buffer size,
 * decide on gzip decoding and tell whether an error body is XML. A 200 reply or an XML error body
 * is parsed into the envelope, so SOAP faults still reach the caller; a non-XML error throws
 * IOException. The connection is kept in a field, so disconnect can abort a call from another
 * thread.
 */
package com.belrobex.dixim.android.dtcpplus;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Override implementation class
 *
 * It is possible to acquire the HTTP response code.
 */
public class SoapTransport extends Transport {
	/**
	 * Created once by getServiceConnection and reused by later calls on this transport.
	 */
	private ServiceConnectionSE connection;
	/**
	 * Status of the most recent call, set right after the request body is sent; it is 0 before any
	 * call.
	 */
	private int responseCode;
	
	
	public SoapTransport(String url) {
		super(null, url);
	}
	
	public SoapTransport(Proxy proxy, String url) {
		super(proxy, url);
	}
	
	public SoapTransport(String url, int timeout) {
		super(url, timeout);
	}
	
	public SoapTransport(Proxy proxy, String url, int timeout) {
		super(proxy, url, timeout);
	}
	
	public SoapTransport(String url, int timeout, int contentLength) {
		super(url, timeout);
	}
	
	public SoapTransport(Proxy proxy, String url, int timeout, int contentLength) {
		super(proxy, url, timeout);
	}
	
	private InputStream getUnZippedInputStream(InputStream inputStream)
			throws IOException {
		InputStream zippedInputStream;
		
		// An input that is already a GZIPInputStream is returned as it is; any other stream fails
		// the cast and is wrapped.
		try {
			zippedInputStream = (GZIPInputStream) inputStream;
		}
		catch (ClassCastException e) {
			zippedInputStream = new GZIPInputStream(inputStream);
		}
		
		return zippedInputStream;
	}
	
	/**
	 * Drains the whole response, either to the dump file when one is given or into memory sized by
	 * the expected length or 256 KiB. It then sets responseDump and returns a fresh stream over
	 * the saved bytes, so parsing still sees the full body.
	 */
	private InputStream readDebug(InputStream inputStream, int expectedDataSize,
			File debugDumpFile)
			throws IOException {
		OutputStream os;
		if (debugDumpFile != null) {
			os = new FileOutputStream(debugDumpFile);
		}
		else {
			os = new ByteArrayOutputStream(expectedDataSize > 0 ? expectedDataSize : 262144);
		}

		byte[] buf = new byte[256];
		while (true) {
			int rd = inputStream.read(buf, 0, 256);
			if (rd == -1) {
				break;
			}
			os.write(buf, 0, rd);
		}
		os.flush();

		if (os instanceof ByteArrayOutputStream) {
			buf = ((ByteArrayOutputStream) os).toByteArray();
		}
		
		responseDump = new String(buf);

		inputStream.close();

		return (debugDumpFile != null
				? new FileInputStream(debugDumpFile)
				: new ByteArrayInputStream(buf));
	}
	
	/**
	 * Synchronised with getServiceConnection; it does nothing until the first call has created the
	 * connection.
	 */
	public synchronized void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	
	@Override
	public void call(String soapAction, SoapEnvelope envelope)
			throws IOException, XmlPullParserException {
		call(soapAction, envelope, null);
	}
	
	@Override
	public synchronized ServiceConnection getServiceConnection() throws IOException {
		if (connection == null) {
			connection = new ServiceConnectionSE(proxy, url, timeout);
		}
		return connection;
	}
	
	@Override
	public List call(String soapAction, SoapEnvelope envelope, List headers)
			throws IOException, XmlPullParserException {
		return call(soapAction, envelope, headers, null);
	}
	
	@Override
	public List call(String soapAction, SoapEnvelope envelope, List headers,
			File debugDumpFile)
			throws IOException, XmlPullParserException {
		String soapActionStr = soapAction;

		// A null action is sent as a pair of double quotes.
		if (soapAction == null){
			soapActionStr = "\"\"";
		}

		final byte[] requestData = createRequestData(envelope, "UTF-8");
		// requestDump is kept only in debug mode, and responseDump is cleared so that a dump from
		// an earlier call is not reported for this one.
		requestDump = (debug ? new String(requestData) : null);
		
		responseDump = null;
		
		ServiceConnection connection = getServiceConnection();
		
		List inputHeaders = null;
		
		// KSOAP2 version name
		final String KSOAP_VERSION = "2.6.0+";
	        connection.setRequestProperty("User-Agent", "ksoap2-android/"+ KSOAP_VERSION);
	      
	        // Only envelopes other than SOAP 1.2 get a SOAPAction header; 1.2 uses the
	        // application/soap+xml type below instead.
	        if (envelope.version != SoapEnvelope.VER12){
	            connection.setRequestProperty("SOAPAction", soapActionStr);  
	        }
	        
	        if (envelope.version == SoapEnvelope.VER12){
	            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8"); 
	        } else { 
	           connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");   		
	        }
	        connection.setRequestProperty("Connection", "close");  	
	        connection.setRequestProperty("Accept-Encoding", "gzip");
	        connection.setRequestProperty("Content-Length", ""+ requestData.length);
		// Fixed-length mode streams the body without buffering, and the bytes written must match
		// this count, which is the UTF-8 request length.
		connection.setFixedLengthStreamingMode(requestData.length);
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				HeaderProperty hp = (HeaderProperty) headers.get(i);
				connection.setRequestProperty(hp.getKey(), hp.getValue());
			}
		}
		// Headers and the method are set before openOutputStream, since they cannot change once
		// the body is being written.
		connection.setRequestMethod("POST");
		final OutputStream outputStream = connection.openOutputStream();
		outputStream.write(requestData, 0, requestData.length);
		outputStream.flush();
		outputStream.close();
		
		// get and save the responseCode parameter
		responseCode = connection.getResponseCode();
		
		InputStream inputStream;
		
		boolean gZippedContent = false;
		boolean contentTypeXML = false;
		// 8192 is the buffer size used when the reply has no usable Content-Length.
		int contentLength = 8192;
		try {
			inputHeaders = connection.getResponseProperties();
			// Header names are matched case-insensitively. For Content-Length 1500 the buffer is
			// 1500 bytes, and a non-numeric value restores 8192.
			for (int i = 0; i < inputHeaders.size(); i++) {
				final HeaderProperty headerProperty =
						(HeaderProperty) inputHeaders.get(i);
				if (headerProperty.getKey() != null) {
					if (headerProperty.getKey().equalsIgnoreCase("content-length")) {
						if (headerProperty.getValue() != null) {
							try {
								contentLength = Integer.parseInt(headerProperty.getValue());
							}
							catch (final NumberFormatException nfe) {
								contentLength = 8192;
							}
						}
					}
					if (headerProperty.getKey().equalsIgnoreCase("Content-Type")) {
						final String contentTypeString = headerProperty.getValue();
						if (contentTypeString.contains("xml")) {
							contentTypeXML = true;
						}
					}
					if (headerProperty.getKey().equalsIgnoreCase("Content-Encoding")) {
						final String contentEncodingString = headerProperty.getValue();
						if (contentEncodingString.equalsIgnoreCase("gzip")) {
							gZippedContent = true;
						}
					}
				}
			}
			
			// Only status 200 reads the normal stream. Any other status throws inside this try, so
			// the catch below reads the error stream instead.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				if (gZippedContent) {
					inputStream = getUnZippedInputStream(
							new BufferedInputStream(connection.openInputStream(),
							contentLength));
				}
				else {
					inputStream = new BufferedInputStream(connection.openInputStream(),
							contentLength);
				}
			}
			else {
				throw new IOException("HTTP request failed, HTTP status: " + responseCode);
			}
		}
		catch (final IOException e) {
			// Reached for a non-200 status or for an I/O failure while reading headers or opening
			// the stream; the body is then taken from the error stream.
			if (gZippedContent) {
				inputStream = getUnZippedInputStream(
						new BufferedInputStream(connection.getErrorStream(), contentLength));
			}
			else {
				inputStream = new BufferedInputStream(connection.getErrorStream(), contentLength);
			}
			
			// A non-200 reply whose Content-Type mentions xml falls through and is parsed, so a
			// SOAP fault body still reaches the envelope. Otherwise the connection is closed and
			// the exception is rethrown.
			if ((responseCode != HttpURLConnection.HTTP_OK) && (contentTypeXML == false)) {
				if (debug && (inputStream != null)) {
					inputStream = readDebug(inputStream, contentLength, debugDumpFile);
				}
				
				connection.disconnect();
				
				throw e;
			}
		}
		
		// In debug mode the body is first copied by readDebug, so responseDump holds it before
		// parsing.
		parseResponse(envelope, (debug ? (inputStream = readDebug(inputStream, contentLength,
				debugDumpFile)) : inputStream));
		
		// Returns the response headers as they were read from the connection.
		return inputHeaders;
	}
}
