/*
 * Wraps one ChapterListener so it can be passed along and read back unchanged.
 */
package com.belrobex.dixim.android.util;

public class ChapterListenerHolder {
	private ChapterListener listener;
	public ChapterListenerHolder(ChapterListener listener) { this.listener = listener; }
	public ChapterListener getListener() { return listener; }
}
