/*
 * Parcelable record of one file transfer task: ids and paths, a status, byte counts, an error code
 * and a mode. Status, counts and error code are volatile so a worker thread can update them while
 * another reads, though a pair such as bytesDone and totalBytes is not read atomically.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.belrobex.dixim.android.nascontrol;

import android.os.Parcel;
import android.os.Parcelable;

public class TransferInfo implements Parcelable {
	public enum TaskStatus {
		WAITING, RUNNING, SUCCEEDED, ERRORED, CANCELED
	}

	private String taskId = null;
	private String remotePath = null;
	private String localPath;
	private volatile TaskStatus status = TaskStatus.WAITING;
	private volatile long bytesDone;
	private volatile long totalBytes;
	private volatile int errorCode = 0;
	/**
	 * Callers decide what the mode means; it is stored and parcelled unchanged.
	 */
	private int mode;

	public TransferInfo(String taskId, String remotePath, String localPath, int mode) {
		this.taskId = taskId;
		this.remotePath = remotePath;
		this.localPath = localPath;
		this.mode = mode;
		this.bytesDone = 0;
		this.totalBytes = 0;
		this.status = TaskStatus.WAITING;
		this.errorCode = 0;
	}

	public long getBytesDone() {
		return bytesDone;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getMode() {
		return mode;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setBytesDone(long bytesDone) {
		this.bytesDone = bytesDone;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(taskId);
		dest.writeString(remotePath);
		dest.writeString(localPath);
		// Status travels as its ordinal, so reordering the TaskStatus constants changes what a
		// parcel decodes to.
		dest.writeInt(status.ordinal());
		dest.writeLong(bytesDone);
		dest.writeLong(totalBytes);
		dest.writeInt(errorCode);
		dest.writeInt(mode);
	}

	public static final Parcelable.Creator<TransferInfo> CREATOR = new Parcelable.Creator<TransferInfo>() {
		@Override
		public TransferInfo createFromParcel(Parcel source) {
			return new TransferInfo(source);
		}

		@Override
		public TransferInfo[] newArray(int size) {
			return new TransferInfo[size];
		}
	};

	/**
	 * Reads in exactly the order writeToParcel writes: three strings, the status, two longs and
	 * two ints; any mismatch would shift every later field.
	 */
	protected TransferInfo(Parcel in) {
		this.status = TaskStatus.WAITING;
		this.errorCode = 0;

		this.taskId = in.readString();
		this.remotePath = in.readString();
		this.localPath = in.readString();

		// Maps ordinals 0–4 in declaration order; an unknown value such as 7 falls back to WAITING
		// instead of throwing as values()[7] would.
		switch (in.readInt()) {
		case 0:
			this.status = TaskStatus.WAITING;
			break;
		case 1:
			this.status = TaskStatus.RUNNING;
			break;
		case 2:
			this.status = TaskStatus.SUCCEEDED;
			break;
		case 3:
			this.status = TaskStatus.ERRORED;
			break;
		case 4:
			this.status = TaskStatus.CANCELED;
			break;
		default:
			this.status = TaskStatus.WAITING;
		}

		this.bytesDone = in.readLong();
		this.totalBytes = in.readLong();
		this.errorCode = in.readInt();
		this.mode = in.readInt();
	}
}
