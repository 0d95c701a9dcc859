/*
 * Automatic backup task that reuses the backup wrapper as it is, only fixing the task ID to
 * AutoBackup and the priority to low.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.task.ITaskWrapper;

/**
 * class: SocketTaskWrapperAutomaticBackup
 * purpose: 자동 백업 심플 클래스
 */

class SocketTaskWrapperAutomaticBackup extends SocketTaskWrapperBackup {
    SocketTaskWrapperAutomaticBackup(IPscSession session) {
        super(session, TaskId.AutoBackup, TaskPriority.PriorityLow);
    }
}
