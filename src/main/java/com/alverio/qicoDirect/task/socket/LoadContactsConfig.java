/*
 * Sends a file-existence query carrying the given contacts hash and reads the server's reply. send
 * writes the JSON request with the uuid, two flags and the hash, encrypts it through the
 * connection and sends it with no payload; receive then decrypts and parses the answer. Both steps
 * report through the inherited result code. send leaves a pair coded None on success, and receive
 * overwrites it with the parsed header or an error code.
 */
package com.alverio.qicoDirect.task.socket;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.alverio.qicoDirect.socket.SocketJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import timber.log.Timber;

class LoadContactsConfig extends IBox<Pair<TaskResultCode, SocketJson.FileExistQuery.ResponseHeader>> {
    private final String mPhoneContactMd5;

    LoadContactsConfig(@NonNull String encryptUuid,
                     @NonNull ServerConnection serverConnection,
                     @NonNull String phoneContactMd5) {
        // Starts as an Internal error pair, so the result reads as a failure unless send or
        // receive stores another.
        super(encryptUuid, serverConnection, DEFAULT_ERROR());
        this.mPhoneContactMd5 = phoneContactMd5;
    }

    @WorkerThread
    @Override
    public void send() {
        final String encryptUuid = getEncryptUuid();

        final ByteBuffer headerBuffer;
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final JsonWriter writer = new JsonWriter(new OutputStreamWriter(baos));
            // The request id is the current uptime in milliseconds as text. Info is nested inside
            // the header, so its completeObject call must come before the outer one.
            SocketJson.FileExistQuery.RequestHeader.writeObject(writer, Long.toString(SystemClock.uptimeMillis()));
            SocketJson.FileExistQuery.RequestHeader.Info.writeObject(writer,
                    encryptUuid,
                    false,
                    true,
                    this.mPhoneContactMd5);
            SocketJson.FileExistQuery.RequestHeader.Info.completeObject(writer);
            SocketJson.FileExistQuery.RequestHeader.completeObject(writer);
            // Flushing before toByteArray is needed because characters still buffered in the
            // OutputStreamWriter would otherwise be missing from the header bytes.
            writer.flush();
            writer.close();

            final ByteBuffer headerByteBuffer = ByteBuffer.wrap(baos.toByteArray());
            headerBuffer = getServerConnection().encodeHeader(headerByteBuffer);
        } catch (ClosedChannelException | InterruptedException e) {
            Timber.d(e);
            this.setTaskResultCode(createErrorPair(TaskResultCode.Manual));
            return;
        } catch (IOException | BadPaddingException | IllegalBlockSizeException e) {
            Timber.e(e);
            this.setTaskResultCode(createErrorPair(TaskResultCode.Internal));
            return;
        }

        final boolean isSent;
        try {
            // A false return is treated the same as an IOException: both yield Network.
            isSent = getServerConnection().getTargetWrite().sendHeaderWithEmptyPayload(headerBuffer,
                    DEFAULT_IO_TIMEOUT);
        } catch (IOException e) {
            Timber.d(e);
            this.setTaskResultCode(createErrorPair(TaskResultCode.Network));
            return;
        }

        if (!isSent) {
            this.setTaskResultCode(createErrorPair(TaskResultCode.Network));
            return;
        }

        // Success is stored as a pair with code None and a null header; receive later replaces it
        // with the parsed header.
        this.setTaskResultCode(createErrorPair(TaskResultCode.None));
    }

    @WorkerThread
    @Override
    public void receive() {
        final IScanResponseCallback dummyCallback = IScanResponseCallback.DUMMY_CALLBACK;
        // ScanResponse collects the header, while the dummy callback discards per-item uuids, so
        // only the header is used here.
        final ScanResponse response = new ScanResponse(dummyCallback);
        response.onWaitResponse();
        try (JsonDecrypt jsonDecrypt = getServerConnection().getDecryptJsonBuilder().create()) {
            try (JsonReader jsonReader = jsonDecrypt.open()) {
                SocketJson.FileExistQuery.ResponseHeader.parseResponse(jsonReader, response);

                final SocketJson.FileExistQuery.ResponseHeader header = response.getHeader();
                // A null header gives Internal and any non-zero code gives Server; only code 0
                // stores the header with None.
                if (header == null) {
                    this.setTaskResultCode(createErrorPair(TaskResultCode.Internal));
                    return;
                } else if (header.getCode() != 0) {
                    this.setTaskResultCode(createErrorPair(TaskResultCode.Server));
                    return;
                }

                this.setTaskResultCode(createResultPair(header));
            } catch (final ClosedByInterruptException e) {
                Timber.d(e);
                this.setTaskResultCode(createErrorPair(TaskResultCode.Manual));
            } catch (IOException e) {
                Timber.d(e);
                this.setTaskResultCode(createErrorPair(TaskResultCode.Network));
            }
        } catch (IoTimeoutException e) {
            Timber.d(e);
            this.setTaskResultCode(createErrorPair(TaskResultCode.Network));
        } catch (InterruptedException e) {
            Timber.d(e);
            this.setTaskResultCode(createErrorPair(TaskResultCode.Manual));
        } catch (final Exception e) {
            Timber.d(e);
            this.setTaskResultCode(createErrorPair(TaskResultCode.Internal));
        }
    }
}
