package com.alverio.qicoDirect.fragment.mixed_share;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.alverio.qicoDirect.database.SourceType;

import java.util.Objects;

/**
 * The index on mediaId lets the foreign-key check and the cascades find child rows without
 * scanning the whole table.
 */
@Entity(tableName = "MediaShareItemEx_table",
        indices = @Index("mediaId"),
        foreignKeys = {
                @ForeignKey(entity = MediaShareItemSelection.class,
                        onDelete = ForeignKey.CASCADE,
                        onUpdate = ForeignKey.CASCADE,
                        parentColumns = "mediaId",
                        childColumns = "mediaId")})
public class MediaShareItemEx {
    // A shared instance with zeroed fields and source type Unknown.
    public static final MediaShareItemEx EMPTY = new MediaShareItemEx();

    // An id left at zero is filled in by the database when the row is inserted; a nonzero id is
    // stored as given.
    @PrimaryKey(autoGenerate = true)
    private long id;
    private long mediaId;
    private SourceType sourceType = SourceType.Unknown;
    private long dateTaken;
    private long _day;
    private long size;
    private long duration;
    private int position;
    private int headerPosition;
    // New rows start with flag 0 unless a caller sets another flag before inserting.
    private int selectFlag = 0;

    public MediaShareItemEx() {}

    // Fills the media fields directly rather than through the setters; id, position and
    // headerPosition remain zero, so an insert gets a generated id.
    public MediaShareItemEx(long mediaId, SourceType sourceType, long dateTaken, long day, long size, long duration) {
        this.mediaId = mediaId;
        this.sourceType = sourceType;
        this.dateTaken = dateTaken;
        this._day = day;
        this.size = size;
        this.duration = duration;

        this.selectFlag = 0;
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

    // Same key as MediaShareItem: the media id times ten plus the source value, so mediaId 7 with
    // value 2 gives 72.
    public long getItemId() {
        return (mediaId * 10) + sourceType.value();
    }

    // Day times ten, so day 18500 yields header id 185000, the same header id MediaShareItem
    // derives.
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
        if (!(obj instanceof MediaShareItemEx)) {
            return false;
        }
        MediaShareItemEx that = (MediaShareItemEx) obj;
        // Equal only when every one of the ten fields matches, the generated id included, so two
        // rows with the same content but different ids are not equal.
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
        // Uses the same fields as equals so the hash stays consistent with it.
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
