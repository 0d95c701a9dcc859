/*
 * Holds the photo part of backup progress as two item counters, a total and the number
 * transferred. Equality covers both fields, and toString prints both fields by name.
 */
package com.alverio.qicoDirect.database;

import java.util.Objects;

public class ProgressBackupPhoto {

    /**
     * Shared instance with both counters at zero, equal to any new ProgressBackupPhoto left unset.
     */
    public static final ProgressBackupPhoto EMPTY = new ProgressBackupPhoto();

    // Backup photo
    private int totalPhoto;
    private int transferredPhoto;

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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProgressBackupPhoto)) {
            return false;
        }
        ProgressBackupPhoto progressBackupPhoto = (ProgressBackupPhoto) obj;
        if (this.getTotalPhoto() != progressBackupPhoto.getTotalPhoto()) {
            return false;
        }
        // Two photo snapshots are equal only when both the total and the transferred count match.
        return this.getTransferredPhoto() == progressBackupPhoto.getTransferredPhoto();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTotalPhoto(),
                getTransferredPhoto());
    }

    @Override
    public String toString() {
        // For example, total 10 and transferred 3 prints ProgressBackupPhoto{totalPhoto=10,
        // transferredPhoto=3}.
        return "ProgressBackupPhoto{" +
                "totalPhoto=" + totalPhoto +
                ", transferredPhoto=" + transferredPhoto +
                '}';
    }
}
