/*
 * Holds backup counts and byte sizes for photos and videos, each split into pending and completed.
 * Every field starts at zero and is filled one by one through its setter, as readBackupInfo in
 * BackupRepository does. getTotal and getPending add the photo and video parts. The per-type
 * totals are stored, not derived here, so they match pending plus completed only when the caller
 * sets them that way.
 */
package com.alverio.qicoDirect.database;

public class BackupInfo {
    private int photoTotal = 0;
    private int videoTotal = 0;
    private int photoPending = 0;
    private int photoCompleted = 0;
    private int videoPending = 0;
    private int videoCompleted = 0;
    private long photoTotalBytes = 0;
    private long videoTotalBytes = 0;

    /**
     * Adds the two stored totals. For example, photoTotal 3 and videoTotal 2 give 5.
     */
    public int getTotal() {
        return photoTotal + videoTotal;
    }

    public int getPhotoTotal() {
        return photoTotal;
    }

    public void setPhotoTotal(int photoTotal) {
        this.photoTotal = photoTotal;
    }

    public int getVideoTotal() {
        return videoTotal;
    }

    public void setVideoTotal(int videoTotal) {
        this.videoTotal = videoTotal;
    }

    /**
     * Adds photo and video pending counts. There is no matching combined getter for completed
     * items.
     */
    public int getPending() {
        return photoPending + videoPending;
    }

    public int getPhotoPending() {
        return photoPending;
    }

    public void setPhotoPending(int photoPending) {
        this.photoPending = photoPending;
    }

    public int getPhotoCompleted() {
        return photoCompleted;
    }

    public void setPhotoCompleted(int photoCompleted) {
        this.photoCompleted = photoCompleted;
    }

    public int getVideoPending() {
        return videoPending;
    }

    public void setVideoPending(int videoPending) {
        this.videoPending = videoPending;
    }

    public int getVideoCompleted() {
        return videoCompleted;
    }

    public void setVideoCompleted(int videoCompleted) {
        this.videoCompleted = videoCompleted;
    }

    public long getPhotoTotalBytes() {
        return photoTotalBytes;
    }

    public void setPhotoTotalBytes(long photoTotalBytes) {
        this.photoTotalBytes = photoTotalBytes;
    }

    public long getVideoTotalBytes() {
        return videoTotalBytes;
    }

    public void setVideoTotalBytes(long videoTotalBytes) {
        this.videoTotalBytes = videoTotalBytes;
    }
}
