/*
 * Parses chapter XML shaped as result, chapterList and item elements into ParsedItem entries. The
 * position comes from timeCode into nodeType and the label from index into text. It follows the
 * same list-filling contract of MetadataLoader: parseNodeValue finds each chapterList and
 * parseNodeList appends the items.
 */
package com.belrobex.dixim.android.util;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChapterItemParser extends MetadataLoader
{

	@Override
	protected int parseNodeList(Node root, List<ParsedItem> nodeList) {
		NodeList childList = root.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++)
		{
			Node rootChild = childList.item(i);
			if (rootChild == null)
				return nodeList.size();
			
			if (rootChild.getNodeName().equals("item"))
			{
				ParsedItem currentNode = new ParsedItem();
				NodeList tshrList = rootChild.getChildNodes();
				for (int j = 0; j < tshrList.getLength(); j++)
				{
					Node tagsNode = tshrList.item(j);
					// A null child stops the whole parse before the current item is added,
					// returning the count so far.
					if (tagsNode == null)
						return nodeList.size();
					
					if (tagsNode.getNodeName().equals("timeCode"))
					{
						currentNode.nodeType = TimeUtil.parseDurationMillis(getNodeText(tagsNode));
					}
					else if (tagsNode.getNodeName().equals("index"))
					{
						currentNode.text = getNodeText(tagsNode);
					}
				}
				nodeList.add(currentNode);
			}
		}
		return nodeList.size();
	}

	@Override
	protected String parseNodeValue(Node root, List<ParsedItem> nodeList) {
		NodeList childList = root.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++)
		{
			Node rootChild = childList.item(i);
			if (rootChild == null)
				return null;
			
			// Only chapterList elements directly under result are read; other children are
			// skipped.
			if (rootChild.getNodeName().equals("result"))
			{
				// the outer loop continues over the children of <result> with the same index.
				childList = rootChild.getChildNodes();
				for (i = 0; i < childList.getLength(); i++)
				{
					Node childNode = childList.item(i);
					if (childNode == null)
						return null;
					
					if (childNode.getNodeName().equals("chapterList"))	// <chapterList>
						parseNodeList(childNode, nodeList);
				}
			}
		}
		return null;
	}	
}
