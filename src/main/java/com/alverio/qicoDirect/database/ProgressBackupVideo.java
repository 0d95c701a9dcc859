/*
 * Holds the video part of backup progress as two item counters, a total and the number
 * transferred. Equality covers both fields, and toString prints both fields by name.
 */
package com.alverio.qicoDirect.database;

import java.util.Objects;

public class ProgressBackupVideo {

    /**
     * Shared instance with both counters at zero, equal to any new ProgressBackupVideo left unset.
     */
    public static final ProgressBackupVideo EMPTY = new ProgressBackupVideo();

    // Backup video
    private int totalVideo;
    private int transferredVideo;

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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProgressBackupVideo)) {
            return false;
        }
        ProgressBackupVideo progressBackupVideo = (ProgressBackupVideo) obj;
        if (this.getTotalVideo() != progressBackupVideo.getTotalVideo()) {
            return false;
        }
        // Two video snapshots are equal only when both the total and the transferred count match.
        return this.getTransferredVideo() == progressBackupVideo.getTransferredVideo();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTotalVideo(),
                getTransferredVideo());
    }

    @Override
    public String toString() {
        // For example, total 4 and transferred 4 prints ProgressBackupVideo{totalVideo=4,
        // transferredVideo=4}.
        return "ProgressBackupVideo{" +
                "totalVideo=" + totalVideo +
                ", transferredVideo=" + transferredVideo +
                '}';
    }
}
