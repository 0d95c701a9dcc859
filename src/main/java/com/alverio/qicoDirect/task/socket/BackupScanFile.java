/*
 * Runs one file-existence query over the server connection. send writes a prepared header from a
 * file channel with an empty payload. receive decrypts the reply, parses it through a ScanResponse
 * tied to the callback and stores the parsed header as the result. Failures become result codes:
 * I/O errors and timeouts are Network, interrupts are Manual, and a missing header or any other
 * exception is Internal.
 */
package com.alverio.qicoDirect.task.socket;

import android.util.JsonReader;
import android.util.Pair;

import com.alverio.qicoDirect.socket.SocketJson;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;

import timber.log.Timber;

class BackupScanFile extends IBox<Pair<TaskResultCode, SocketJson.FileExistQuery.ResponseHeader>> {
    private final IScanResponseCallback mCallback;
    private final FileChannel mHeaderFile;
    private final long mHeaderLength;

    BackupScanFile(String name, ServerConnection serverConnection, FileChannel headerFile, long headerLength, IScanResponseCallback callback) {
        super(name, serverConnection, DEFAULT_ERROR());
        mHeaderFile = headerFile;
        mHeaderLength = headerLength;
        mCallback = callback;
    }

    @Override
    void send() {
        boolean sendResult;
        try {
            sendResult = getServerConnection()
                    .getTargetWrite()
                    .sendHeaderWithEmptyPayload(mHeaderFile, mHeaderLength, DEFAULT_IO_TIMEOUT);
        } catch (IOException e) {
            Timber.d(e);
            setTaskResultCode(createErrorPair(TaskResultCode.Network));
            return;
        }

        if (!sendResult) {
            setTaskResultCode(createErrorPair(TaskResultCode.Network));
            return;
        }

        // After a successful write, the result holds the None code until receive replaces it.
        setTaskResultCode(createErrorPair(TaskResultCode.None));
    }

    @Override
    void receive() {
        ScanResponse response = new ScanResponse(mCallback);
        response.onWaitResponse();

        // Both resources are closed in reverse order, the reader first and then the decryptor,
        // even when parsing throws.
        try (JsonDecrypt decryptJson = getServerConnection().getDecryptJsonBuilder().create()) {
            try (JsonReader reader = decryptJson.openWithPayload()) {
                SocketJson.FileExistQuery.ResponseHeader.parseResponse(reader, response);

                // Runs only after parsing returns normally and before the header check, so the
                // callback completes even when no header arrived.
                mCallback.onComplete();

                SocketJson.FileExistQuery.ResponseHeader header = response.getHeader();
                if (header == null) {
                    setTaskResultCode(createErrorPair(TaskResultCode.Internal));
                    return;
                }

                setTaskResultCode(createResultPair(header));
            } catch (ClosedByInterruptException e) {
                Timber.d(e);
                setTaskResultCode(createErrorPair(TaskResultCode.Manual));
            } catch (IOException e) {
                Timber.d(e);
                setTaskResultCode(createErrorPair(TaskResultCode.Network));
            }
        } catch (IoTimeoutException e) {
            Timber.d(e);
            setTaskResultCode(createErrorPair(TaskResultCode.Network));
        } catch (InterruptedException e) {
            Timber.d(e);
            setTaskResultCode(createErrorPair(TaskResultCode.Manual));
        } catch (Exception e) {
            Timber.d(e);
            setTaskResultCode(createErrorPair(TaskResultCode.Internal));
        }
    }
}
