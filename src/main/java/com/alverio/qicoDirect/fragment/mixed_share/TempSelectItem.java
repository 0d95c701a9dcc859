/*
 * Mutable pair of a media id and its source type, with a setter for each.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import com.alverio.qicoDirect.database.SourceType;

public class TempSelectItem {
    /**
     * Shared instance from the no-argument constructor, so it holds the field defaults: id 0L and
     * SourceType.Unknown.
     */
    public final static TempSelectItem EMPTY = new TempSelectItem();

    private long mediaId = 0L;
    private SourceType sourceType = SourceType.Unknown;

    public TempSelectItem() {
    }

    public TempSelectItem(long mediaId, SourceType sourceType) {
        this.mediaId = mediaId;
        this.sourceType = sourceType;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }
}
