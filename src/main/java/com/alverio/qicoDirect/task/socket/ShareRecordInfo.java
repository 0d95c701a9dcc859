/*
 * Immutable holder that pairs a share record with its source info, a status and a source index.
 * The single END_SHARE_RECORD_INFO instance holds the EndTag status, the EMPTY record and source,
 * and index -1. The public constructor stores its arguments without any checks.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.database.ShareRecord;
import com.alverio.qicoDirect.task.SourceInfo;

class ShareRecordInfo {

    enum SourceStatus {
        Error,
        Ready,
        EndTag
    }

    final static ShareRecordInfo END_SHARE_RECORD_INFO = new ShareRecordInfo();

    private final ShareRecord shareRecord;
    private final SourceInfo sourceInfo;
    private final SourceStatus sourceStatus;

    private final int sourceIndex;

    private ShareRecordInfo() {
        shareRecord = ShareRecord.EMPTY;
        sourceInfo = SourceInfo.EMPTY;
        sourceStatus = SourceStatus.EndTag;
        // The end marker uses -1 as its index, which never matches a non-negative source position.
        sourceIndex = -1;
    }

    ShareRecordInfo(ShareRecord shareRecord, SourceInfo sourceInfo, SourceStatus sourceStatus, int sourceIndex) {
        this.shareRecord = shareRecord;
        this.sourceInfo = sourceInfo;
        this.sourceStatus = sourceStatus;
        this.sourceIndex = sourceIndex;
    }

    ShareRecord getShareRecord() {
        return shareRecord;
    }

    SourceInfo getSourceInfo() {
        return sourceInfo;
    }

    SourceStatus getSourceStatus() {
        return sourceStatus;
    }

    int getSourceIndex() {
        return sourceIndex;
    }
}
