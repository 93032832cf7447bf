/*
 * Parses DIDL-Lite XML into a DOM and reads values from it. parseDocument turns a string into a
 * Document, or null. findValue and findItemValue walk a path of element names down from the
 * document, taking the first matching child at each level, and return either the last element's
 * text or one of its attributes. getChildElement picks the nth element child, and
 * getLongDescription joins the upnp and arib long descriptions.
 */
package com.belrobex.dixim.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DidlXmlParser {
    /**
     * Returns null when the node has no attribute map or no attribute with that name.
     */
    private static String getAttributeValue(final Node node, final String key) {
        final NamedNodeMap attributes = node.getAttributes();

        if (attributes != null) {
            final Node labelNode = attributes.getNamedItem(key);
            if (labelNode != null) {
                return labelNode.getNodeValue();
            }
        }

        return null;
    }

    /**
     * Only the first text child is returned, so text split by a comment is not joined. A CDATA
     * section has type CDATA_SECTION_NODE, not TEXT_NODE, so content held only in CDATA gives
     * null.
     */
    private static String getTextContent(final Node node) {
        final NodeList cList = node.getChildNodes();

        for (int j = 0; j < cList.getLength(); j++) {
            final Node cNode = cList.item(j);

            if (cNode == null) {
                break;
            }
            if (cNode.getNodeType() == Node.TEXT_NODE) {
                return cNode.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Each matched level advances index and recurses into that child. Only the first child with a
     * matching name is tried, with no backtracking. For keys [DIDL-Lite, item, dc:title], it finds
     * the DIDL-Lite child of the document, then its first item, then that item's first dc:title,
     * and returns its text.
     */
    private static String findValueAt(final Node node, final List<String> keys, int index,
            final String attribute) {
        final NodeList childList = node.getChildNodes();

        for (int i = 0; i < childList.getLength(); i++) {
            final Node childNode = childList.item(i);

            if (childNode == null) {
                return null;
            }
            // getNodeName returns the qualified name, so a key for a prefixed element must include
            // the prefix, as in "dc:title".
            if (childNode.getNodeName().equals(keys.get(index))) {
                // Incrementing index both moves to the next key and tests whether this child was
                // the last path step.
                if (++index >= keys.size()) {
                    if (attribute == null) {
                        return getTextContent(childNode);
                    }
                    return getAttributeValue(childNode, attribute);
                }
                return findValueAt(childNode, keys, index, attribute);
            }
        }
        return null;
    }

    /**
     * An empty keys list throws IndexOutOfBoundsException at keys.get(0).
     */
    public static String findValue(final Document document, final List<String> keys,
            final String attribute) {
        return (findValueAt(document, keys, 0, attribute));
    }

    public static String findItemValue(final Document document, final String objectType,
            final String attribute) {
        final List<String> path = new ArrayList<String>();

        path.add("DIDL-Lite");
        path.add("item");
        // With a null objectType, the path stops at item, so the value is read from the item
        // element itself.
        if (objectType != null) {
            path.add(objectType);
        }

        return (findValue(document, path, attribute));
    }

    public static Document parseDocument(String content) {
        Document document = null;

        // Null or empty content returns null without parsing. The listed parse exceptions are
        // printed and also give null.
        if ((content != null) && (!content.equals(""))) {
            try {
                final DocumentBuilder dbuilder = DocumentBuilders.newDocumentBuilder(false);
                // The string is encoded as UTF-8 bytes before it reaches the parser.
                final ByteArrayInputStream is = new ByteArrayInputStream(content.getBytes("UTF-8"));
                document = dbuilder.parse(is);
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (final SAXException e) {
                e.printStackTrace();
            } catch (final DOMException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return document;
    }

    /**
     * index counts element children only, skipping text and comment nodes. For children [text,
     * <a>, text, <b>], index 1 gives <b>; an index out of range gives null.
     */
    public static Element getChildElement(final Element element, final int index) {
        int searchIndex = 0;
        final NodeList childNodes = element.getChildNodes();

        if (childNodes == null)
            return null;

        for (int i = 0; i < childNodes.getLength(); i++) {
            final Node currentNode = childNodes.item(i);

            if (!(currentNode instanceof Element)) {
                continue;
            }
            if (searchIndex == index) {
                return (Element) currentNode;
            }
            ++searchIndex;
        }

        return null;
    }

    private static ArrayList<String> getElementValues(final Element parent, final String tag) {
        // Searches all descendants in document order and matches the literal qualified name,
        // prefix included. Matched elements without a child node are skipped.
        final NodeList elementList = parent.getElementsByTagName(tag);

        final ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; i < elementList.getLength(); i++) {
            final Element element = (Element) elementList.item(i);
            final Node firstChild = element.getFirstChild();
            final String value = (firstChild == null) ? null : firstChild.getNodeValue();
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * All upnp descriptions come first, then all arib ones, each followed by a blank line. The
     * final trim removes the last separator, and an element with neither kind returns an empty
     * string.
     */
    public static String getLongDescription(final Element parentElement) {
        final StringBuilder stringBuilder = new StringBuilder();

        for (String longDescription : getElementValues(parentElement, "upnp:longDescription")) {
            stringBuilder.append(longDescription);
            stringBuilder.append("\n\n");
        }

        for (String longDescription : getElementValues(parentElement, "arib:longDescription")) {
            stringBuilder.append(longDescription);
            stringBuilder.append("\n\n");
        }

        return (stringBuilder.toString().trim());
    }

}
