/*
 * Receives DeleteFile response callbacks, logs each header and keeps the most recent one.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.socket.SocketJson;

import timber.log.Timber;

class RemoveServerQueuedFileResponse implements SocketJson.DeleteFile.Response {
    private SocketJson.DeleteFile.ResponseHeader header;

    RemoveServerQueuedFileResponse() {

    }

    @Override
    public void onHeader(SocketJson.DeleteFile.ResponseHeader header) {
        Timber.d("%s", header);
        this.header = header;
    }

    /**
     * Returns null until onHeader has been called.
     */
    public SocketJson.DeleteFile.ResponseHeader getHeader() {
        return header;
    }
}
