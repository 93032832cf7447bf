package com.belrobex.dixim.android.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Makes DOM builders for the XML parsers of the app.
 */
public class DocumentBuilders {

    /**
     * Returns a new DocumentBuilder, namespace-aware or not. A factory with the default settings
     * always has a builder, so a configuration failure is thrown as an IllegalStateException.
     */
    public static DocumentBuilder newDocumentBuilder(boolean namespaceAware) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        try {
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
