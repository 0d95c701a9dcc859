package com.alverio.qicoDirect.fragment.mixed_share;

import com.alverio.qicoDirect.database.SourceType;

/**
 * One photo or video read from MediaStore during a media sync, staged until it is copied into
 * WorkMediaShareItem. Times are in milliseconds except dateAdded and dateModified, which are
 * MediaStore's seconds.
 */
public class MediaStoreEntity {
    private long id;
    private long mediaId;
    private long dateTaken;
    private long dateAdded;
    private long dateModified;
    private long size;
    private long duration;
    private SourceType sourceType = SourceType.Unknown;

    /**
     * id stays 0, so a new row id is assigned on insert.
     */
    public MediaStoreEntity(long mediaId, long dateTaken, long dateAdded, long dateModified, long size, long duration, SourceType sourceType) {
        this.mediaId = mediaId;
        this.dateTaken = dateTaken;
        this.dateAdded = dateAdded;
        this.dateModified = dateModified;
        this.size = size;
        this.duration = duration;
        this.sourceType = sourceType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }
}
