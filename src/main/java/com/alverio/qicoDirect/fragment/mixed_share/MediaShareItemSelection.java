package com.alverio.qicoDirect.fragment.mixed_share;

/**
 * The parent that MediaShareItemEx's foreign key names by its mediaId column.
 */
public class MediaShareItemSelection {
    private long mediaId;

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }
}
