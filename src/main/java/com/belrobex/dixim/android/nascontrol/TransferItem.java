/*
 * List row model for one transfer. Its title is the file name taken from the path, and adapters
 * read its state, progress and error code to draw the status. It is never clickable and reports
 * fixed transfer drawables for its view type and check mark.
 */
package com.belrobex.dixim.android.nascontrol;

import android.graphics.Bitmap;

import java.io.File;

public class TransferItem extends ListItem {
	private String name;
	private String path;
	private int progress;
	public enum TransferState { 
		WAITING, RUNNING, SUCCEEDED, ERRORED, CANCELED
	}
	private TransferState state;
	private int errorCode;
	
	public TransferItem(String path, Bitmap thumbnail) {
		this.path = path;
		// File.getName returns the part after the last separator, so "/sdcard/a/b.mp4" gives
		// "b.mp4", while a path without separators is kept whole.
		this.name = new File(path).getName();
		this.progress = 0;
		this.state = TransferState.WAITING; 
		this.errorCode = 0;
		
		setIcon(thumbnail);
	}

	@Override public boolean isClickable() {
		return false;
	}

	@Override public int getViewType() {
		return R.drawable.transfer_icon;
	}

	@Override public ImageKind getImageKind() {
		return ImageKind.ICON;
	}

	@Override public String getSummary() {
		return path;
	}

	@Override public int getLayoutId() {
		return R.drawable.transfer_check;
	}

	@Override public String getTitle() {
		return name;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getPath() {
		return path;
	}
	
	public int getProgress() {
		return progress;
	}

	public TransferState getState() {
		return state;
	}

	public boolean isErrored() {
		return state == TransferState.ERRORED;
	}
	
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setState(TransferState state) {
		this.state = state;
	}
}
