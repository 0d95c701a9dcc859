/*
 * Sends an encrypted DeleteFile request naming this fetched file's uuid, then reads and decrypts
 * the server's reply header. send writes the request JSON into memory, passes it to the
 * connection's encodeHeader, and writes it with an empty payload. receive opens a decrypting JSON
 * source, parses it into a RemoveServerQueuedFileResponse, and checks the header it collected.
 * Each outcome goes to setTaskResultCode: interrupts and closed channels give Manual, I/O failures
 * and timeouts give Network, a nonzero server code gives Server, and other failures give Internal.
 */
package com.alverio.qicoDirect.task.socket;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.alverio.qicoDirect.database.FetchFileEntity;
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

class NotifyServerFileComplete extends IBox<TaskResultCode> {
    private final FetchFileEntity mFetchFileEntity;

    NotifyServerFileComplete(final String workerName, final ServerConnection serverConnection, final FetchFileEntity fetchFileEntity) {
        super(workerName, serverConnection, DEFAULT_ERROR_CODE);

        mFetchFileEntity = fetchFileEntity;
    }

    @Override
    public void send() {
        ByteBuffer headerBuf;

        try {
            final ByteArrayOutputStream requestHeaderOS = new ByteArrayOutputStream();
            final JsonWriter requestHeaderWriter = new JsonWriter(new OutputStreamWriter(requestHeaderOS));
            // The request id is the device uptime in milliseconds written as text, not wall-clock
            // time.
            SocketJson.DeleteFile.RequestHeader.write(requestHeaderWriter, Long.toString(SystemClock.uptimeMillis()), mFetchFileEntity.getUuid());
            // The flush is needed before toByteArray; otherwise characters still held in the
            // OutputStreamWriter buffer would be missing from the header bytes.
            requestHeaderWriter.flush();
            requestHeaderWriter.close();

            final ByteBuffer requestHeaderBuf = ByteBuffer.wrap(requestHeaderOS.toByteArray());
            headerBuf = getServerConnection().encodeHeader(requestHeaderBuf);
        } catch (ClosedChannelException | InterruptedException e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Manual);
            return;
        } catch (IOException | BadPaddingException | IllegalBlockSizeException e) {
            Timber.e(e);
            setTaskResultCode(TaskResultCode.Internal);
            return;
        }

        boolean ret;

        try {
            // DEFAULT_IO_TIMEOUT 대기 (Busy)
            ret = getServerConnection().getTargetWrite().sendHeaderWithEmptyPayload(headerBuf, DEFAULT_IO_TIMEOUT);
        } catch (IOException e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Network);
            return;
        }

        // A false return without an exception is still treated as a network failure.
        if (!ret) {
            setTaskResultCode(TaskResultCode.Network);
            return;
        }

        // None here only means the header was written; the server's answer is checked in receive.
        setTaskResultCode(TaskResultCode.None);
    }

    @Override
    public void receive() {
        final RemoveServerQueuedFileResponse removeServerQueuedFileResponse = new RemoveServerQueuedFileResponse();
        final JsonDecrypt responseHeaderJsonDecrypt;
        try {
            // Creating the decryptor can time out while waiting for data, which is reported as
            // Network and not Internal.
            responseHeaderJsonDecrypt = getServerConnection().getDecryptJsonBuilder().create();
        } catch (IoTimeoutException e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Network);
            return;
        } catch (Exception e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Internal);
            return;
        }

        // The outer resource closes the decryptor even if open() or parsing fails.
        try (final JsonDecrypt closeable = responseHeaderJsonDecrypt) {
            try (final JsonReader jsonReader = responseHeaderJsonDecrypt.open()) {
                SocketJson.DeleteFile.ResponseHeader.parseResponse(jsonReader, removeServerQueuedFileResponse);

                final SocketJson.DeleteFile.ResponseHeader responseHeader = removeServerQueuedFileResponse.getHeader();
                // A null header means the parser never called onHeader, so the reply had no usable
                // header.
                if (responseHeader == null) {
                    setTaskResultCode(TaskResultCode.Internal);
                    return;
                }

                // Only code 0 counts as success; any other value is reported as a server-side
                // failure.
                if (responseHeader.getCode() != 0) {
                    setTaskResultCode(TaskResultCode.Server);
                    return;
                }

                setTaskResultCode(TaskResultCode.None);
            } catch (ClosedByInterruptException e) {
                Timber.d(e);
                setTaskResultCode(TaskResultCode.Manual);
            } catch (IOException e) {
                Timber.d(e);
                setTaskResultCode(TaskResultCode.Network);
            }
        } catch (IoTimeoutException e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Network);
        } catch (InterruptedException e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Manual);
        } catch (Exception e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Internal);
        }
    }
}
