/*
 * DTCP+ part of the NAS stand-in (standin.nas.NasStandIn); it replaces the local-registration
 * side of a NAS's firmware. The box's description lists an X_DtcpPlus service and an RSRegiSocket
 * address (standin/nas-description.xml); this class answers the service's SOAP 1.1 actions
 * (PrepareRegistration, RegisterDevice, UnregisterDevice, GetRegisteredDevices) at its control
 * URL, keeps the registered devices in memory and accepts TCP connections on the RSRegiSocket
 * port. A request that can't be met gets a UPnPError fault. Settings: dtcpplus.controlPath,
 * dtcpplus.regiSocketPort, dtcpplus.maxDevices.
 */
package standin.nas;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NasDtcpPlus {
    private static final String SERVICE_TYPE = "urn:schemas-dlpa-jp:service:X_DtcpPlus:1";
    private static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String CONTROL_NS = "urn:schemas-upnp-org:control-1-0";
    private static final String REGISTRATION_NS = "urn:schemas-dlpa-jp:localregistration-1-0";

    /** A UPnP error the action answers with instead of a result. */
    private static class UpnpError extends Exception {
        final int code;

        UpnpError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private static class Device {
        final String name;
        final String idHash;

        Device(String name, String idHash) {
            this.name = name;
            this.idHash = idHash;
        }
    }

    private final int maxDevices;
    /** Registered devices by DeviceID, in registration order. */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** Set by PrepareRegistration, taken by the next RegisterDevice. */
    private boolean prepared;

    private NasDtcpPlus(int maxDevices) {
        this.maxDevices = maxDevices;
    }

    public static void install(NasStandIn box) throws IOException {
        NasDtcpPlus service = new NasDtcpPlus(Integer.parseInt(box.get("dtcpplus.maxDevices")));
        box.handle(box.get("dtcpplus.controlPath"), service::control);
        box.closeWith(listenRegiSocket(
                new InetSocketAddress(box.address(), Integer.parseInt(box.get("dtcpplus.regiSocketPort")))));
    }

    /** The sink's end of DTCP registration: each connection is accepted and closed. */
    private static ServerSocket listenRegiSocket(InetSocketAddress address) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(address);
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket connection = server.accept()) {
                    connection.shutdownOutput();
                } catch (SocketException closed) {
                    return;
                } catch (IOException e) {
                    // The peer went away; take the next one.
                }
            }
        }, "nas-standin-regisocket-" + address);
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private void control(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            NasStandIn.respond(exchange, 405, "text/plain", "POST only");
            return;
        }
        Element action;
        try (InputStream in = exchange.getRequestBody()) {
            action = bodyElement(NasStandIn.readAll(in));
        } catch (Exception e) {
            NasStandIn.respond(exchange, 400, "text/plain", "not a SOAP request");
            return;
        }
        String name = action.getLocalName();
        String result;
        try {
            result = perform(action);
        } catch (UpnpError error) {
            NasStandIn.respond(exchange, 500, "text/xml; charset=\"utf-8\"", envelope(
                    "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"" + CONTROL_NS + "\"><errorCode>" + error.code + "</errorCode>"
                    + "<errorDescription>" + escape(error.getMessage()) + "</errorDescription></UPnPError>"
                    + "</detail></s:Fault>"));
            return;
        }
        NasStandIn.respond(exchange, 200, "text/xml; charset=\"utf-8\"", envelope(
                "<u:" + name + "Response xmlns:u=\"" + SERVICE_TYPE + "\">" + result + "</u:" + name + "Response>"));
    }

    /** Runs one action; returns its out arguments as XML. */
    private synchronized String perform(Element action) throws UpnpError {
        if (!SERVICE_TYPE.equals(action.getNamespaceURI())) {
            throw new UpnpError(401, "Invalid Action");
        }
        switch (action.getLocalName()) {
            case "PrepareRegistration":
                prepared = true;
                return "";
            case "RegisterDevice": {
                String id = argument(action, "DeviceID");
                Device device = new Device(argument(action, "DeviceName"), argument(action, "DTLADeviceIDHash"));
                if (!prepared) {
                    throw new UpnpError(501, "Action Failed: registration not prepared");
                }
                prepared = false;
                if (!devices.containsKey(id) && devices.size() >= maxDevices) {
                    throw new UpnpError(803, "Registration rejected: " + maxDevices + " devices registered");
                }
                devices.put(id, device);
                return "";
            }
            case "UnregisterDevice": {
                String id = argument(action, "DeviceID");
                argument(action, "DTLADeviceIDHash");
                if (devices.remove(id) == null) {
                    throw new UpnpError(801, "Device not registered");
                }
                return "";
            }
            case "GetRegisteredDevices": {
                StringBuilder list = new StringBuilder("<Devices xmlns=\"" + REGISTRATION_NS + "\">");
                for (Map.Entry<String, Device> entry : devices.entrySet()) {
                    list.append("<Device><ID>").append(escape(entry.getKey()))
                            .append("</ID><Name>").append(escape(entry.getValue().name))
                            .append("</Name><DTLADeviceIDHash>").append(escape(entry.getValue().idHash))
                            .append("</DTLADeviceIDHash></Device>");
                }
                list.append("</Devices>");
                return "<Devices>" + escape(list.toString()) + "</Devices>";
            }
            default:
                throw new UpnpError(401, "Invalid Action");
        }
    }

    /** The text of the action's child element of that name; 402 when it is missing or empty. */
    private static String argument(Element action, String name) throws UpnpError {
        for (Node child = action.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getLocalName())
                    && !child.getTextContent().isEmpty()) {
                return child.getTextContent();
            }
        }
        throw new UpnpError(402, "Invalid Args: " + name);
    }

    /** The first element inside the SOAP Body. */
    private static Element bodyElement(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        NodeList bodies = document.getElementsByTagNameNS(ENVELOPE_NS, "Body");
        for (Node child = bodies.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) child;
            }
        }
        throw new IllegalArgumentException("empty Body");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"" + ENVELOPE_NS + "\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
