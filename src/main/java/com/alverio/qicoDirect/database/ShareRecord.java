/*
 * Describes one shared item: where it came from, its share status, a media id, a URI string, its
 * total size and how much of it has been transferred. Records compare and hash by value across all
 * seven fields.
 */
package com.alverio.qicoDirect.database;

import java.util.Objects;

public class ShareRecord {
    /**
     * Built by the no-argument constructor, so it has both enums set to Unknown, every number at 0
     * and a null URI. It equals any other record with those same values.
     */
    public static ShareRecord EMPTY = new ShareRecord();
    private long id;
    private SourceType sourceType;
    private ShareStatus shareStatus;
    private long mediaId;
    private String uriString;
    private long size;
    private long transferredSize;

    /**
     * Numeric fields stay at 0 and uriString stays null. Only the two enums are set, so they are
     * never null here.
     */
    public ShareRecord() {
        this.sourceType = SourceType.Unknown;
        this.shareStatus = ShareStatus.Unknown;
    }

    /**
     * The id is left at 0 and transferredSize starts at 0. The arguments are stored as given,
     * including a null enum or URI.
     */
    public ShareRecord(SourceType sourceType, ShareStatus shareStatus, long mediaId, String uriString, long size) {
        this.sourceType = sourceType;
        this.shareStatus = shareStatus;
        this.mediaId = mediaId;
        this.uriString = uriString;
        this.size = size;
        this.transferredSize = 0L;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public ShareStatus getShareStatus() {
        return shareStatus;
    }

    public void setShareStatus(ShareStatus shareStatus) {
        this.shareStatus = shareStatus;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public String getUriString() {
        return uriString;
    }

    public void setUriString(String uriString) {
        this.uriString = uriString;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTransferredSize() {
        return transferredSize;
    }

    public void setTransferredSize(long transferredSize) {
        this.transferredSize = transferredSize;
    }

    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof ShareRecord)) {
            return false;
        }
        ShareRecord other = (ShareRecord) obj;
        // Numbers and enums are compared with ==, which is exact for enum constants. The URI uses
        // Objects.equals, so two null URIs count as equal.
        return this.getId() == other.getId()
                && this.getMediaId() == other.getMediaId()
                && this.getSize() == other.getSize()
                && this.getTransferredSize() == other.getTransferredSize()
                && this.getSourceType() == other.getSourceType()
                && Objects.equals(this.getUriString(),other.getUriString())
                && this.getShareStatus() == other.getShareStatus();
    }

    /**
     * Hashes the same seven fields that equals compares, so equal records always have equal hash
     * codes.
     */
    public int hashCode() {
        return Objects.hash(getId(),getSourceType(),getMediaId(),getUriString(),getShareStatus(),getSize(),getTransferredSize());
    }

}
