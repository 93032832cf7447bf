/*
 * Stand-in for the ksoap2 library's org.ksoap2.transport.Transport, written for this project's
 * callers (dtcpplus.SoapTransport, dtcpplus.DtcpPlusServiceAction). The library is not in the
 * registry.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Base of a SOAP transport: the subclass sends the bytes from createRequestData to url and hands
 * the response stream to parseResponse.
 */
public abstract class Transport {
	/** Connect and read timeout in ms when none is given. */
	private static final int DEFAULT_TIMEOUT = 20000;

	protected Proxy proxy;
	protected String url;
	protected int timeout = DEFAULT_TIMEOUT;
	/** When set, the subclass keeps the request and response text in the dumps. */
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public Transport(Proxy proxy, String url) {
		this.proxy = proxy;
		this.url = url;
	}

	public Transport(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public Transport(Proxy proxy, String url, int timeout) {
		this.proxy = proxy;
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * The whole envelope as an XML document in the given encoding.
	 */
	protected byte[] createRequestData(SoapEnvelope envelope, String encoding) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XmlSerializer writer = new KXmlSerializer();
		writer.setOutput(bytes, encoding);
		writer.startDocument(encoding, null);
		envelope.write(writer);
		writer.endDocument();
		writer.flush();
		return bytes.toByteArray();
	}

	/**
	 * Reads the response into the envelope and closes the stream.
	 */
	protected void parseResponse(SoapEnvelope envelope, InputStream inputStream)
			throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(inputStream, null);
			envelope.parse(parser);
		} finally {
			inputStream.close();
		}
	}

	public abstract void call(String soapAction, SoapEnvelope envelope)
			throws IOException, XmlPullParserException;

	@SuppressWarnings("rawtypes")
	public abstract List call(String soapAction, SoapEnvelope envelope, List headers)
			throws IOException, XmlPullParserException;

	@SuppressWarnings("rawtypes")
	public abstract List call(String soapAction, SoapEnvelope envelope, List headers,
			File debugDumpFile) throws IOException, XmlPullParserException;

	public abstract ServiceConnection getServiceConnection() throws IOException;
}
