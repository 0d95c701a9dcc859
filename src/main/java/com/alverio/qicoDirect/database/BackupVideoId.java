/*
 * Wraps one media id. It has a no-argument constructor plus setter, or a constructor that fills
 * the id directly.
 */
package com.alverio.qicoDirect.database;

public class BackupVideoId {
    private long mediaId;

    public BackupVideoId() {}

    public BackupVideoId(long mediaId) {
        this.mediaId = mediaId;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }
}
