/*
 * Stand-in for the ksoap2 library's org.ksoap2.SoapEnvelope, written for this project's callers
 * (dtcpplus.SoapTransport, dtcpplus.DtcpPlusServiceAction). The library is not in the registry.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the Envelope and Body around the request and reads them around the response. A Fault in
 * the response body is kept as a SoapFault; any other body element is read by the subclass.
 */
public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	protected static final String ENV_11 = "http://schemas.xmlsoap.org/soap/envelope/";
	protected static final String ENV_12 = "http://www.w3.org/2003/05/soap-envelope";
	protected static final String ENCODING_STYLE = "http://schemas.xmlsoap.org/soap/encoding/";

	public int version;
	/** Envelope namespace of this version. */
	protected final String env;
	/** The object written into the request body. */
	protected Object bodyOut;
	/** What the response body held: a SoapFault, the subclass's object, or null for an empty body. */
	protected Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
		this.env = (version == VER12) ? ENV_12 : ENV_11;
	}

	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("s", env);
		writer.startTag(env, "Envelope");
		writer.attribute(env, "encodingStyle", ENCODING_STYLE);
		writer.startTag(env, "Body");
		writeBody(writer);
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
	}

	/**
	 * Reads a whole response document. The parser must be namespace aware.
	 */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = null;
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, env, "Envelope");
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			if (env.equals(parser.getNamespace()) && "Body".equals(parser.getName())) {
				parseBody(parser);
			} else {
				skipElement(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, env, "Envelope");
	}

	/**
	 * Reads the first element of the Body; later elements are skipped. Leaves the parser on the
	 * Body end tag.
	 */
	private void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.nextTag() != XmlPullParser.START_TAG) {
			return;
		}
		if (env.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
			bodyIn = readFault(parser);
		} else {
			bodyIn = readBodyElement(parser);
		}
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			skipElement(parser);
		}
	}

	/**
	 * SOAP 1.1 fault: faultstring and detail are kept, other children are skipped.
	 */
	private SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
		String faultstring = null;
		Node detail = null;
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			if ("faultstring".equals(parser.getName())) {
				faultstring = readText(parser);
			} else if ("detail".equals(parser.getName())) {
				detail = readElement(parser);
			} else {
				skipElement(parser);
			}
		}
		return new SoapFault(faultstring, detail);
	}

	protected abstract void writeBody(XmlSerializer writer) throws IOException;

	/**
	 * Called on the start tag of the body element; must leave the parser on its end tag.
	 */
	protected abstract Object readBodyElement(XmlPullParser parser)
			throws IOException, XmlPullParserException;

	/**
	 * Builds a kdom element from the current start tag down to its end tag (elements and text).
	 */
	protected static Element readElement(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		Element element = new Element();
		element.setNamespace(parser.getNamespace());
		element.setName(parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			element.setAttribute(parser.getAttributeNamespace(i), parser.getAttributeName(i),
					parser.getAttributeValue(i));
		}
		int type;
		while ((type = parser.next()) != XmlPullParser.END_TAG) {
			if (type == XmlPullParser.START_TAG) {
				element.addChild(Node.ELEMENT, readElement(parser));
			} else if (type == XmlPullParser.TEXT) {
				element.addChild(Node.TEXT, parser.getText());
			}
		}
		return element;
	}

	/**
	 * The text directly inside the current element (nested elements are skipped).
	 */
	protected static String readText(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		StringBuilder text = new StringBuilder();
		int type;
		while ((type = parser.next()) != XmlPullParser.END_TAG) {
			if (type == XmlPullParser.START_TAG) {
				skipElement(parser);
			} else if (type == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		return text.toString();
	}

	protected static void skipElement(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int type = parser.next();
			if (type == XmlPullParser.START_TAG) {
				depth++;
			} else if (type == XmlPullParser.END_TAG) {
				depth--;
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
	}
}
