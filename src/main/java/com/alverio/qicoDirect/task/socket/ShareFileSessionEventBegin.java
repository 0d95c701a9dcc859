/*
 * Sends a "begin" sync event for a share session and reads the server's reply, recording the
 * outcome as a TaskResultCode instead of throwing. send builds a JSON request header from the
 * session tag, index and encrypted UUID. It then encodes the header through the server connection
 * and writes it with an empty payload. receive decrypts and parses the reply header. Interruption
 * or a closed channel gives Manual. I/O errors, timeouts or a failed write give Network. Encoding
 * errors or a missing header give Internal, and a nonzero response code gives Server.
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

class ShareFileSessionEventBegin extends IBox<TaskResultCode> {

    private final String mSessionTag;
    private final int mIndex;

    ShareFileSessionEventBegin(String ownerTag,
                               ServerConnection serverConnection,
                               String sessionTag,
                               int index) {
        super(ownerTag, serverConnection, DEFAULT_ERROR_CODE);

        mSessionTag = sessionTag;
        mIndex = index;
    }

    @Override
    public void send() {
        String encryptUuid = getEncryptUuid();

        ByteBuffer byteBuffer;

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(outputStream));

            // The request id is the device uptime in milliseconds as a decimal string; for
            // example, 123456 ms becomes "123456".
            SocketJson.Sync.RequestHeader.writeObject(jsonWriter, Long.toString(SystemClock.uptimeMillis()));
            // The action is "begin" and mIndex goes in the slot where the end event puts its
            // pending count. The zeros and false flags fill the other fields, and the last 0 sits
            // where the end event passes its error code.
            SocketJson.Sync.RequestHeader.Info.write(jsonWriter,
                    mSessionTag,
                    "begin",
                    mIndex, encryptUuid,
                    0, 0, false, false, 0);
            SocketJson.Sync.RequestHeader.completeObject(jsonWriter);

            // Flushing pushes characters still buffered in the OutputStreamWriter into the byte
            // stream; without it, toByteArray could miss the end of the header.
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

        // A write that returns false is handled the same as one that throws: Network.
        if (!success) {
            setTaskResultCode(TaskResultCode.Network);

            return;
        }

        setTaskResultCode(TaskResultCode.None);
    }

    @Override
    public void receive() {
        CommonSyncResponse commonSyncResponse = new CommonSyncResponse();

        // The outer catches cover creating and closing the decryptor and anything the inner block
        // does not catch. IoTimeoutException counts as Network, interruption as Manual and
        // anything else as Internal.
        try (JsonDecrypt jsonDecrypt = getServerConnection().getDecryptJsonBuilder().create()) {
            try (JsonReader reader = jsonDecrypt.open()) {
                SocketJson.Sync.ResponseHeader.parseResponse(reader, commonSyncResponse);

                SocketJson.Sync.ResponseHeader header = commonSyncResponse.getHeader();

                // A reply that yields no header is treated as Internal, not Server.
                if (header == null) {
                    setTaskResultCode(TaskResultCode.Internal);

                    return;
                }

                // Any nonzero code, such as 1 or -1, is a server rejection.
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
