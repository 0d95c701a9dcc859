/*
 * Holds download progress as a total item count and a transferred count, compared by value over
 * both fields. It has no byte counts, no photo or video split and no toString.
 */
package com.alverio.qicoDirect.database;

import java.util.Objects;

public class ProgressDownload {

    /**
     * Shared zero-valued instance; a new ProgressDownload with no setter called equals it and
     * hashes the same.
     */
    public static final ProgressDownload EMPTY = new ProgressDownload();

    // Download
    private int total;
    private int transferred;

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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProgressDownload)) {
            return false;
        }
        ProgressDownload progressDownload = (ProgressDownload) obj;
        if (this.getTotal() != progressDownload.getTotal()) {
            return false;
        }
        return this.getTransferred() == progressDownload.getTransferred();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances share a hash code.
        return Objects.hash(getTotal(), getTransferred());
    }
}
