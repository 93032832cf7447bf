/*
 * Fetches chapter XML for one media item and converts between that XML and lists of ParsedItem,
 * where nodeType holds the chapter position in milliseconds and text holds the title. download
 * hands the XML to the listener. When the id is "MoveContentsFileUDN" it reads the file set by
 * setOutputFile, and otherwise it asks the IDmpService. parseNodeValue walks TSHR, item and
 * tagList down to parseNodeList, which turns each tag into one ParsedItem. buildChapterXml writes
 * such a list back out in the same TSHR layout.
 */
package com.belrobex.dixim.android.util;

import android.text.TextUtils;
import android.util.Log;

import com.belrobex.dixim.android.dmp.IDmpService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChapterFetchTask extends MetadataLoader
{
	/**
	 * Required, since the constructor rejects null, so download calls it without a check.
	 */
	private IDmpService dmpService = null;
	/**
	 * Passed to the service as the media id; the value "MoveContentsFileUDN" switches download to
	 * reading outputFile instead.
	 */
	private String contentsUdn = null;
	private String chapterXml = null;
	private String outputFile = null;
	
	public ChapterFetchTask(IDmpService dmpService, String mediaId) {
		if (dmpService == null)
			throw new IllegalArgumentException("IDmpService is null.");
		this.dmpService = dmpService;
		this.contentsUdn = mediaId;
	}
	
	/**
	 * Tags are numbered from 1. nodeType is in milliseconds, so 3723500 becomes 3723 s, giving
	 * "01:02:03" with the fraction dropped. Titles are escaped for XML.
	 */
	public static String buildChapterXml(List<ParsedItem> data)
	{
		// The "00" pattern pads to at least two digits but never truncates, so 360000000 ms
		// (360000 s, 100 hours) prints as "100:00:00".
		NumberFormat formatter = new DecimalFormat("00");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
        "<TSHR xmlns=\"urn:schemas-belrobex-com:tshr-1-0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n" +
        "<item id=\"\">\n" +
        "<tagList>\n";
		int chapterCount = 1;
		for (ParsedItem item : data) {
			xml += "<tag id=\"" + chapterCount + "\" type=\"Chapter\">\n";
			// Integer division drops the fraction, e.g. 59999 ms gives 59 s and "00:00:59".
			int seconds = item.nodeType / 1000;
			int hour = seconds / 3600;
			int min = seconds % 3600 / 60;
			seconds = seconds % 60;
			xml += "<posTime>" + formatter.format(hour) + ":"
				+ formatter.format(min) + ":" + formatter.format(seconds) + "</posTime>\n";
			// A null title becomes an empty dc:title element rather than the text "null".
			String title = item.text != null ? TextUtils.htmlEncode(item.text) : "";
			xml += "<dc:title>" + title + "</dc:title>\n";
			xml += "</tag>\n";
			chapterCount++;
		}
		xml += "</tagList>\n</item>\n</TSHR>\n";
		return xml;
	}

	/**
	 * Adds one ParsedItem per tag child of tagList, even when it lacks posTime or dc:title.
	 * Returns the list's total size, which also counts items that were already in the list.
	 */
	@Override
	protected int parseNodeList(Node root, List<ParsedItem> nodeList) {
		
		NodeList childList = root.getChildNodes();		
		
		for (int i = 0; i < childList.getLength(); i++)
		{
			Node rootChild = childList.item(i);
			if (rootChild == null)
				return nodeList.size();

			if (rootChild.getNodeName().equals("tag"))
			{
				ParsedItem currentNode = new ParsedItem();
				
				NodeList tshrList = rootChild.getChildNodes();	
				for(int j = 0; j < tshrList.getLength(); j++)
				{
					Node tagsNode = tshrList.item(j);
					if (tagsNode.getNodeName().equals("posTime"))
					{
						// Stored through TimeUtil.parseDurationMillis into nodeType, the field
						// buildChapterXml reads back as milliseconds.
						currentNode.nodeType = TimeUtil.parseDurationMillis(getNodeText(tagsNode));
					}
					else if (tagsNode.getNodeName().equals("dc:title"))
					{
						currentNode.text = getNodeText(tagsNode);
					}
				}
				
				nodeList.add(currentNode);
			}				
		}		
		return nodeList.size();
	}

	/**
	 * Recurses through TSHR and item elements and hands each tagList found to parseNodeList;
	 * results go only into nodeList, and the return value is always null.
	 */
	@Override
	protected String parseNodeValue(Node root, List<ParsedItem> nodeList) {
		NodeList childList = root.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++)
		{
			Node rootChild = childList.item(i);
			if (rootChild == null)
				return null; 
			
			if (rootChild.getNodeName().equals("TSHR"))
			{
				parseNodeValue(rootChild, nodeList);				
			}
			else if (rootChild.getNodeName().equals("item"))
			{				
				parseNodeValue(rootChild, nodeList);				
			} 
			else	if (rootChild.getNodeName().equals("tagList"))
			{
				parseNodeList(rootChild, nodeList);
			}
		}
		
		return null;	
	}	
	
	@Override
	protected Void download(MetadataListener listener) {
		chapterXml = url;
		// In this branch the listener receives the whole file as one string; a missing file maps
		// to ERROR_NOT_FOUND and other read errors to ERROR_CANCELED_IO. With no output file set
		// nothing is reported, and task is left unchanged on this path.
		if (contentsUdn != null && contentsUdn.equals("MoveContentsFileUDN"))
		{
			if (outputFile != null)
			{
				FileInputStream fStream = null;
				try {
					fStream = new FileInputStream(outputFile);
					byte [] buffer = new byte[fStream.available()];
					fStream.read(buffer);
					listener.onResponse(new String(buffer));
				} catch (FileNotFoundException e) {
					listener.onError(ErrorCodes.ERROR_NOT_FOUND);
				} catch (IOException e) {
					listener.onError(ErrorCodes.ERROR_CANCELED_IO);
				} finally {
					if (fStream != null) {
						try {
							fStream.close();
						} catch (IOException e) {
						}
					}
				}
			}
			return null;
		}
		String xml;
		try {
			xml = dmpService.getChapterXmlForDiximServer(contentsUdn, chapterXml);
			// cancelled is checked only after the blocking service call returns, so a cancel
			// during the call still waits for it; the reply is then dropped without any listener
			// call.
			if (cancelled)
				throw new InterruptedException();
			if (xml == null) {
				listener.onError(ErrorCodes.ERROR_EMPTY);
				task = null;
				return null;
			}
		} catch (InterruptedException e) {	// Canceled.
			Log.i(ChapterFetchTask.class.getSimpleName(), "getChapterXmlForDiximServer:Canceled.");
			task = null;
			return null;
		} catch (Exception e) {
			listener.onError(ErrorCodes.ERROR_TIMEOUT);
			task = null;
			return null;
		} 
		// task is cleared on each return of the service branch, whether success, empty reply,
		// cancel or error.
		listener.onResponse(xml);
		task = null;
		return null;
	}
	
	public void setOutputFile(String fileName)
	{
		outputFile = fileName;
	}
}
