/*
 * Builds one SOAP 1.1 action for a DTCP+ registration service and runs it against a control URL
 * through SoapTransport. The supported actions are list, prepare, register and unregister. Each
 * factory maps its response element to a KvmSerializable class. perform creates the transport and
 * then executes it, while cancel, from another thread, sets a flag and disconnects that transport.
 * Faults become UPnPErrors exceptions, parser errors become DtcpPlusException, timeouts propagate,
 * and other I/O errors become HttpStatusException or InterruptedException after a cancel.
 */
package com.belrobex.dixim.android.dtcpplus;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class DtcpPlusServiceAction {

	public static final int ERROR_401 = 401;
	public static final int ERROR_402 = 402;
	public static final int ERROR_501 = 501;
	public static final int ERROR_800 = 800;
	public static final int ERROR_801 = 801;

    /**
     * Zero-property target for responses that carry no output arguments.
     */
    public static class EmptyResponse implements KvmSerializable {

		@Override
		public Object getProperty(int index) {
			return null;
		}

		@Override
		public int getPropertyCount() {
			return 0;
		}

		@Override
		public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		}

		@Override
		public void setProperty(int index, Object value) {
		}

    }

    /**
     * Holds the single Devices string; every index maps to the same property.
     */
    public static class GetRegisteredDevicesResponse implements KvmSerializable {

    	private String prop;

		@Override
		public Object getProperty(int index) {
			return prop;
		}

		@Override
		public int getPropertyCount() {
			return 1;
		}

		@Override
		public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable prop, PropertyInfo info) {
			info.name = "Devices";
			info.type = PropertyInfo.STRING_CLASS;
		}

		@Override
		public void setProperty(int index, Object prop) {
			this.prop = prop.toString();
		}

    }

    private final SoapObject request;
    private final SoapSerializationEnvelope envelope;

    /**
     * Written by createTransport and read by cancel, both under this object's lock; null until
     * perform runs.
     */
    private SoapTransport transport = null;
    private boolean cancelled = false;

    private DtcpPlusServiceAction(SoapObject request, SoapSerializationEnvelope envelope) {
    	this.request = request;
    	this.envelope = envelope;
    }

    private static SoapSerializationEnvelope createEnvelope(SoapObject request) {
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    	// Turns off ksoap2's extra attributes on the outgoing body.
    	envelope.setAddAdornments(false);
    	envelope.setOutputSoapObject(request);
    	return envelope;
    }

    public static DtcpPlusServiceAction getRegisteredDevices(String serviceType) {
    	SoapObject request = new SoapObject(serviceType, "GetRegisteredDevices");
    	SoapSerializationEnvelope envelope = createEnvelope(request);
    	// Lets ksoap2 deserialize the response element in this namespace into the given class.
    	envelope.addMapping(serviceType, "GetRegisteredDevicesResponse", GetRegisteredDevicesResponse.class);
    	return new DtcpPlusServiceAction(request, envelope);
    }

    public static DtcpPlusServiceAction prepareRegistration(String serviceType) {
    	SoapObject request = new SoapObject(serviceType, "PrepareRegistration");
    	SoapSerializationEnvelope envelope = createEnvelope(request);
    	envelope.addMapping(serviceType, "PrepareRegistrationResponse", EmptyResponse.class);
    	return new DtcpPlusServiceAction(request, envelope);
    }

    public static DtcpPlusServiceAction registerDevice(String serviceType, String deviceId, String deviceName, String dtlaHash) {
    	SoapObject request = new SoapObject(serviceType, "RegisterDevice");
    	// Arguments are serialized in insertion order: DeviceID, DeviceName, DTLADeviceIDHash.
    	request.addProperty("DeviceID", deviceId);
    	request.addProperty("DeviceName", deviceName);
    	request.addProperty("DTLADeviceIDHash", dtlaHash);
    	SoapSerializationEnvelope envelope = createEnvelope(request);
    	envelope.addMapping(serviceType, "RegisterDeviceResponse", EmptyResponse.class);
    	return new DtcpPlusServiceAction(request, envelope);
    }

    public static DtcpPlusServiceAction unregisterDevice(String serviceType, String deviceId, String dtlaHash) {
    	SoapObject request = new SoapObject(serviceType, "UnregisterDevice");
    	request.addProperty("DeviceID", deviceId);
    	request.addProperty("DTLADeviceIDHash", dtlaHash);
    	SoapSerializationEnvelope envelope = createEnvelope(request);
    	envelope.addMapping(serviceType, "UnregisterDeviceResponse", EmptyResponse.class);
    	return new DtcpPlusServiceAction(request, envelope);
    }

    /**
     * Sends the action with a DLNA User-Agent header and returns the envelope's parsed response.
     */
    private static Object invoke(SoapTransport transport, String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
    	transport.debug = false;
    	List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
    	headers.add(new HeaderProperty("User-Agent", "DLNADOC/1.50"));
    	transport.call(soapAction, envelope, headers);
		Object result = envelope.getResponse();
		if (transport.debug) {
			Objects.toString(result);
		}
		return result;
    }

    private static String quoteSoapAction(String namespace, String action) {
		// For namespace "urn:ex:svc" and action "RegisterDevice" this yields
		// "\"urn:ex:svc#RegisterDevice\"", quotes included.
		return '"' + namespace + '#' + action + '"';
    }

	private synchronized void createTransport(URL controlURL) throws InterruptedException {
		// Because this shares cancel's lock, a cancel that already ran prevents the transport from
		// being created. A later cancel sees the transport and can disconnect it.
		if (cancelled)
			throw new InterruptedException();
		transport = new SoapTransport(controlURL.toExternalForm());
	}

    private Object execute(URL controlURL) throws DtcpPlusException, InterruptedException, SocketTimeoutException {
    	String soapAction = quoteSoapAction(request.getNamespace(), request.getName());
		Object result;
		try {
			result = invoke(transport, soapAction, envelope);
			return result;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new DtcpPlusException(e);
		} catch (SoapFault e) {
			throw UPnPErrors.parseFault(e);
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (IOException e) {
			// A cancel disconnects the transport, so the resulting I/O failure is reported as an
			// interruption instead of an HTTP error.
			if (cancelled)
				throw new InterruptedException();
			// Carries the transport's HTTP response code alongside the cause.
			throw new HttpStatusException(e, transport.getResponseCode());
		}
    }

    public synchronized void cancel() {
    	cancelled = true;
    	if (transport != null)
    		transport.disconnect();
    }

    /**
     * Each call builds a fresh transport but reuses the same request and envelope.
     */
    public Object perform(URL controlURL) throws DtcpPlusException, InterruptedException, SocketTimeoutException {
    	createTransport(controlURL);
    	return execute(controlURL);
    }

}
