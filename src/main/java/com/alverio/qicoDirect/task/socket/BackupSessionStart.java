/*
 * Opens a backup session with the server and reads the reply. send and sendForMac build the same
 * JSON request header, with session tag "Android", event "start" and the device uptime as request
 * id, have the server connection encode it, and write it with an empty payload. They differ only
 * in that sendForMac fills in the photo and video completed counts where send writes zeros.
 * receive decrypts and parses the response header. Each outcome is reported through
 * setTaskResultCode, not through a return value or an exception.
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

class BackupSessionStart extends IBox<TaskResultCode> {
    BackupSessionStart(String tag, ServerConnection connection) {
        super(tag, connection, DEFAULT_ERROR_CODE);
    }

    @Override
    public void send() {
        String uuid = getEncryptUuid();

        final ByteBuffer header;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            JsonWriter json = new JsonWriter(new OutputStreamWriter(bo));
            SocketJson.Sync.RequestHeader.writeObject(json, Long.toString(SystemClock.uptimeMillis()));
            // Fixed values: the pending count, the photo and video counts and the error code are
            // all 0, the contacts flag is false, and the flag before the error code is true, as in
            // the end event.
            SocketJson.Sync.RequestHeader.Info.write(json, "Android", "start",
                    0, uuid, 0, 0, false, true, 0);
            SocketJson.Sync.RequestHeader.completeObject(json);
            json.flush();
            json.close();
            ByteBuffer packet = ByteBuffer.wrap(bo.toByteArray());

            // Header encoding can throw cipher exceptions; these, like IOExceptions from
            // serialization, end as Internal.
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
            // An IOException and a false result from the write both become Network, so a caller
            // cannot tell the two apart.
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


    /**
     * Used in place of send when the start message must report photo and video counts already
     * completed; its error handling and result codes are the same as send's.
     */
    void sendForMac(int photoCompleted, int videoCompleted) {
        String uuid = getEncryptUuid();

        final ByteBuffer header;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            JsonWriter json = new JsonWriter(new OutputStreamWriter(bo));
            SocketJson.Sync.RequestHeader.writeObject(json, Long.toString(SystemClock.uptimeMillis()));
            SocketJson.Sync.RequestHeader.Info.write(json, "Android", "start",
                    0, uuid, photoCompleted, videoCompleted, false, true, 0);
            SocketJson.Sync.RequestHeader.completeObject(json);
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

        // None here means only that the header was written; the server's response code is checked
        // in receive.
        setTaskResultCode(TaskResultCode.None);
    }

    @Override
    public void receive() {
        CommonSyncResponse body = new CommonSyncResponse();

        try (JsonDecrypt decrypt = getServerConnection().getDecryptJsonBuilder().create()) {
            try (JsonReader reader = decrypt.open()) {
                // parseResponse fills body, and the checks below read only its header.
                SocketJson.Sync.ResponseHeader.parseResponse(reader, body);

                // ensure that response header is valid
                SocketJson.Sync.ResponseHeader headerMeta = body.getHeader();
                if (headerMeta == null) {
                    setTaskResultCode(TaskResultCode.Internal);
                    return;
                }

                // check code for the received response
                if (headerMeta.getCode() != 0) {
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
