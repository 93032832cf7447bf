/*
 * Fetches and parses an XML document from one URL as a cancellable call. Cancellation is passed to
 * its own DocumentFetcher, so an HTTP fetch in progress can be cut off.
 */
package com.belrobex.dixim.android.dtcpplus;

import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;

class ControlDocumentCall extends CancellableCallable<Document> {
	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int READ_TIMEOUT_MS = 30000;
	private final DocumentFetcher fetcher = new DocumentFetcher();
	private final URL url;
	
	public ControlDocumentCall(URL url) {
		this.url = url;
	}
	
	@Override
	public void onCancel() {
		fetcher.cancel();
	}
	
	@Override
	public Document compute()
			throws DtcpPlusException, IOException {
		// A call that is cancelled before it runs returns null without opening a connection.
		if (isCancelled()) {
			return null;
		}
		return fetcher.fetch(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
	}
}
