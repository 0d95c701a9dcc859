/*
 * Collects the reply to a file-list request. Each file entry the parser reports is passed at once
 * to the caller's callback, while the response header is logged and kept for later reading through
 * getHeader.
 */
package com.alverio.qicoDirect.task.socket;

import androidx.annotation.NonNull;

import com.alverio.qicoDirect.socket.SocketJson;

import timber.log.Timber;

class FetchFileListResponse implements SocketJson.GetFileList.Response {
    public interface IFetchFileCallback {
        void onFileInfo(@NonNull SocketJson.GetFileList.ResponseHeader.FileInfo item);

        void onComplete();
    }

    private final IFetchFileCallback fetchFileCallback;

    /**
     * Null until onHeader runs; if a second header is delivered, it replaces the first.
     */
    private SocketJson.GetFileList.ResponseHeader header;

    FetchFileListResponse(IFetchFileCallback fetchFileCallback) {
        this.fetchFileCallback = fetchFileCallback;
    }

    @Override
    public void onHeaderFileInfo(@NonNull SocketJson.GetFileList.ResponseHeader.FileInfo info) {
        this.fetchFileCallback.onFileInfo(info);
    }

    @Override
    public void onHeader(@NonNull SocketJson.GetFileList.ResponseHeader header) {
        Timber.d("%s", header);
        this.header = header;
    }

    public SocketJson.GetFileList.ResponseHeader getHeader() {
        return header;
    }
}
