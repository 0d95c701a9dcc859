/*
 * Keeps a download's item counts as ints and its byte counts as longs, with value equality over
 * all four, so two distinct objects holding the same counts compare equal and hash alike.
 */
package com.alverio.qicoDirect.database;

import java.util.Objects;

/**
 * Mutable download progress: item counts with their byte counts. All four fields drive equals and
 * hashCode.
 */
public class ProgressDataDownload {

    /**
     * Shared object with every field at zero, and a setter call on it is seen everywhere.
     */
    public static final ProgressDataDownload EMPTY = new ProgressDataDownload();

    private int total;
    private int transferred;
    private long totalBytes;
    private long transferredBytes;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTransferred() {
        return transferred;
    }

    public void setTransferred(int transferred) {
        this.transferred = transferred;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public void setTransferredBytes(long transferredBytes) {
        this.transferredBytes = transferredBytes;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof rather than a class check, so a ProgressDataShare with the same four
        // counts equals a ProgressDataDownload, and the call made the other way round gives the
        // same answer.
        if (!(obj instanceof ProgressDataDownload)) {
            return false;
        }
        ProgressDataDownload progressData = (ProgressDataDownload) obj;
        if (this.getTotal() != progressData.getTotal()) {
            return false;
        }
        if (this.getTransferred() != progressData.getTransferred()) {
            return false;
        }
        if (this.getTotalBytes() != progressData.getTotalBytes()) {
            return false;
        }
        return this.getTransferredBytes() == progressData.getTransferredBytes();
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, so equal objects hash alike; a setter
        // call changes the hash of an object already held in a hash set or map.
        return Objects.hash(getTotal(), getTransferred(), getTotalBytes(), getTransferredBytes());
    }
}
