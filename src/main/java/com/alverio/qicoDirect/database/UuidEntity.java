/*
 * Plain mutable value holder for one item's row id, media id, date taken, local and server sizes,
 * name, source type and backup status, with its UUID kept as two longs. The two halves can be read
 * and written on their own through their accessors, and getUuid rebuilds the UUID from them. The
 * no-argument constructor gives placeholder values, while the full constructor starts an item with
 * a backup status of not yet sent.
 */
package com.alverio.qicoDirect.database;

import java.util.UUID;

public class UuidEntity {
    /**
     * Shared placeholder built with the no-argument constructor; because the class has setters,
     * changing it changes it for every holder.
     */
    public static final UuidEntity EMPTY = new UuidEntity();

    private int id;
    private long mediaId;
    private long dateTaken;
    private long size;
    private long serverSize;
    private long uuidMsb;
    private long uuidLsb;
    private String name;
    private SourceType sourceType;
    private BackupStatus backupStatus;

    /**
     * Placeholder defaults: both ids are -1, sizes, date and UUID halves are 0, the name is empty
     * rather than null, and both enums are Unknown.
     */
    public UuidEntity() {
        id = -1;
        mediaId = -1;
        dateTaken = 0;
        size = 0;
        serverSize = 0;
        uuidMsb = 0;
        uuidLsb = 0;
        name = "";
        sourceType = SourceType.Unknown;
        backupStatus = BackupStatus.Unknown;
    }

    /**
     * id is not assigned here, so it keeps Java's default of 0 rather than -1 until setId is
     * called; uuid must not be null because its bits are read at once.
     */
    public UuidEntity(long mediaId, long dateTaken, long size, long serverSize, SourceType sourceType, UUID uuid, String name) {
        this.mediaId = mediaId;
        this.dateTaken = dateTaken;
        this.size = size;
        this.serverSize = serverSize;

        this.uuidMsb = uuid.getMostSignificantBits();
        this.uuidLsb = uuid.getLeastSignificantBits();

        this.sourceType = sourceType;
        this.name = name;

        backupStatus = BackupStatus.NotSent;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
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

    public long getServerSize() {
        return serverSize;
    }

    public void setServerSize(long serverSize) {
        this.serverSize = serverSize;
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

    public void setUuidLsb(long lsb) {
        uuidLsb = lsb;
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

    public BackupStatus getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus(BackupStatus backupStatus) {
        this.backupStatus = backupStatus;
    }


    /**
     * Builds a new UUID from the stored halves on each call, so it returns the value given to the
     * constructor or assembled through setUuidMsb and setUuidLsb.
     */
    public UUID getUuid() {
        return new UUID(this.uuidMsb, this.uuidLsb);
    }
}
