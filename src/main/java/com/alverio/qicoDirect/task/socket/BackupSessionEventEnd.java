/*
 * Sends the end event for a backup session and reads the reply to it. send writes a JSON request
 * header carrying the session tag, the counts, the contacts flag and an error code, has the server
 * connection encode it, and writes it with an empty payload. receive decrypts and parses the
 * response header. Both methods report their outcome only through setTaskResultCode: Manual,
 * Internal, Network or Server on failure, and None on success.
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

class BackupSessionEventEnd extends IBox<TaskResultCode> {
    private final String mSessionTag;
    private final int mTotalPending;
    private final int mPhotoCompleted;
    private final int mVideoCompleted;
    private final boolean mWithContacts;
    /**
     * Error code sent to the server in the request; it is separate from the DEFAULT_ERROR_CODE
     * passed to the superclass.
     */
    private final int mErrorCode;

    BackupSessionEventEnd(String tag, ServerConnection connection,
                          String sessionTag, int totalPending, int photoCompleted, int videoCompleted, boolean withContacts, int errorCode) {
        super(tag, connection, DEFAULT_ERROR_CODE);
        mSessionTag = sessionTag;
        mTotalPending = totalPending;
        mPhotoCompleted = photoCompleted;
        mVideoCompleted = videoCompleted;
        mWithContacts = withContacts;
        mErrorCode = errorCode;
    }

    @Override
    public void send() {
        String uuid = getEncryptUuid();

        final ByteBuffer header;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            JsonWriter json = new JsonWriter(new OutputStreamWriter(bo));
            // The request id is the device uptime in milliseconds as a decimal string, so an
            // uptime of 123456 gives "123456".
            SocketJson.Sync.RequestHeader.writeObject(json, Long.toString(SystemClock.uptimeMillis()));
            SocketJson.Sync.RequestHeader.Info.write(json, mSessionTag, "end",
                    mTotalPending, uuid, mPhotoCompleted, mVideoCompleted, mWithContacts, true, mErrorCode);
            SocketJson.Sync.RequestHeader.completeObject(json);
            // Flush and close must happen before toByteArray, or characters still buffered in the
            // OutputStreamWriter would be missing from the packet.
            json.flush();
            json.close();
            ByteBuffer packet = ByteBuffer.wrap(bo.toByteArray());

            header = getServerConnection().encodeHeader(packet);
        } catch (ClosedChannelException | InterruptedException e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Manual);
            return;
        } catch (IOException | BadPaddingException | IllegalBlockSizeException e) {
            Timber.e(e);
            setTaskResultCode(TaskResultCode.Internal);
            return;
        }

        boolean rc;
        try {
            rc = getServerConnection().getTargetWrite().sendHeaderWithEmptyPayload(header, DEFAULT_IO_TIMEOUT);
        } catch (IOException e) {
            Timber.d(e);
            // network issue
            setTaskResultCode(TaskResultCode.Network);
            return;
        }

        if (!rc) {
            // network issue
            setTaskResultCode(TaskResultCode.Network);
            return;
        }

        setTaskResultCode(TaskResultCode.None);
    }

    @Override
    public void receive() {
        CommonSyncResponse body = new CommonSyncResponse();

        try (JsonDecrypt decrypt = getServerConnection().getDecryptJsonBuilder().create()) {
            try (JsonReader reader = decrypt.open()) {
                SocketJson.Sync.ResponseHeader.parseResponse(reader, body);

                // ensure that response header is valid
                SocketJson.Sync.ResponseHeader headerMeta = body.getHeader();
                if (headerMeta == null) {
                    setTaskResultCode(TaskResultCode.Internal);
                    return;
                }

                // check code for the received response
                if (headerMeta.getCode() != 0) {
                    // Any nonzero code, such as 1, ends as Server; only 0 reaches None.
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
