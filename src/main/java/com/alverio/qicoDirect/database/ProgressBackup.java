/*
 * Holds one snapshot of backup progress as plain mutable counters: item counts and byte counts,
 * each split into a total and a transferred part, kept separately for photos and videos. Values
 * are set one field at a time through the setters. The snapshot is compared as a whole through
 * equals and hashCode, which read the same eight fields. No setter checks that a transferred value
 * stays at or below its total.
 */
package com.alverio.qicoDirect.database;

import java.util.Objects;

public class ProgressBackup {

    /**
     * Shared instance whose counters are all zero from the field defaults, so it equals any
     * freshly built ProgressBackup whose setters have not been called.
     */
    public static final ProgressBackup EMPTY = new ProgressBackup();

    // Backup photo
    private int totalPhoto;
    private int transferredPhoto;
    /**
     * Byte counts use long, which holds sizes above Integer.MAX_VALUE (2,147,483,647 bytes, about
     * 2 GiB) that an int field would overflow.
     */
    private long totalPhotoBytes;
    private long totalPhotoTransferredBytes;

    // Backup video
    private int totalVideo;
    private int transferredVideo;
    private long totalVideoBytes;
    private long totalVideoTransferredBytes;

    public int getTotalPhoto() {
        return totalPhoto;
    }

    public void setTotalPhoto(int totalPhoto) {
        this.totalPhoto = totalPhoto;
    }

    public int getTransferredPhoto() {
        return transferredPhoto;
    }

    public void setTransferredPhoto(int transferredPhoto) {
        this.transferredPhoto = transferredPhoto;
    }

    public long getTotalPhotoBytes() {
        return totalPhotoBytes;
    }

    public void setTotalPhotoBytes(long totalPhotoBytes) {
        this.totalPhotoBytes = totalPhotoBytes;
    }

    public long getTotalPhotoTransferredBytes() {
        return totalPhotoTransferredBytes;
    }

    public void setTotalPhotoTransferredBytes(long totalPhotoTransferredBytes) {
        this.totalPhotoTransferredBytes = totalPhotoTransferredBytes;
    }

    public int getTotalVideo() {
        return totalVideo;
    }

    public void setTotalVideo(int totalVideo) {
        this.totalVideo = totalVideo;
    }

    public int getTransferredVideo() {
        return transferredVideo;
    }

    public void setTransferredVideo(int transferredVideo) {
        this.transferredVideo = transferredVideo;
    }

    public long getTotalVideoBytes() {
        return totalVideoBytes;
    }

    public void setTotalVideoBytes(long totalVideoBytes) {
        this.totalVideoBytes = totalVideoBytes;
    }

    public long getTotalVideoTransferredBytes() {
        return totalVideoTransferredBytes;
    }

    public void setTotalVideoTransferredBytes(long totalVideoTransferredBytes) {
        this.totalVideoTransferredBytes = totalVideoTransferredBytes;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is checked first, and instanceof also rejects null, so equals(null) is false;
        // after that each counter is compared through its getter and the first mismatch returns
        // false.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProgressBackup)) {
            return false;
        }
        ProgressBackup progressBackup = (ProgressBackup) obj;
        if (this.getTotalPhoto() != progressBackup.getTotalPhoto()) {
            return false;
        }
        if (this.getTransferredPhoto() != progressBackup.getTransferredPhoto()) {
            return false;
        }
        if (this.getTotalPhotoBytes() != progressBackup.getTotalPhotoBytes()) {
            return false;
        }
        if (this.getTotalPhotoTransferredBytes() != progressBackup.getTotalPhotoTransferredBytes()) {
            return false;
        }
        if (this.getTotalVideo() != progressBackup.getTotalVideo()) {
            return false;
        }
        if (this.getTransferredVideo() != progressBackup.getTransferredVideo()) {
            return false;
        }
        if (this.getTotalVideoBytes() != progressBackup.getTotalVideoBytes()) {
            return false;
        }
        return this.getTotalVideoTransferredBytes() == progressBackup.getTotalVideoTransferredBytes();
    }

    @Override
    public int hashCode() {
        // Hashes the same eight values that equals compares, in the same order, so equal snapshots
        // always give equal hash codes.
        return Objects.hash(getTotalPhoto(),
                getTransferredPhoto(),
                getTotalPhotoBytes(),
                getTotalPhotoTransferredBytes(),
                getTotalVideo(),
                getTransferredVideo(),
                getTotalVideoBytes(),
                getTotalVideoTransferredBytes());
    }

}
