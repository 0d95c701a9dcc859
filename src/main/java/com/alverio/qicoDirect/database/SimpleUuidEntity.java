/*
 * Records one backed-up media item: id is the row key, mediaId, dateTaken, size, name and
 * sourceType describe it, and the UUID is kept as two longs so each half fits a plain integer
 * field. getUuid joins the halves again, so a UUID passed to the six-argument constructor comes
 * back equal from getUuid.
 */
package com.alverio.qicoDirect.database;

import java.util.UUID;

/**
 * One media item found on the phone, with the UUID it is backed up under, stored as its two
 * 64-bit halves.
 */
public class SimpleUuidEntity {
    private long id;
    private long mediaId;
    private long dateTaken;
    private long size;
    private long uuidMsb;
    private long uuidLsb;
    private String name;
    private SourceType sourceType;

    public SimpleUuidEntity() {}

    /**
     * id stays 0, so the row gets a new id on insert. A null uuid throws.
     */
    public SimpleUuidEntity(long mediaId, long dateTaken, long size, SourceType sourceType, UUID uuid, String name) {
        this.mediaId = mediaId;
        this.dateTaken = dateTaken;
        this.size = size;
        this.sourceType = sourceType;
        // The split keeps all 128 bits: the high 64 go to uuidMsb and the low 64 to uuidLsb, and
        // changing only one half through its setter changes the UUID that getUuid returns.
        this.uuidMsb = uuid.getMostSignificantBits();
        this.uuidLsb = uuid.getLeastSignificantBits();
        this.name = name;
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

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getUuidMsb() {
        return uuidMsb;
    }

    public void setUuidMsb(long uuidMsb) {
        this.uuidMsb = uuidMsb;
    }

    public long getUuidLsb() {
        return uuidLsb;
    }

    public void setUuidLsb(long uuidLsb) {
        this.uuidLsb = uuidLsb;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Builds a new UUID on each call from the stored halves, so a change made through setUuidMsb
     * or setUuidLsb shows on the next call.
     */
    public UUID getUuid() {
        return new UUID(this.uuidMsb, this.uuidLsb);
    }
}
