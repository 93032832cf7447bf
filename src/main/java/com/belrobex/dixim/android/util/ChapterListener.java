package com.belrobex.dixim.android.util;

import java.util.EventListener;

/**
 * Listener for fetching Chapters.
 */
public interface ChapterListener extends EventListener {
	/**
	 * Receives the outcome of a chapter fetch.
	 */
	void onChapterResult(ChapterResult result);
}
