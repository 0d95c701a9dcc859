/*
 * Holds the header of a get-file reply. The parser hands it to onHeader, which logs and stores it
 * for getHeader; getHeader returns null until then.
 */
package com.alverio.qicoDirect.task.socket;

import androidx.annotation.NonNull;

import com.alverio.qicoDirect.socket.SocketJson;

import timber.log.Timber;

class GetFileResponse implements SocketJson.GetFile.Response {
    private SocketJson.GetFile.ResponseHeader header;

    @Override
    public void onHeader(@NonNull SocketJson.GetFile.ResponseHeader header) {
        Timber.d("%s", header);
        this.header = header;
    }

    public SocketJson.GetFile.ResponseHeader getHeader() {
        return header;
    }
}
