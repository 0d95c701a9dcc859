/*
 * Adapts responses to a file-existence query onto an IScanResponseCallback. Each UUID entry goes
 * straight to the callback, and the header is logged and kept so the caller can read it later
 * through getHeader.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.socket.SocketJson;

import timber.log.Timber;

class ScanResponse implements SocketJson.FileExistQuery.Response {

    private final IScanResponseCallback mCallback;

    private SocketJson.FileExistQuery.ResponseHeader header;

    ScanResponse(IScanResponseCallback callback) {
        mCallback = callback;
    }

    public void onWaitResponse() {
        mCallback.onWaitResponse();
    }

    @Override
    public void onHeaderUuid(SocketJson.FileExistQuery.ResponseHeader.Uuid uuid) {
        mCallback.onItemUuid(uuid);
    }

    @Override
    public void onHeader(SocketJson.FileExistQuery.ResponseHeader header) {
        Timber.d("%s", header);

        // Only the latest header is kept, because a later call overwrites it; getHeader returns
        // null until one arrives.
        this.header = header;
    }

    SocketJson.FileExistQuery.ResponseHeader getHeader() {
        return header;
    }
}
