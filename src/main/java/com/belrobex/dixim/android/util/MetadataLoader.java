/*
 * Fetches chapter metadata for a media item over HTTP for parsing into ParsedItem lists. create
 * checks the server device and the item to pick a loader subclass and its URL, then starts it.
 * start runs download on an AsyncTask, which joins the lines read from the URL and passes the
 * text, or a negative error code, to the listener on that background thread.
 */
package com.belrobex.dixim.android.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.belrobex.dixim.android.dmp.DmpDevice;
import com.belrobex.dixim.android.dmp.IDmpService;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class MetadataLoader {

	/**
	 * Negative codes for onError; create sends the first two and download the other three.
	 */
	protected static final int ERROR_NO_SERVICE = -1;
	protected static final int ERROR_REMOTE = -2;
	protected static final int ERROR_REQUEST = -3;
	protected static final int ERROR_IO = -4;
	protected static final int ERROR_EMPTY = -5;

	protected AsyncTask<Void, Void, Void> task = null;
	protected boolean cancelled = false;
	protected String url = null;

	public static interface MetadataListener {
		public void onResponse(String xml);
		public void onError(int errorCode);
	}

	/**
	 * A null listener yields null with only a log line; a null service or a failed device lookup
	 * reports an error and returns null; a loader returned with a null URL was never started.
	 */
	public static MetadataLoader create(IDmpService service, MediaItem content, MetadataListener listener) {
		if (listener == null) {
			Log.e(MetadataLoader.class.getSimpleName(), "listener is null");
			return null;
		}
		if (service == null) {
			listener.onError(ERROR_NO_SERVICE);
			return null;
		}

		MetadataLoader parser = null;
		DmpDevice device;
		try {
			device = service.getUpnpDeviceInfo(content.getDeviceUdn());
		} catch (RemoteException e) {
			listener.onError(ERROR_REMOTE);
			return null;
		}

		// A missing device, or one passing the first device check, gets a fetch task; for a
		// missing device the output goes beside the resource, so /a/b/video.mp4 gives
		// /a/b/chapterList.xml.
		if (device == null || isDiximDevice(device)) {
			ChapterFetchTask loader = new ChapterFetchTask(service, content.getDeviceUdn());
			if (device == null) {
				String parentPath = new File(content.getResourceUrl()).getParent();
				loader.setOutputFile(Uri.parse(parentPath + "/chapterList.xml").getPath());
			}
			String url = content.getObjectId();
			// The object id serves as the URL; the cast is needed because setUrl is private to
			// MetadataLoader and not a member of the subclass.
			if (url != null) {
				((MetadataLoader) loader).setUrl(url);
				loader.start(listener);
			}
			return loader;
		}

		if (isToshibaDevice(device)) {
			MetadataLoader loader = new ChapterXmlLoader(service, content.getDeviceUdn());
			String url = content.getObjectId();
			if (url != null) {
				loader.setUrl(url);
				loader.start(listener);
			}
			return loader;
		} else {
			// chapterList要素を持つresourceを取り出す
			String url = null;
			String targetUri = content.getResourceUrl();
			List<DlnaResource> resources = content.getResources();
			for (DlnaResource resource : resources) {
				if (targetUri != null && targetUri.equals(resource.getUri())) {
					url = resource.getChapterList();
					break;
				}
			}
			// A chapter list on the resource matching the item's URL comes first, then the item's
			// chapter info, then its chapter list; with none of them, null is returned and the
			// listener hears nothing.
			if (url != null) {
				parser = new ChapterItemParser();
				parser.setUrl(url);
				parser.start(listener);
				return parser;
			} else if (content.getChapterInfo() != null) {
				parser = new ChapterParser();
				url = content.getChapterInfo();
			} else if (content.getChapterList() != null) {
				parser = new ChapterListParser();
				url = content.getChapterList();
			}
			if (parser != null && url != null) {
				parser.setUrl(url);
				parser.start(listener);
			}
			return parser;
		}
	}

	private static boolean isDiximDevice(DmpDevice device) {
		if (device == null) {
			return false;
		}

		if (device.getProperty("dixim:tshr") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Upper-cases the manufacturer property before comparing, so any letter case of the name
	 * matches; a missing property gives false.
	 */
	private static boolean isToshibaDevice(DmpDevice device) {
		if (device == null) {
			return false;
		}
		String manufacturerName = device.getProperty("manufacturer");
		if (manufacturerName == null) {
			return false;
		}
		if ("TOSHIBA".equals(manufacturerName.toUpperCase())) {
			return true;
		}
		return false;
	}

	private void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Interrupts the task and sets cancelled, which download checks after each line, so the fetch
	 * ends without any listener call.
	 */
	public void cancel() {
		this.cancelled = true;
		if (this.task != null) {
			this.task.cancel(true);
		}
		this.task = null;
	}

	public boolean start(final MetadataListener listener) {
		if (this.task != null) {
			this.task.cancel(true);
		}
		this.cancelled = false;
		this.task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return MetadataLoader.this.download(listener);
			}
        };
        this.task.execute();
        return true;
	}

	protected Void download(MetadataListener listener) {
		if (listener == null) {
			Log.e(MetadataLoader.class.getSimpleName(), "listener is null");
			return null;
		}

		// Lines are appended with no separator, so lines <a> and </a> become <a></a>; connect and
		// read each time out after 1000 ms.
		HttpLineReader reader = new HttpLineReader();
		reader.setConnectTimeout(1000);
		reader.setReadTimeout(1000);
		if (!reader.open("GET", url)) {
			listener.onError(ERROR_REQUEST);
			return null;
		}
		StringBuilder sb = new StringBuilder();
		while (true) {
			String str;
			try {
				str = reader.readLine();
				if (str == null) {
					break;
				}
				if (this.cancelled) {
					throw new InterruptedException();
				}
				sb.append(str);
			} catch (InterruptedException e) {
				e.printStackTrace();
				reader.close();
				return null;
			} catch (Exception e) {
				listener.onError(ERROR_IO);
				e.printStackTrace();
				reader.close();
				return null;
			}
		}
		String xml = sb.toString();

		reader.close();

		if (xml.isEmpty()) {
			listener.onError(ERROR_EMPTY);
			return null;
		}

		listener.onResponse(xml);

		// Only the success path clears task; the error and cancel paths leave it for the next
		// cancel or start.
		this.task = null;
		return null;
	}

	/**
	 * Returns the first direct child of TEXT_NODE type, so CDATA sections and text inside nested
	 * elements are not read.
	 */
	protected String getNodeText(Node node) {
		Node childNode;
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			childNode = nodeList.item(i);
			if (childNode == null) {
				break;
			}
			if (childNode.getNodeType() == Node.TEXT_NODE) {
				return childNode.getNodeValue();
			}
		}
		return null;
	}

	protected abstract int parseNodeList(Node node, List<ParsedItem> parsedItems);
	protected abstract String parseNodeValue(Node node, List<ParsedItem> parsedItems);

	/**
	 * The list is cleared only after the XML parses, so on failure it keeps its old items; true
	 * means the XML parsed, even when nothing was added.
	 */
	public boolean parseChapterList(String xml, List<ParsedItem> parsedItems) {

		Document document = DidlXmlParser.parseDocument(xml);
		if (document == null) {
			return false;
		}

		// チャプター情報を解析する
		parsedItems.clear();
		parseNodeValue(document, parsedItems);

		return true;
	}
}
