/*
 * Receives the parsed reply to a clipboard request. onHeader logs the header and keeps it, and
 * getHeader returns it afterwards, or null if no header arrived.
 */
package com.alverio.qicoDirect.task.socket;

import androidx.annotation.NonNull;

import com.alverio.qicoDirect.socket.SocketJson;

import timber.log.Timber;

class GetClipboardResponse implements SocketJson.GetClipboard.Response {
    private SocketJson.GetClipboard.ResponseHeader header;

    @Override
    public void onHeader(@NonNull SocketJson.GetClipboard.ResponseHeader header) {
        Timber.d("%s", header);
        this.header = header;
    }

    public SocketJson.GetClipboard.ResponseHeader getHeader() {
        return header;
    }
}
