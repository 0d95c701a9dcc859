/*
 * Declares the ShareLink task with ignore priority and adds no behaviour beyond what
 * SocketTaskWrapper provides.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.task.ITaskWrapper;

class SocketTaskWrapperShareLink extends SocketTaskWrapper {

        SocketTaskWrapperShareLink(IPscSession pscSession) {
            super(pscSession, ITaskWrapper.TaskId.ShareLink, ITaskWrapper.TaskPriority.PriorityIgnore);
        }

}
