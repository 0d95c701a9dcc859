/*
 * Captures the server-info reply header passed in by the parser, logging it and keeping it so
 * getHeader can return it. Until onHeader runs, getHeader returns null.
 */
package com.alverio.qicoDirect.task.socket;

import androidx.annotation.NonNull;

import com.alverio.qicoDirect.socket.SocketJson;

import timber.log.Timber;

class GetServerInfoResponse implements SocketJson.GetServerInfo.Response {
    private SocketJson.GetServerInfo.ResponseHeader header;

    @Override
    public void onHeader(@NonNull SocketJson.GetServerInfo.ResponseHeader header) {
        Timber.d("%s", header);
        this.header = header;
    }

    SocketJson.GetServerInfo.ResponseHeader getHeader() {
        return header;
    }
}
