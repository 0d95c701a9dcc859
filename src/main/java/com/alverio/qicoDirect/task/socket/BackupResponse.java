/*
 * Keeps the response header given by the backup reply parser through onHeader. getHeader returns
 * null until that callback runs, and a later call replaces the earlier header.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.socket.SocketJson;

import timber.log.Timber;

class BackupResponse implements SocketJson.Backup.Response {
    private SocketJson.Backup.ResponseHeader header;

    @Override
    public void onHeader(SocketJson.Backup.ResponseHeader header) {
        Timber.d("%s", header);
        this.header = header;
    }

    SocketJson.Backup.ResponseHeader getHeader() {
        return header;
    }
}
