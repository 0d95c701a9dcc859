/*
 * Receives a sync response header through onHeader, logs it, and keeps the latest for getHeader.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.socket.SocketJson;

import timber.log.Timber;

public class CommonSyncResponse implements SocketJson.Sync.Response {

    private SocketJson.Sync.ResponseHeader header;

    @Override
    public void onHeader(SocketJson.Sync.ResponseHeader header) {
        Timber.d("%s",header);
        this.header=header;
    }

    /**
     * Returns null until onHeader runs.
     */
    SocketJson.Sync.ResponseHeader getHeader() {
        return header;
    }


}
