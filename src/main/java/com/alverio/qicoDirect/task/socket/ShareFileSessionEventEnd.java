/*
 * Sends an "end" sync event that closes a share session, carrying the pending count and an error
 * code, and reads the server's reply. send writes the JSON request header with the session tag and
 * encrypted UUID, encodes it through the server connection and sends it with an empty payload.
 * receive decrypts the reply and checks its header code. Every outcome is stored as a
 * TaskResultCode rather than thrown. Manual stands for interruption, Network for I/O, timeout or
 * write failure, Internal for encoding errors or a missing header, and Server for a nonzero reply
 * code.
 */
package com.alverio.qicoDirect.task.socket;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonWriter;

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

class ShareFileSessionEventEnd extends IBox<TaskResultCode> {

    private final String mSessionTag;
    /**
     * The number of items still pending at the end of the session, and the error code reported to
     * the server. Both are sent as given, with no range check.
     */
    private final int mPending;
    private final int mErrorCode;

    ShareFileSessionEventEnd(String ownerTag,
                             ServerConnection serverConnection,
                             String sessionTag,
                             int pending,
                             int errorCode) {
        super(ownerTag, serverConnection, DEFAULT_ERROR_CODE);

        mSessionTag = sessionTag;
        mPending = pending;
        mErrorCode = errorCode;
    }

    @Override
    public void send() {
        String encryptUuid = getEncryptUuid();

        ByteBuffer byteBuffer;

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(outputStream));

            // Uptime in milliseconds serves as the request id; for example, 98765 becomes "98765".
            SocketJson.Sync.RequestHeader.writeObject(jsonWriter, Long.toString(SystemClock.uptimeMillis()));
            // The action is "end", with mPending in the same slot the begin event uses for its
            // index and mErrorCode in the last slot, where the begin event sends 0.
            SocketJson.Sync.RequestHeader.Info.write(jsonWriter,
                    mSessionTag,
                    "end",
                    mPending, encryptUuid,
                    0, 0,
                    false, false, mErrorCode);
            SocketJson.Sync.RequestHeader.completeObject(jsonWriter);

            // The flush must come before toByteArray, or characters still held by the
            // OutputStreamWriter would be left out of the encoded header.
            jsonWriter.flush();
            jsonWriter.close();

            byteBuffer = getServerConnection().encodeHeader(ByteBuffer.wrap(outputStream.toByteArray()));
        } catch (ClosedChannelException | InterruptedException e) {
            Timber.d(e);

            setTaskResultCode(TaskResultCode.Manual);

            return;
        } catch (IOException | BadPaddingException | IllegalBlockSizeException e) {
            Timber.e(e);

            setTaskResultCode(TaskResultCode.Internal);

            return;
        }

        boolean success;

        try {
            success = getServerConnection().getTargetWrite()
                    .sendHeaderWithEmptyPayload(byteBuffer, DEFAULT_IO_TIMEOUT);
        } catch (IOException e) {
            Timber.d(e);

            setTaskResultCode(TaskResultCode.Network);

            return;
        }

        // A false result from the write, even without an exception, counts as a Network failure.
        if (!success) {
            setTaskResultCode(TaskResultCode.Network);

            return;
        }

        setTaskResultCode(TaskResultCode.None);
    }

    @Override
    public void receive() {
        CommonSyncResponse commonSyncResponse = new CommonSyncResponse();

        // Failures while creating or closing the decryptor, and exceptions the inner block does
        // not catch, land in the outer catches. A timeout maps to Network, interruption to Manual
        // and any other exception to Internal.
        try (JsonDecrypt jsonDecrypt = getServerConnection().getDecryptJsonBuilder().create()) {
            try (JsonReader reader = jsonDecrypt.open()) {
                SocketJson.Sync.ResponseHeader.parseResponse(reader, commonSyncResponse);

                SocketJson.Sync.ResponseHeader header = commonSyncResponse.getHeader();

                // No parsed header means the reply could not be interpreted, which is reported as
                // Internal.
                if (header == null) {
                    setTaskResultCode(TaskResultCode.Internal);

                    return;
                }

                // Any nonzero code, for example 2, is reported as Server even though the request
                // itself reached the server.
                if (header.getCode() != 0) {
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
