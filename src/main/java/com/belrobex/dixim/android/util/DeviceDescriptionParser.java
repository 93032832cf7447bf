package com.belrobex.dixim.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DeviceDescriptionParser {
    public static class DtcpInfo {
        public int protocolLevel;

        public String dtcpPlus; // root | device | dlpa:CAP => dtcp-plus:
        public String hasTuner; // root | device | dlpa:CAP => has-tuner:
    }

    /* document string names */
    public static final String MODEL_NAME = "modelName";
    public static final String MODEL_DESCRIPTION = "modelDescription";
    public static final String MANUFACTURER = "manufacturer";
    public static final String MANUFACTURER_URL = "manufacturerURL";
    public static final String PRESENTATION_URL = "presentationURL";

    /** the document nodes */
    private final Document document;

    /**
     * Constructs a new device description parser with the given document
     *
     * @param document
     *            the device description document
     */
    public DeviceDescriptionParser(Document document) {
        this.document = document;
    }

    /**
     * Finds a node by path and returns the value if exists. Looks for the node path step by step and returns the first matching node.
     *
     * @param node
     *            the start node
     * @param nodeNameParts
     *            a list of node names
     * @param index
     *            the current index in the node name array
     * @param attributeName
     *            the attribute to read, or null for the node text
     * @return a value or null
     */
    private static String findValue(Node node, List<String> nodeNameParts, int index, String attributeName) {
        // Each level takes the first child whose name matches and never backtracks. If that child
        // lacks the deeper path, the result is null even when a later sibling has it.
        NodeList childNodes = node.getChildNodes();
        for (int n = 0; n < childNodes.getLength(); n++) {
            Node childNode = childNodes.item(n);
            if (childNode == null) {
                break;
            }
            // Names are compared literally, prefix included, so a step like "dixim:CAP" matches
            // only that exact qualified name. An empty path list throws here.
            if (childNode.getNodeName().equals(nodeNameParts.get(index))) {
                if (index + 1 >= nodeNameParts.size()) {
                    if (attributeName == null) {
                        return getNodeText(childNode);
                    } else {
                        return getAttribute(childNode, attributeName);
                    }
                } else {
                    return findValue(childNode, nodeNameParts, index + 1, attributeName);
                }
            }
        }
        return null;
    }

    /**
     * Getter for the value of an attribute with the given name.
     *
     * @param node
     *            the node with the attribute
     * @param attributeName
     *            the name of the attribute
     * @return the value of the attribute, null if no attribute exists
     */
    private static String getAttribute(Node node, String attributeName) {
        NamedNodeMap namedNodeMap = node.getAttributes();
        if (namedNodeMap != null) {
            Node attributeNode = namedNodeMap.getNamedItem(attributeName);
            if (attributeNode != null) {
                return attributeNode.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Getter for the text content of a node.
     *
     * @param node
     *            the node holding the text
     * @return the text context of the node, null if no text node exists
     */
    private static String getNodeText(Node node) {
        // Only the first text child is returned. Content held only in CDATA or other node types
        // gives null.
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            if (childNode == null) {
                break;
            } else if (childNode.getNodeType() == Node.TEXT_NODE) {
                return childNode.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Calls {@link #findValue(Node, List, int, String)} with the document root as start node and index 0.
     *
     * @return a value or null
     */
    private String query(List<String> location, String attributeName) {
        return findValue(document, location, 0, attributeName);
    }

    /**
     * Parses the given xml description into an document.
     *
     * @param deviceDescription
     *            the xml description as string
     * @return the parsed device description
     * @throws SAXException
     * @throws IOException
     */
    public static DeviceDescriptionParser parse(String deviceDescription) throws IOException, SAXException {
        Document document;
        // The string is re-encoded as UTF-8 bytes before parsing.
        document = DocumentBuilders.newDocumentBuilder(false).parse(new ByteArrayInputStream(deviceDescription.getBytes("UTF-8")));
        return new DeviceDescriptionParser(document);
    }

    /* -------------- GETTERS ---------------- */

    // This extracts V-DMS version from CAP string
    public static String extractVdms(String line) {
        if (line != null) {
            // Entries are not trimmed before the prefix test, so " v-dms..." after a comma does
            // not match. The first non-empty match wins.
            String[] lines = line.split(",");
            for (String l : lines) {

                if (l.startsWith(DeviceDescriptionParser.V_DMS_PREFIX)) {
                    // The 5 drops exactly "v-dms" and keeps what follows. Example: "a,v-dms 2.0"
                    // gives "2.0".
                    l = l.substring(5).trim();

                    if (!l.isEmpty())
                        return l;
                }
            }
        }
        return null;
    }

    public String getDiximCap() {
        List<String> location = new ArrayList<String>();
        location.add("root");
        location.add("device");
        location.add(DeviceDescriptionParser.DIXIM_CAP);
        return query(location, null);
    }

    public String getTshrValue() {
        List<String> location = new ArrayList<>();
        location.add("root");
        location.add("device");
        location.add(DeviceDescriptionParser.DIXIM_CAP);

        String value = query(location, null);
        if (value != null) {
            String[] lines = value.split(",");
            for (String l : lines) {
                if (l.startsWith(DeviceDescriptionParser.TSHR_PREFIX)) {
                    // The 5 drops exactly "tshr:". Example: "tshr: 1.2,x" gives "1.2".
                    l = l.substring(5).trim();
                    if (!l.isEmpty())
                        return l;
                }
            }
        }
        return null;
    }

    public String getVdmsVersion() {
        List<String> location = new ArrayList<>();
        location.add("root");
        location.add("device");
        location.add(DeviceDescriptionParser.DIXIM_CAP);
        return extractVdms(query(location, null));
    }

    public String getDlpaCap() {
        List<String> location = new ArrayList<String>();
        location.add("root");
        location.add("device");
        location.add(DeviceDescriptionParser.DLPA_CAP);
        return query(location, null);
    }

    public String getDiximRemoteDevice() {
        List<String> location = new ArrayList<String>();
        location.add("root");
        location.add("device");
        location.add(DeviceDescriptionParser.DIXIM_IS_REMOTE_DEVICE);
        return query(location, null);
    }

    public String getDlpaRemoteDevice() {
        List<String> location = new ArrayList<String>();
        location.add("root");
        location.add("device");
        location.add(DeviceDescriptionParser.DLPA_IS_REMOTE_DEVICE);
        return query(location, null);
    }

    public String getManufacturer() {
        List<String> location = new ArrayList<>();
        location.add("root");
        location.add("device");
        location.add(DeviceDescriptionParser.MANUFACTURER);
        return query(location, null);
    }

    public String getManufacturerUrl() {
        List<String> location = new ArrayList<>();
        location.add("root");
        location.add("device");
        location.add(DeviceDescriptionParser.MANUFACTURER_URL);
        return query(location, null);
    }

    public String getModelDescription() {
        List<String> location = new ArrayList<>();
        location.add("root");
        location.add("device");
        location.add(DeviceDescriptionParser.MODEL_DESCRIPTION);
        return query(location, null);
    }

    public String getModelName() {
        List<String> location = new ArrayList<>();
        location.add("root");
        location.add("device");
        location.add(DeviceDescriptionParser.MODEL_NAME);
        return query(location, null);
    }

    public String getPresentationUrl() {
        List<String> location = new ArrayList<>();

        location.add("root");
        location.add("device");
        location.add(DeviceDescriptionParser.PRESENTATION_URL);

        return query(location, null);
    }

    public DeviceDescriptionParser.DtcpInfo getDtcpInfo() {
        DeviceDescriptionParser.DtcpInfo dtcpInfo = new DeviceDescriptionParser.DtcpInfo();

        List<String> location = new ArrayList<>();
        location.add("root");
        location.add("device");
        location.add(DeviceDescriptionParser.DLPA_CAP);

        String value = query(location, null);
        if (value != null) {
            String[] lines = value.split(",");
            for (String l : lines) {

                if (l.startsWith(DeviceDescriptionParser.DTCP_PLUS_PREFIX)) {
                    // The 10 drops exactly "dtcp-plus:". A later matching entry overwrites an
                    // earlier one, so the last entry wins here, unlike the first-match getters.
                    l = l.substring(10).trim();

                    if (!l.isEmpty()) {
                        dtcpInfo.protocolLevel = 2;
                        dtcpInfo.dtcpPlus = l;
                    }
                }

                // l may already hold the text left after "dtcp-plus:" was removed, so this test
                // runs on that remainder.
                if (l.startsWith(DeviceDescriptionParser.HAS_TUNER_PREFIX)) {
                    l = l.substring(10).trim();

                    if (!l.isEmpty())
                        dtcpInfo.hasTuner = l;
                }
            }
        }

        // A CAP with only has-tuner, or with an empty dtcp-plus, returns null and the tuner value
        // is lost.
        return dtcpInfo.protocolLevel > 0 ? dtcpInfo : null;
    }

    /**
     * These are compile-time constants, so declaring them after their use is fine.
     */
    private final static String DTCP_PLUS_PREFIX = "dtcp-plus:";
    private final static String HAS_TUNER_PREFIX = "has-tuner:";

    // Prefix of the TSHR version in the CAP string
    private final static String TSHR_PREFIX = "tshr:";

    // Values for extracting V-DMS version from CAP string
    private final static String V_DMS_PREFIX = "v-dms";

    private final static String DIXIM_CAP = "dixim:CAP";
    private final static String DLPA_CAP = "dlpa:CAP";
    private final static String DLPA_IS_REMOTE_DEVICE = "dlpa:IsRemoteDevice";
    private final static String DIXIM_IS_REMOTE_DEVICE = "dixim:IsRemoteDevice";
}
