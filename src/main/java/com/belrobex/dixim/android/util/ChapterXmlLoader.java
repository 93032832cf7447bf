/*
 * Fetches a device's chapter XML through the DMP service and turns its Chapter elements into
 * ParsedItem entries. download makes the service call and reports to the listener: onResponse with
 * the raw string on success, onError with ERROR_200 when the result is null, and onError with
 * ERROR_201 on any other exception. On cancellation it only logs. Every exit from download sets
 * task to null. On the parsing side, parseNodeValue finds each ChapterList child and passes it to
 * parseNodeList, which adds one item per Chapter child.
 */
package com.belrobex.dixim.android.util;

import android.util.Log;

import com.belrobex.dixim.android.dmp.IDmpService;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChapterXmlLoader extends MetadataLoader
{
  private IDmpService dmpService = null;
  private String udn = null;

  /**
   * A null service is rejected at once, but udn may be null and is passed unchanged to the service
   * later.
   */
  public ChapterXmlLoader(final IDmpService dmpService, final String udn) {
    if (dmpService == null)
    {
      throw new IllegalArgumentException("IDmpService is null.");
    }

    this.dmpService = dmpService;
    this.udn = udn;
  }

  @Override
  protected int parseNodeList(Node node, List<ParsedItem> list)
  {
    NodeList childNodes = node.getChildNodes();
    // The loop ends at the node-list length or at the first null item. The returned count is the
    // list's full size, so it includes entries that were in the list before this call.
    for (int i = 0; ; i++) {
      if (i >= childNodes.getLength()) {
        return list.size();
      }
      Node subNode = childNodes.item(i);
      if (subNode == null) {
        return list.size();
      }
      if (subNode.getNodeName().equals("Chapter")) {
        ParsedItem parsedItem = new ParsedItem();
        // The chapter element's text goes through TimeUtil.parseDurationMillis into nodeType, and
        // the value of its ID attribute becomes text.
        parsedItem.nodeType = TimeUtil.parseDurationMillis(getNodeText(subNode));
        parsedItem.text = subNode.getAttributes().getNamedItem("ID").getNodeValue();
        list.add(parsedItem);
      }
    }
  }

  @Override
  protected String parseNodeValue(Node node, List<ParsedItem> list)
  {
    NodeList nodeList = node.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node subNode = nodeList.item(i);
      if (subNode == null) {
        break;
      }
      if (subNode.getNodeName().equals("ChapterList")) {
        parseNodeList(subNode, list);
      }
    }
    // Always returns null; the parsed chapters reach the caller only through list.
    return null;
  }

  @Override
  protected Void download(final MetadataListener listener)
  {
    final String resourceUrl = url;
    String value;

    try {
      value = dmpService.getChapterXmlForRegza(udn, resourceUrl);
      
      // Cancellation is checked only after the blocking service call returns. A result that
      // arrives after cancel is then dropped, and the listener gets no callback.
      if (cancelled)
      {
        throw new InterruptedException();
      }

      if (value == null)
      {
        listener.onError(ErrorCodes.ERROR_200);
        task = null;
        return null;
      }
    } catch (InterruptedException e) {
        Log.i(ChapterXmlLoader.class.getSimpleName(), "getChapterXmlForRegza:Canceled.");
        task = null;
        return null;
    } catch (Exception e) {
        listener.onError(ErrorCodes.ERROR_201);
        task = null;
        return null;
    }

    listener.onResponse(value);
    task = null;
    return null;
  }
}
