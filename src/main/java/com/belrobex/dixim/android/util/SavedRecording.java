/*
 * Extends a ProgressItem with the directory where a recording was saved, an optional file name, a
 * source type and a play mode. Both public constructors fill the total size from getSize when
 * present, and otherwise estimate it from getIndex and getByteSize.
 */
package com.belrobex.dixim.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A saved recording inside the download/saved directory.
 */
public class SavedRecording extends ProgressItem implements Parcelable {

    private String savedDirectory;
    private String savedFileName;
    /**
     * Stays 0 when the two-argument constructor is used.
     */
    private int sourceType = 0;
    private int playMode = 0;
    
    public SavedRecording(MediaItem item, String dir) {
        super(item);
        if (dir == null)
            throw new IllegalArgumentException("Saved Directroy is null");
        savedDirectory = dir;
        if (getSize() != null)
            setTotalSize(getSize());	// auto fill 'TotalSize' value.
        // Applies only when the total is still 0 and both values are non-zero, e.g. index 600 and
        // byte size 2000 give 600 * 2000 / 1000 = 1200.
        if (getTotalSize().longValue() == 0 && getIndex() != 0 && getByteSize() != 0)
        {
        	long ts = getIndex() * getByteSize() / 1000;
        	setTotalSize(ts);
        }
    }
    public SavedRecording(MediaItem item, String dir, int sourceType) {
        super(item);
        if (dir == null)
            throw new IllegalArgumentException("Saved Directroy is null");
        savedDirectory = dir;
        this.sourceType = sourceType;
        if (getSize() != null)
            setTotalSize(getSize());	// auto fill 'TotalSize' value.
        if (getTotalSize().longValue() == 0 && getIndex() != 0 && getByteSize() != 0)
        {
        	long ts = getIndex() * getByteSize() / 1000;
        	setTotalSize(ts);
        }

    }
    /**
     * Checks only the directory, not whether the saved file exists in it.
     */
    public boolean isSavedDirectoryWritable() {
    	return new File(getSavedDirectory()).canWrite();
    }
    
    /**
     * Reads in the order writeToParcel wrote. sourceType and playMode are not in the parcel, so a
     * rebuilt copy has both at 0, and the directory gets no null check here.
     */
    protected SavedRecording(Parcel in) {
    	super(in);
        savedDirectory = in.readString();
        savedFileName = in.readString();
    }
    public int getSourceType() {
    	return sourceType;
    }
    public int getPlayMode() {
    	return playMode;
    }
    public String getSavedDirectory() {
    	return savedDirectory;
    }
    public String getSavedFileName() {
    	// Returns "" rather than null before a name is set, so callers can join it into a path
    	// without a check.
    	if (savedFileName == null)
    		return "";
    	return savedFileName;
    }
    public void setPlayMode(int mode) {
    	playMode = mode;
    }
    public void setSavedFileName(String name) {
    	savedFileName = name;
    }

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(savedDirectory);
		dest.writeString(savedFileName);
	}
	
	public static final Parcelable.Creator<SavedRecording> CREATOR
	  = new Parcelable.Creator<SavedRecording>() {
	  @Override
	  public SavedRecording createFromParcel(Parcel in) {
	    return new SavedRecording(in);
	  }
	
	  @Override
	  public SavedRecording[] newArray(int size) {
	    return new SavedRecording[size];
	  }
	};
}
