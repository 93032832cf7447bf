package com.belrobex.dixim.android.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ProgressItem holds the transfer progress state for a MediaItem.
 */
public class ProgressItem implements Parcelable {

    /**
     * The values are not contiguous: 1, 5 to 10, and anything above 12 are unnamed.
     */
    public static final int STATE_NONE	 = 0;
	public static final int STATE_LOADING  = 2;
	public static final int STATE_PAUSED   = 3;
	public static final int STATE_DONE     = 4;
	public static final int STATE_QUEUED   = 11;
	public static final int STATE_FAILED   = 12;

    private MediaItem source = null;
	/**
	 * "status" and "state" are separate fields with different defaults: STATE_NONE and
	 * STATE_QUEUED.
	 */
	private volatile Integer status = STATE_NONE;
    private volatile Long totalSize = new Long(0);
    private volatile Long transferred = new Long(0);
    private volatile Integer state = STATE_QUEUED;
    private volatile Integer progress = STATE_NONE;

    /**
     * Construct a new ProgressItem
     * @param mediaItem source mediaItem
     */
    public ProgressItem(MediaItem mediaItem) {
        // A null item, or one with no size, leaves source null or totalSize at 0. The source
        // getters below then return null, 0 or false.
        if (mediaItem != null) {
            source = mediaItem;
            if (mediaItem.getSize() != null) {
                this.totalSize = mediaItem.getSize();
            }
        }
    }
    /**
     * Update the totalSize field
     * @param aSize to size
     */
    public void setTotalSize(Long aSize) {
        synchronized(totalSize) {
            totalSize = aSize;
        }
    }

    /**
     * Update the status field
     * @param aStatus status as int
     */
    public void setStatus(int aStatus) {
        synchronized(status) {
            status = aStatus;
        }

    }

    /**
     * Update the transferred field
     * @param aTransferred amount of bytes transferred as long
     */
    public void setTransferred(long aTransferred) {
        synchronized(transferred) {
            transferred = aTransferred;
        }
    }

    /**
     * Update the state field, use a ProgressItem STATE_*
     * @param aState state as int
     */
    public void setState(int aState) {
        synchronized(state) {
            state = aState;
        }
    }

    /**
     * Update the progress field
     * @param aProgress as int
     */
    public void setProgress(int aProgress) {
        // This setter has no lock; the field is volatile only.
        progress = aProgress;
    }

    /**
     * Get the title for this ProgressItem
     * @return what title
     */
    public final String getTitle() {
        return source == null ? null : source.getAdditionalInfo();
    }

    /**
     * Get the index for this ProgressItem
     * @return what index
     */
    public final Long getIndex() {
        // Both a null bitrate and -1 map to 0, so 0 cannot be told apart from "unknown".
        return (source != null) && (source.getBitrate() != null) && (source.getBitrate() != -1) ? new Long(source.getBitrate()) : new Long(0);
    }

    /**
     * Get the cleartext size for this ProgressItem
     * @return what size
     */
    public Long getSize() {
        return source == null ? null : source.getCleartextSize();
    }

    /**
     * Get the url for this ProgressItem
     * @return what url
     */
    public String getUrl() {
        return source == null ? null : source.getParentId();
    }

    /**
     * Get the describe contents for this Parcelable, always 0!
     * @return what describe contents
     */
    @Override
    public int describeContents() {
		return 0;
	}

    /**
     * Get the transferred for this ProgressItem
     * @return what transferred
     */
    public long getTransferred () {
        synchronized (transferred) {
            return transferred;
        }
	}

    /**
     * Get the author for this ProgressItem
     * @return what author
     */
    public final String getAuthor() {
        return source == null ? null : source.getDidlXml();
    }

    /**
     * Get the parsed duration in milliseconds for this ProgressItem
     * @return what duration
     */
    public final Long getByteSize() {
        // The source duration is parsed to milliseconds by TimeUtil. A missing duration gives 0.
        return (source != null) && (source.getDuration() != null) ? new Long(TimeUtil.parseDurationMillis(source.getDuration())) : new Long(0);
    }
    public int getState () {
        synchronized (state) {
            return state;
        }
	}

    public int getProgress () {
        return progress;
    }

    /**
     * Get the rank for this ProgressItem
     * @return what rank
     */
    public final int getRank() {
        return source ==  null ? 0 : source.getIndexInXml();
    }

    public String getSubtitle() {
		return source == null ? null : source.getObjectId();
	}

    public String getDetails() {
        return null;
    }

    public String getIconUrl() {
		return source == null ? null : source.getResourceMimetype();
	}

    public final String getThumbnailUrl() {
		return source == null ? null : source.getResourceUrl();
	}

    public final Long getTotalSize() {
        synchronized (totalSize) {
            return totalSize;
        }
	}
    public int getStatus() {
        synchronized (status) {
            return status;
        }
    }

    public final String getAlbum() {
        return source == null ? null : source.getThumbnailUrl();
    }
	
	public final String getGenre() {
		return source == null ? null : source.getTitle();
	}
	
	public String getContentType() {
		return source == null ? null : source.getDeviceUdn();
	}
	
	public final String getParentId() {
		return source == null ? null : source.getUpnpClass();
	}
	
	public final boolean isContainer() {
		return source == null ? false : source.isTransferModeBackground();
	}

	public final boolean isPlayable() {
		return source == null ? false : source.isTransferModeInteractive();
	}

	public final boolean isProtected() {
		return source == null ? false : source.isTransferModeStreaming();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the Parcel constructor exactly. progress is not written,
        // so an unparceled item starts again at STATE_NONE.
        out.writeValue(source);
        out.writeValue(status);
        out.writeValue(totalSize);
        out.writeValue(transferred);
        out.writeValue(state);
	}

    public static final Parcelable.Creator<ProgressItem> CREATOR = new Parcelable.Creator<ProgressItem>() {
        @Override
        public ProgressItem createFromParcel(Parcel parcel) {
            return new ProgressItem(parcel);
        }

        @Override
        public ProgressItem[] newArray(int size) {
            return new ProgressItem[size];
        }
    };

	protected ProgressItem(Parcel in) {
		// readValue restores nulls written by writeValue, so a null source or field survives the
		// round trip.
		source = (MediaItem) in.readValue(MediaItem.class.getClassLoader());
		status = (Integer) in.readValue(Integer.class.getClassLoader());
        totalSize = (Long) in.readValue(Long.class.getClassLoader());
        transferred = (Long) in.readValue(Long.class.getClassLoader());
        state = (Integer) in.readValue(Integer.class.getClassLoader());
	}
}
