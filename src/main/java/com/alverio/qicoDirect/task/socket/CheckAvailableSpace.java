/*
 * Sends an encrypted server-info request header with an empty payload, then reads and decrypts the
 * reply, storing a result pair for every outcome. send serializes the JSON request to bytes, has
 * the connection encrypt them and writes them, mapping failures to Manual, Internal or Network
 * codes and success to None. receive parses the decrypted reply into a GetServerInfoResponse and
 * keeps its header only when the server code is 0.
 */
package com.alverio.qicoDirect.task.socket;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Pair;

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

class CheckAvailableSpace extends IBox<Pair<TaskResultCode, SocketJson.GetServerInfo.ResponseHeader>> {

    CheckAvailableSpace(String cerrfinger, ServerConnection serverConnection) {
        super(cerrfinger, serverConnection, DEFAULT_ERROR());
    }

    @Override
    public void send() {
        ByteBuffer encHeader;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final JsonWriter encJsonW = new JsonWriter(new OutputStreamWriter(outputStream));
            // The request carries the current uptime in milliseconds, as a decimal string, from
            // SystemClock.uptimeMillis.
            SocketJson.GetServerInfo.RequestHeader.write(encJsonW, Long.toString(SystemClock.uptimeMillis()));
            // Flushing moves the writer's buffered characters into outputStream, so toByteArray
            // below sees the complete JSON.
            encJsonW.flush();
            encJsonW.close();
            ByteBuffer buffer = ByteBuffer.wrap(outputStream.toByteArray());
            ServerConnection serverConnection = getServerConnection();
            encHeader = serverConnection.encodeHeader(buffer);
        } catch (ClosedChannelException | InterruptedException e) {
            Timber.d(e);
            // A closed channel or an interrupted thread during encryption is reported as Manual,
            // not as a data error.
            setTaskResultCode(createErrorPair(TaskResultCode.Manual));
            return;
        } catch (IOException | BadPaddingException | IllegalBlockSizeException e) {
            Timber.e(e);
            setTaskResultCode(createErrorPair(TaskResultCode.Internal));
            return;
        }

        boolean success;
        try {
            ServerConnection serverConnection1 = getServerConnection();
            // Both a false return and an IOException from the write are reported as Network.
            success = serverConnection1.getTargetWrite().sendHeaderWithEmptyPayload(encHeader, DEFAULT_IO_TIMEOUT);
        } catch (IOException e) {
            Timber.d(e);
            setTaskResultCode(createErrorPair(TaskResultCode.Network));
            return;
        }
        if (!success) {
            setTaskResultCode(createErrorPair(TaskResultCode.Network));
            return;
        }

        // send successfully
        setTaskResultCode(createErrorPair(TaskResultCode.None));
    }

    @Override
    public void receive() {
        final GetServerInfoResponse responser = new GetServerInfoResponse();
        // Exceptions from create() or from closing jsonDecrypt skip the inner catches and reach
        // the outer ones below.
        try (JsonDecrypt jsonDecrypt = getServerConnection().getDecryptJsonBuilder().create()) {
            try (JsonReader decryptJsonR = jsonDecrypt.open()) {
                SocketJson.GetServerInfo.ResponseHeader.parseResponse(decryptJsonR, responser);
                SocketJson.GetServerInfo.ResponseHeader repField = responser.getHeader();
                // A null header means parseResponse never delivered one through onHeader.
                if (repField == null) {
                    setTaskResultCode(createErrorPair(TaskResultCode.Internal));
                } else if (repField.getCode() != 0) {
                    setTaskResultCode(createErrorPair(TaskResultCode.Server));
                } else {
                    // success
                    setTaskResultCode(createResultPair(repField));
                }
            } catch (ClosedByInterruptException e) {
                // ClosedByInterruptException is an IOException, so this catch must stay before the
                // IOException one.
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
            // Anything not matched above, such as a runtime exception, falls back to Internal.
            setTaskResultCode(createErrorPair(TaskResultCode.Internal));
        }
    }
}
