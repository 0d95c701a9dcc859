package com.alverio.qicoDirect.database;

/**
 * Mutable total and transferred byte pair of one transfer.
 */
public class ProgressData {
    private long total;
    private long transferred;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getTransferred() {
        return transferred;
    }

    public void setTransferred(long transferred) {
        this.transferred = transferred;
    }
}
