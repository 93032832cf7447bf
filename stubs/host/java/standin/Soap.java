/*
 * SOAP 1.1 as UPnP control uses it, shared by the stand-ins that serve control actions
 * (standin.nas.NasDtcpPlus, standin.renderer.RendererStandIn) and the one that sends them
 * (standin.engine.EngineRenderer): the envelope, text escaping, the element inside a Body, and
 * serving one service's control URL with a UPnPError fault for an action that can't be met. It
 * stands in for nothing itself. Test class path only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.nas.NasStandIn;

public final class Soap {
    private static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String CONTROL_NS = "urn:schemas-upnp-org:control-1-0";

    /** A UPnP error the action answers with instead of a result. */
    public static class UpnpError extends Exception {
        final int code;

        public UpnpError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    /** The actions of one service: runs one and returns its out arguments as XML. */
    public interface Service {
        String perform(Element action) throws UpnpError;
    }

    private Soap() {
    }

    /**
     * Serves a control URL: a POSTed action of that service type is performed and answered with its
     * out arguments, a UPnPError (401 for an action of another type) with a fault.
     */
    public static void control(HttpExchange exchange, String serviceType, Service service) throws IOException {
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
            if (!serviceType.equals(action.getNamespaceURI())) {
                throw new UpnpError(401, "Invalid Action");
            }
            result = service.perform(action);
        } catch (UpnpError error) {
            NasStandIn.respond(exchange, 500, "text/xml; charset=\"utf-8\"", envelope(
                    "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"" + CONTROL_NS + "\"><errorCode>" + error.code + "</errorCode>"
                    + "<errorDescription>" + escape(error.getMessage()) + "</errorDescription></UPnPError>"
                    + "</detail></s:Fault>"));
            return;
        }
        NasStandIn.respond(exchange, 200, "text/xml; charset=\"utf-8\"", envelope(
                "<u:" + name + "Response xmlns:u=\"" + serviceType + "\">" + result + "</u:" + name + "Response>"));
    }

    /** The text of the action's argument of that name (may be empty); 402 when it is missing. */
    public static String argument(Element action, String name) throws UpnpError {
        for (Node child = action.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getLocalName())) {
                return child.getTextContent();
            }
        }
        throw new UpnpError(402, "Invalid Args: " + name);
    }

    /** An XML message, parsed namespace aware. */
    public static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** The first element inside the SOAP Body. */
    public static Element bodyElement(byte[] message) throws Exception {
        NodeList bodies = parse(message).getElementsByTagNameNS(ENVELOPE_NS, "Body");
        for (Node child = bodies.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) child;
            }
        }
        throw new IllegalArgumentException("empty Body");
    }

    public static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + ENVELOPE_NS + "\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
