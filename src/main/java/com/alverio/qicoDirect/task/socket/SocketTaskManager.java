/*
 * Builds socket task wrappers for each ITaskManager request, wrapping the given IPscSession in a
 * new instance on every call. Force backup and the automatic-restart check both return
 * SocketTaskWrapperAutomaticBackup, so those two requests produce the same wrapper type. The two
 * clipboard methods pass their content string through unchanged. The manager has no fields, so one
 * instance can serve any number of calls.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.task.ITaskManager;
import com.alverio.qicoDirect.task.ITaskWrapper;

/**
 * TCP/IP 소켓으로 구현하기 위한 태스크 매니저
 */
public class SocketTaskManager implements ITaskManager {

    @Override
    public ITaskWrapper createTaskForceBackup(IPscSession pscSession) {
        // Same wrapper type as createTaskCheckRestartAutomaticBackup; only the session is passed,
        // so nothing here tells the two requests apart.
        return new SocketTaskWrapperAutomaticBackup(pscSession);
    }

    @Override
    public ITaskWrapper createTaskCheckRestartAutomaticBackup(IPscSession pscSession) {
        // The wrapper receives just the session, matching the force-backup path.
        return new SocketTaskWrapperAutomaticBackup(pscSession);
    }

    @Override
    public ITaskWrapper createTaskManualBackup(IPscSession pscSession) {
        return new SocketTaskWrapperManualBackup(pscSession);
    }

    @Override
    public ITaskWrapper createTaskBackupFileToQicoDrive(IPscSession pscSession) {
        return new SocketTaskWrapperBackFileToQicoDrive(pscSession);
    }

    @Override
    public ITaskWrapper createTaskShare(IPscSession pscSession) {
        return new SocketTaskWrapperShare(pscSession);
    }

    @Override
    public ITaskWrapper createTaskShareToQicoDrive(IPscSession pscSession) {
        return new SocketTaskWrapperShareToDrive(pscSession);
    }

    @Override
    public ITaskWrapper createTaskGetPcFile(IPscSession pscSession) {
        return new SocketTaskWrapperGetPcFile(pscSession);
    }

    @Override
    public ITaskWrapper createTaskGetPcClipBoard(IPscSession pscSession) {
        return new SocketTaskWrapperGetPcClipBoard(pscSession);
    }

    @Override
    public ITaskWrapper createTaskSendNotification(IPscSession pscSession) {
        // TODO task 만들어야함
        return new DummySocketTaskWrapper(pscSession);
    }

    @Override
    public ITaskWrapper createTaskShareLink(IPscSession pscSession) {
        return new SocketTaskWrapperShareLink(pscSession);
    }

    @Override
    public ITaskWrapper createTaskShareClipboard(IPscSession pscSession, String content) {
        // content goes to the wrapper as given; it is not checked for null or emptiness here.
        return new SocketTaskWrapperShareClipboard(pscSession, content);
    }

    @Override
    public ITaskWrapper createTaskShareClipboardToQicoDrive(IPscSession pscSession, String content) {
        // Like createTaskShareClipboard, but the content is passed to the wrapper for the drive
        // target.
        return new SocketTaskWrapperShareClipboardToQicoDrive(pscSession, content);
    }
}
