/*
 * Holds one media entry for the share list: its media id and source type, when it was taken, the
 * day it falls under, its size and duration, its place in the list, its header's place and a
 * selection flag. getItemId and getHeaderId fold these into numeric keys. equals and hashCode
 * compare every field, so two copies are equal only when content, positions and flag all match.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import com.alverio.qicoDirect.database.SourceType;

import java.util.Objects;

public class MediaShareItem {
    /**
     * Shared default instance with all numbers zero and source type Unknown.
     */
    public static final MediaShareItem EMPTY = new MediaShareItem();

    private long id;
    private long mediaId;
    /**
     * Starts as Unknown so that an instance from the empty constructor still has a source type for
     * getItemId to read.
     */
    private SourceType sourceType = SourceType.Unknown;
    private long dateTaken;
    private long _day;
    private long size;
    private long duration;

    private int position;
    private int headerPosition;
    private int selectFlag = 0;

    public MediaShareItem() {}

    /**
     * Sets only the media fields; id, position and headerPosition stay zero until their setters
     * are called.
     */
    public MediaShareItem(long mediaId, SourceType sourceType, long dateTaken, long day, long size, long duration) {
        setMediaId(mediaId);
        setSourceType(sourceType);
        setDateTaken(dateTaken);
        set_day(day);
        setSize(size);
        setDuration(duration);
        selectFlag = 0;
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

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public long get_day() {
        return _day;
    }

    public void set_day(long day) {
        this._day = day;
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

    /**
     * Keeps the source type in the last decimal digit: mediaId 42 with a source value of 3 gives
     * 423, while the same id from a source valued 5 gives 425.
     */
    public long getItemId() {
        return (mediaId * 10) + sourceType.value();
    }

    /**
     * Scales the day by ten, so day 19000 gives header id 190000, and the last digit of a header
     * id is always zero.
     */
    public long getHeaderId() {
        return _day * 10;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public int getHeaderPosition() {
        return headerPosition;
    }

    public void setHeaderPosition(int headerPosition) {
        this.headerPosition = headerPosition;
    }

    public int getSelectFlag() {
        return selectFlag;
    }

    public void setSelectFlag(int selectFlag) {
        this.selectFlag = selectFlag;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaShareItem)) {
            return false;
        }
        MediaShareItem that = (MediaShareItem) obj;
        // Returns true only when none of the ten fields differ; source types are compared with !=
        // by reference.
        return !(this.getId() != that.getId()
                || this.getMediaId() != that.getMediaId()
                || this.getDateTaken() != that.getDateTaken()
                || this.get_day() != that.get_day()
                || this.getSize() != that.getSize()
                || this.getDuration() != that.getDuration()
                || this.getPosition() != that.getPosition()
                || this.getHeaderPosition() != that.getHeaderPosition()
                || this.getSelectFlag() != that.getSelectFlag()
                || this.getSourceType() != that.getSourceType());
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal items hash alike.
        return Objects.hash(getId(),
                getMediaId(),
                getSourceType(),
                getDateTaken(),
                get_day(),
                getSize(),
                getDuration(),
                getPosition(),
                getHeaderPosition(),
                getSelectFlag());
    }

    @Override
    public String toString() {
        return "MediaShareItem{" +
                "id=" + id +
                ", mediaId=" + mediaId +
                ", sourceType=" + sourceType +
                ", dateTaken=" + dateTaken +
                ", _day=" + _day +
                ", size=" + size +
                ", duration=" + duration +
                ", position=" + position +
                ", headerPosition=" + headerPosition +
                ", selectFlag=" + selectFlag +
                '}';
    }
}
