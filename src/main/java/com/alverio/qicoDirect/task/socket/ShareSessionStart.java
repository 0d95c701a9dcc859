/*
 * Starts a sharing session by sending the server a Sync "start" request that carries mTotal, then
 * reads the server's answer. send() writes the Sync request header with the uuid from
 * getEncryptUuid. It encodes the header through the connection and sends it with no payload.
 * receive() decrypts and parses the Sync response header into a CommonSyncResponse. Each step
 * stores a TaskResultCode and returns at the first failure, so a caller can read the last code to
 * know whether the session opened.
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

class ShareSessionStart extends IBox<TaskResultCode> {

    /**
     * Written as the third Info field as given, with no range check.
     */
    private final int mTotal;

    ShareSessionStart(String tag, ServerConnection connection,
                                     int total) {
        super(tag, connection, DEFAULT_ERROR_CODE);
        mTotal = total;
    }

    @Override
    public void send() {
        // Fetched once per send and placed in Info as the fourth field.
        String uuid = getEncryptUuid();
        ByteBuffer headerJsonByteBuffer;
        try {
            ByteArrayOutputStream jsonByteArrayOutputStream = new ByteArrayOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(jsonByteArrayOutputStream));
            // header
            long serial = SystemClock.uptimeMillis();
            // Serial is milliseconds since boot as a decimal string, so requests sent in the same
            // millisecond share it.
            SocketJson.Sync.RequestHeader.writeObject(writer, Long.toString(serial));
            // Apart from "Android", "start", mTotal and uuid, every field is fixed at 0, 0, false,
            // false and 0 for each session start.
            SocketJson.Sync.RequestHeader.Info.write(writer,
                    "Android",
                    "start",
                    mTotal,
                    uuid,
                    0,
                    0,
                    false,
                    false,
                    0
            );
            SocketJson.Sync.RequestHeader.completeObject(writer);
            writer.flush();
            // Closing flushes the writer into the byte stream before its bytes are taken below.
            writer.close();

            headerJsonByteBuffer = ByteBuffer.wrap(jsonByteArrayOutputStream.toByteArray());
            // The plain JSON buffer is replaced by its encoded form, so only the encoded bytes go
            // out.
            headerJsonByteBuffer = getServerConnection().encodeHeader(headerJsonByteBuffer);
        } catch (ClosedChannelException | InterruptedException e) {
            // The ClosedChannelException clause also catches ClosedByInterruptException, mapping
            // it to Manual ahead of the IOException clause.
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Manual);
            return;
        } catch (IOException | BadPaddingException | IllegalBlockSizeException e) {
            Timber.e(e);
            setTaskResultCode(TaskResultCode.Internal);
            return;
        }
        // send header without payload
        boolean result;
        try {
            // Only the header is sent; a false return and an IOException both count as Network.
            result = getServerConnection().getTargetWrite()
                    .sendHeaderWithEmptyPayload(headerJsonByteBuffer, DEFAULT_IO_TIMEOUT);
        } catch (IOException e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Network);
            return;
        }
        if (!result) {
            setTaskResultCode(TaskResultCode.Network);
            return;
        }
        setTaskResultCode(TaskResultCode.None);
    }

    @Override
    public void receive() {
        CommonSyncResponse responseHeader = new CommonSyncResponse();
        // receive response header
        try (JsonDecrypt decrypt = getServerConnection().getDecryptJsonBuilder().create()) {
            try (JsonReader reader = decrypt.open()) {
                // Fills responseHeader; a null header afterwards ends as Internal.
                SocketJson.Sync.ResponseHeader.parseResponse(reader, responseHeader);
                SocketJson.Sync.ResponseHeader header = responseHeader.getHeader();
                if (header == null) {
                    setTaskResultCode(TaskResultCode.Internal);
                    return;
                }
                // Any nonzero code is reported as Server; 0 alone leaves the result None.
                if (header.getCode() != 0) {
                    setTaskResultCode(TaskResultCode.Server);
                    return;
                }
                setTaskResultCode(TaskResultCode.None);
            } catch (ClosedByInterruptException e) {
                // This clause must stay ahead of the IOException clause, since
                // ClosedByInterruptException is a subclass of it.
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
            // Exceptions from creating or closing decrypt that match neither clause above land
            // here as Internal.
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Internal);
        }
    }
}
