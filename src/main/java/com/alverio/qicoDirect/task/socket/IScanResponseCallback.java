/*
 * Listener for a file-existence query reply, told when waiting starts, for each uuid entry, and on
 * completion, which may throw execution or interruption errors.
 */
package com.alverio.qicoDirect.task.socket;

import androidx.annotation.NonNull;

import com.alverio.qicoDirect.socket.SocketJson;

import java.util.concurrent.ExecutionException;

public interface IScanResponseCallback {
    /**
     * No-op listener for callers that only need the parsed header, as LoadContactsConfig.receive
     * does.
     */
    IScanResponseCallback DUMMY_CALLBACK = new IScanResponseCallback() {
        @Override
        public void onWaitResponse() {}

        @Override
        public void onItemUuid(@NonNull SocketJson.FileExistQuery.ResponseHeader.Uuid lastResult) {}

        @Override
        public void onComplete() {}
    };

    void onWaitResponse();

    void onItemUuid(@NonNull SocketJson.FileExistQuery.ResponseHeader.Uuid lastResult);

    void onComplete() throws ExecutionException, InterruptedException;
}
