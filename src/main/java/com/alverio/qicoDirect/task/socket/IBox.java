/*
 * Base for one request/response exchange over a server connection. Subclasses implement send and
 * receive, and record their outcome with setTaskResultCode so the caller can read it through
 * getTaskResultCode. The static helpers build result pairs whose first element is the code and
 * second the response: null on error, and TaskResultCode.None paired with the response on success.
 */
package com.alverio.qicoDirect.task.socket;

import android.util.Pair;

import java.util.concurrent.TimeUnit;

abstract class IBox<T> {
    static final long DEFAULT_IO_TIMEOUT = TimeUnit.SECONDS.toMillis(20);
    static final TaskResultCode DEFAULT_ERROR_CODE = TaskResultCode.Internal;
    private final String mEncryptUuid;
    private final ServerConnection mServerConnection;
    /**
     * Zero until setReadTimeout, which stores the value in milliseconds; for example, 5 seconds
     * becomes 5000.
     */
    private long mTimeout = 0;
    private T mTaskResultCode;

    IBox(String encryptUuid, ServerConnection serverConnection, T taskResultCode) {
        mEncryptUuid = encryptUuid;
        mServerConnection = serverConnection;
        mTaskResultCode = taskResultCode;
    }

    final void setReadTimeout(long time, TimeUnit timeUnit) {
        mTimeout = timeUnit.toMillis(time);
    }

    final long getReadTimeout() {
        return mTimeout;
    }

    final void setTaskResultCode(T evtResultCode) {
        this.mTaskResultCode = evtResultCode;
    }

    final T getTaskResultCode() {
        return mTaskResultCode;
    }

    final String getEncryptUuid() {
        return mEncryptUuid;
    }

    final ServerConnection getServerConnection() {
        return mServerConnection;
    }

    abstract void send();

    abstract void receive();

    static <T> Pair<TaskResultCode, T> DEFAULT_ERROR() {
        return new Pair<>(DEFAULT_ERROR_CODE, null);
    }

    static <T> Pair<TaskResultCode, T> createErrorPair(TaskResultCode errorCode) {
        return new Pair<>(errorCode, null);
    }

    static <T> Pair<TaskResultCode, T> createResultPair(T response) {
        return new Pair<>(TaskResultCode.None, response);
    }
}
