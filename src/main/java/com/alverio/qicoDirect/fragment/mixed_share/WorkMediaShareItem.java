/*
 * Mutable record of one media entry in the mixed share list: its media id, source type, capture
 * time, day bucket, size and duration. getItemId and getHeaderId derive numeric keys from these
 * fields, while equals and hashCode compare every field, including id. id is only assigned through
 * setId. The no-argument constructor sets sourceType to Unknown, and the full constructor stores
 * whatever source type it is given.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import com.alverio.qicoDirect.database.SourceType;

import java.util.Objects;

public class WorkMediaShareItem {
    private long id;
    private long mediaId;
    private SourceType sourceType;
    private long dateTaken;
    private long _day;
    private long size;
    private long duration;

    /**
     * Starting from Unknown keeps sourceType non-null, which getItemId relies on when it calls
     * value().
     */
    public WorkMediaShareItem() {
        this.sourceType = SourceType.Unknown;
    }

    /**
     * id stays at its default 0 until setId is called, and sourceType is stored without a null
     * check.
     */
    public WorkMediaShareItem(long mediaId, SourceType sourceType, long dateTaken, long _day, long size, long duration) {
        this.mediaId = mediaId;
        this.sourceType = sourceType;
        this.dateTaken = dateTaken;
        this._day = _day;
        this.size = size;
        this.duration = duration;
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

    public void set_day(long _day) {
        this._day = _day;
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
     * Packs the media id and the source type into one key by multiplying the media id by 10 and
     * adding the type's value. For example, mediaId 42 with value 2 gives 422. Keys decode
     * uniquely only while value() stays between 0 and 9.
     */
    public long getItemId() {
        return mediaId * 10 + sourceType.value();
    }

    /**
     * Multiplies the day by 10, so the last digit is always 0. For example, _day 19000 gives
     * header id 190000, matching the layout of getItemId.
     */
    public long getHeaderId() {
        return _day * 10;
    }

    @Override
    public boolean equals(Object o) {
        // All seven fields must match, so two entries for the same media that differ only in id or
        // size are unequal.
        if (this == o) return true;
        if (!(o instanceof WorkMediaShareItem)) return false;
        WorkMediaShareItem that = (WorkMediaShareItem) o;
        return getId() == that.getId() &&
                getMediaId() == that.getMediaId() &&
                getDateTaken() == that.getDateTaken() &&
                get_day() == that.get_day() &&
                getSize() == that.getSize() &&
                getDuration() == that.getDuration() &&
                getSourceType() == that.getSourceType();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getMediaId(), getSourceType(), getDateTaken(), get_day(), getSize(), getDuration());
    }

    @Override
    public String toString() {
        return "WorkMediaShareItem{" +
                "id=" + id +
                ", mediaId=" + mediaId +
                ", sourceType=" + sourceType +
                ", dateTaken=" + dateTaken +
                ", _day=" + _day +
                ", size=" + size +
                ", duration=" + duration +
                '}';
    }
}
