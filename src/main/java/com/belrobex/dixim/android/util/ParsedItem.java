/*
 * One parsed node's DOM type and text, the element type of MetadataLoader's result lists.
 */
package com.belrobex.dixim.android.util;

public class ParsedItem {
	public int nodeType;
	public String text;
}
