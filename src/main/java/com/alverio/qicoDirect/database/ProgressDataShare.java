package com.alverio.qicoDirect.database;

/**
 * Mutable share progress: the same item and byte counts as a download's, with its own empty value.
 */
public class ProgressDataShare extends ProgressDataDownload {

    /**
     * Shared object with every field at zero, and a setter call on it is seen everywhere.
     */
    public static final ProgressDataShare EMPTY = new ProgressDataShare();
}
