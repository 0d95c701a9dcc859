/*
 * Carries one downloadable file between storage and the UI: id and uuid identify it, name, size,
 * date and fileType describe it, and fetchStatus with transferredSize track how far its download
 * has come. Each setter stores its value as given, so nothing ties transferredSize to size.
 */
package com.alverio.qicoDirect.database;

/**
 * One file the PC offers for download. A new entry starts as NotReceived with nothing transferred.
 */
public class FetchFileEntity {
    private long id;
    private String uuid;
    private String name;
    private long size;
    private long date;
    private int fileType;
    private FetchStatus fetchStatus;
    /**
     * Bytes received so far, read against size: 512 with a size of 2048 means a quarter is done.
     */
    private long transferredSize;

    /**
     * Leaves fetchStatus null and every number at 0, unlike the five-argument constructor, so
     * getFetchStatus returns null until setFetchStatus is called.
     */
    public FetchFileEntity() {}

    public FetchFileEntity(String uuid, String name, long size, long date, int fileType) {
        this.uuid = uuid;
        this.name = name;
        this.size = size;
        this.date = date;
        this.fileType = fileType;
        fetchStatus = FetchStatus.NotReceived;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public FetchStatus getFetchStatus() {
        return fetchStatus;
    }

    public void setFetchStatus(FetchStatus fetchStatus) {
        this.fetchStatus = fetchStatus;
    }

    public long getTransferredSize() {
        return transferredSize;
    }

    public void setTransferredSize(long transferredSize) {
        this.transferredSize = transferredSize;
    }
}
