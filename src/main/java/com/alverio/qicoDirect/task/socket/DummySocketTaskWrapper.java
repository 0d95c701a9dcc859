/*
 * Socket task wrapper for a session with the Dummy task id and PriorityIgnore priority, adding
 * nothing else.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.task.ITaskWrapper;

public class DummySocketTaskWrapper extends SocketTaskWrapper {
    public DummySocketTaskWrapper(IPscSession session) {
        super(session, ITaskWrapper.TaskId.Dummy, ITaskWrapper.TaskPriority.PriorityIgnore);
    }
}
