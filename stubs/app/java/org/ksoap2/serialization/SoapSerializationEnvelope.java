/*
 * Stand-in for the ksoap2 library's org.ksoap2.serialization.SoapSerializationEnvelope, written
 * for this project's callers (dtcpplus.DtcpPlusServiceAction). The library is not in the registry.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Request: the SoapObject as an element in its namespace, each property as an unqualified child
 * element holding the value's text, in add order. Response: the body element is looked up by
 * namespace and name among the mappings, an instance of the mapped class is made, and each child
 * element whose name matches a property name is set to its text.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String REQUEST_PREFIX = "u";
	private static final String ENCODING_PREFIX = "c";

	private final Map<String, Class<?>> mappings = new HashMap<String, Class<?>>();
	/** Adornments are the id and root attributes on the request element. */
	private boolean addAdornments = true;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setAddAdornments(boolean addAdornments) {
		this.addAdornments = addAdornments;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void addMapping(String namespace, String name, Class<?> type) {
		mappings.put(qualifiedName(namespace, name), type);
	}

	/**
	 * Throws the fault the response carried; otherwise null when the response has no property and
	 * its one property when it has.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		KvmSerializable response = (KvmSerializable) bodyIn;
		if ((response == null) || (response.getPropertyCount() == 0)) {
			return null;
		}
		return response.getProperty(0);
	}

	private static String qualifiedName(String namespace, String name) {
		return '{' + (namespace == null ? "" : namespace) + '}' + name;
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		writer.setPrefix(REQUEST_PREFIX, request.getNamespace());
		if (addAdornments) {
			writer.setPrefix(ENCODING_PREFIX, ENCODING_STYLE);
		}
		writer.startTag(request.getNamespace(), request.getName());
		if (addAdornments) {
			writer.attribute(null, "id", "o0");
			writer.attribute(ENCODING_STYLE, "root", "1");
		}
		for (int i = 0; i < request.propertyNames.size(); i++) {
			String name = request.propertyNames.get(i);
			Object value = request.propertyValues.get(i);
			writer.startTag(null, name);
			writer.text(value == null ? "" : value.toString());
			writer.endTag(null, name);
		}
		writer.endTag(request.getNamespace(), request.getName());
	}

	@Override
	protected Object readBodyElement(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		String name = qualifiedName(parser.getNamespace(), parser.getName());
		Class<?> type = mappings.get(name);
		if (type == null) {
			throw new XmlPullParserException("no mapping for response element " + name, parser, null);
		}
		KvmSerializable response;
		try {
			response = (KvmSerializable) type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new XmlPullParserException("cannot create " + type.getName(), parser, e);
		}
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			int index = findProperty(response, parser.getName());
			if (index < 0) {
				skipElement(parser);
			} else {
				response.setProperty(index, readText(parser));
			}
		}
		return response;
	}

	private static int findProperty(KvmSerializable object, String name) {
		Hashtable<Object, Object> properties = new Hashtable<Object, Object>();
		for (int i = 0; i < object.getPropertyCount(); i++) {
			PropertyInfo info = new PropertyInfo();
			object.getPropertyInfo(i, properties, info);
			if (name.equals(info.name)) {
				return i;
			}
		}
		return -1;
	}
}
