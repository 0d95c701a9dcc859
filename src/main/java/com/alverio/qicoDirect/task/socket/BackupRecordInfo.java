/*
 * Holds one backup item as it passes between stages: its UUID entity, media info, source status
 * and source index, with read-only getters. END_BACKUP_RECORD_INFO is a shared marker built from
 * EMPTY placeholders, the EndTag status and index -1.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.database.UuidEntity;
import com.alverio.qicoDirect.task.MediaItemInfo;

class BackupRecordInfo {
    private final UuidEntity uuidEntity;
    private final MediaItemInfo mediaItemInfo;
    private final SourceStatus sourceStatus;

    private final int sourceIndex;

    /**
     * A single shared instance, so a consumer can recognise it by its EndTag status or by
     * reference.
     */
    static final BackupRecordInfo END_BACKUP_RECORD_INFO = new BackupRecordInfo();

    private BackupRecordInfo() {
        uuidEntity = UuidEntity.EMPTY;
        mediaItemInfo = MediaItemInfo.EMPTY;
        sourceStatus = SourceStatus.EndTag;
        sourceIndex = -1;
    }

    BackupRecordInfo(UuidEntity uuidEntity, MediaItemInfo mediaItemInfo, BackupRecordInfo.SourceStatus sourceStatus, int sourceIndex) {
        this.uuidEntity = uuidEntity;
        this.mediaItemInfo = mediaItemInfo;
        this.sourceStatus = sourceStatus;
        this.sourceIndex = sourceIndex;
    }

    UuidEntity getUuidEntity() {
        return uuidEntity;
    }

    MediaItemInfo getMediaItemInfo() {
        return mediaItemInfo;
    }

    SourceStatus getSourceStatus() {
        return sourceStatus;
    }

    int getSourceIndex() {
        return sourceIndex;
    }

    enum SourceStatus {
        Error, Ready, EndTag
    }
}
