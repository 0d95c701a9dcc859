/*
 * Factory contract that turns an IPscSession into a task wrapper for each operation. The
 * operations cover forced, manual and restart-check backups, file backup, notifications, fetching
 * the PC clipboard or a PC file, and sharing content, clipboard text and links, some with
 * ToQicoDrive variants. The clipboard-sharing factories also take a source path.
 */
package com.alverio.qicoDirect.task;

import com.alverio.qicoDirect.IPscSession;

public interface ITaskManager {
    ITaskWrapper createTaskForceBackup(IPscSession session);
    ITaskWrapper createTaskBackupFileToQicoDrive(IPscSession session);
    ITaskWrapper createTaskCheckRestartAutomaticBackup(IPscSession session);
    ITaskWrapper createTaskManualBackup(IPscSession session);
    ITaskWrapper createTaskSendNotification(IPscSession session);

    ITaskWrapper createTaskGetPcClipBoard(IPscSession session);
    ITaskWrapper createTaskGetPcFile(IPscSession session);

    ITaskWrapper createTaskShare(IPscSession session);
    ITaskWrapper createTaskShareToQicoDrive(IPscSession session);
    ITaskWrapper createTaskShareClipboard(IPscSession session, final String srcPath);
    ITaskWrapper createTaskShareClipboardToQicoDrive(IPscSession session, final String srcPath);
    ITaskWrapper createTaskShareLink(IPscSession session);
}
