/*
 * Reads chapter lists from metadata XML for MetadataLoader. parseNodeValue searches the first
 * contentInfo child for content_chapter_info elements and passes each to parseNodeList, which
 * appends one ParsedItem per chapter element to the caller's list.
 */
package com.belrobex.dixim.android.util;

import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChapterParser extends MetadataLoader {

	@Override
	protected int parseNodeList( Node rootNode, List< ParsedItem > itemList ) {
		NodeList list = rootNode.getChildNodes();
		for ( int i = 0; i < list.getLength(); ++i ) {
			Node node = list.item( i );
			if ( node == null ) {
				return itemList.size();
			}
			if ( node.getNodeName().equals( "chapter" ) ) {
				ParsedItem parseItem = new ParsedItem();

				NamedNodeMap attributes = node.getAttributes();
				Node numberAttribute = attributes.getNamedItem( "number" );
				if ( numberAttribute != null ) {
					// A chapter with no number attribute keeps the ParsedItem's default text.
					parseItem.text = numberAttribute.getNodeValue();
				}
				NodeList childList = node.getChildNodes();
				for ( int j = 0; j < childList.getLength(); ++j ) {
					Node child = childList.item( j );
					if ( child == null ) {
						return itemList.size();
					}
					if ( child.getNodeName().equals( "chapter_point" ) ) {
						String nodeValue = getNodeText( child );
						if ( nodeValue != null ) {
							// The text is multiplied by 1000 and truncated, so "1.5" gives 1500;
							// with several chapter_point children the last one wins, and
							// non-numeric text throws NumberFormatException.
							float nodeTime = Float.parseFloat( nodeValue );
							parseItem.nodeType = (int)( nodeTime * 1000 );
						}
					}
				}
				itemList.add( parseItem );
			}
		}

		return itemList.size();
	}

	@Override
	protected String parseNodeValue( Node node, List< ParsedItem > itemList ) {
		NodeList list = node.getChildNodes();
		for ( int i = 0; i < list.getLength(); ++i ) {
			Node childNode = list.item( i );
			if ( childNode == null ) {
				return null;
			}
			if ( childNode.getNodeName().equals( "contentInfo" ) ) {
				// The inner loop reuses the list and index, so scanning ends
				// after the first contentInfo
				list = childNode.getChildNodes();
				for ( i = 0; i < list.getLength(); ++i ) {
					Node chapterNode = list.item( i );
					if ( chapterNode == null ) {
						return null;
					}
					if ( chapterNode.getNodeName().equals( "content_chapter_info" ) ) {
						parseNodeList( chapterNode, itemList );
					}
				}
			}
		}

		return null;
	}

}
