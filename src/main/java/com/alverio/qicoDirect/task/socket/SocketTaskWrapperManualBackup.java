/*
 * Manual-backup task that keeps SocketTaskWrapperBackup's behaviour and fixes only the task id
 * (ManualBackup) and low priority.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.task.ITaskWrapper;

class SocketTaskWrapperManualBackup extends SocketTaskWrapperBackup {

    SocketTaskWrapperManualBackup(IPscSession pscSession) {
        super(pscSession, ITaskWrapper.TaskId.ManualBackup, ITaskWrapper.TaskPriority.PriorityLow);
    }
}
