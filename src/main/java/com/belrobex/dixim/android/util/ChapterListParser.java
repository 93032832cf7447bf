package com.belrobex.dixim.android.util;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a chapter list whose root element is <chapterList>. Each <item> holds a <timeCode> and an
 * <index>, read as ChapterItemParser reads them.
 */
public class ChapterListParser extends ChapterItemParser
{

	@Override
	protected String parseNodeValue(Node root, List<ParsedItem> nodeList) {
		NodeList childList = root.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++)
		{
			Node rootChild = childList.item(i);
			if (rootChild.getNodeName().equals("chapterList"))	// <chapterList>
				parseNodeList(rootChild, nodeList);
		}
		return null;
	}
}
