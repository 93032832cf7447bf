package com.belrobex.dixim.android.util;

/**
 * Holds one ChapterListener reference, which may be null.
 */
public class ListenerHolder2 {
	private ChapterListener listener;
	public ListenerHolder2(ChapterListener listener) { this.listener = listener; }
	public ChapterListener getListener() { return listener; }
}
