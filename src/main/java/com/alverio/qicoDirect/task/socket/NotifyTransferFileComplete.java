/*
 * Sends an encrypted CustomMessage request that carries a title and a message, then reads and
 * decrypts the server's reply header. send builds the request JSON in memory in three steps (open
 * the object, add the info, close the object), encodes it through the connection and writes it
 * with an empty payload. receive parses the decrypted reply into a CustomMessageResponse and
 * checks the header. Outcomes go to setTaskResultCode: interrupts and closed channels give Manual,
 * I/O failures and timeouts give Network, a nonzero server code gives Server, and other failures
 * give Internal.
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

class NotifyTransferFileComplete extends IBox<TaskResultCode> {
    private final String mTitle;
    private final String mMessage;

    NotifyTransferFileComplete(final String workerName, final ServerConnection serverConnection, final String title, final String message) {
        super(workerName, serverConnection, DEFAULT_ERROR_CODE);

        mTitle = title;
        mMessage = message;
    }

    @Override
    public void send() {
        ByteBuffer headerBuf;

        try {
            final ByteArrayOutputStream requestHeaderOS = new ByteArrayOutputStream();
            final JsonWriter requestHeaderWriter = new JsonWriter(new OutputStreamWriter(requestHeaderOS));

            // The request id is the device uptime in milliseconds written as text.
            SocketJson.CustomMessage.RequestHeader.writeObject(requestHeaderWriter, Long.toString(SystemClock.uptimeMillis()));
            // The info entry must be written between writeObject and completeObject, or it lands
            // outside the request object.
            SocketJson.CustomMessage.RequestHeader.Info.write(requestHeaderWriter, mTitle, mMessage);
            SocketJson.CustomMessage.RequestHeader.completeObject(requestHeaderWriter);

            // The flush is needed so that all buffered characters reach requestHeaderOS before
            // toByteArray copies them.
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

        // A send that returns false without throwing is reported as a network failure.
        if (!ret) {
            setTaskResultCode(TaskResultCode.Network);
            return;
        }

        // Records only that the request went out; whether the server accepted it is decided in
        // receive.
        setTaskResultCode(TaskResultCode.None);
    }

    @Override
    public void receive() {
        final CustomMessageResponse customMessageResponse = new CustomMessageResponse();
        final JsonDecrypt responseHeaderJsonDecrypt;
        try {
            // A timeout while waiting for the reply is mapped to Network; any other failure to set
            // up decryption is mapped to Internal.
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

        // Closes the decryptor after the reader, including when parsing throws.
        try (final JsonDecrypt closeable = responseHeaderJsonDecrypt) {
            try (final JsonReader jsonReader = responseHeaderJsonDecrypt.open()) {
                SocketJson.CustomMessage.ResponseHeader.parseResponse(jsonReader, customMessageResponse);

                final SocketJson.CustomMessage.ResponseHeader responseHeader = customMessageResponse.getHeader();
                // Null means parsing finished without calling onHeader.
                if (responseHeader == null) {
                    setTaskResultCode(TaskResultCode.Internal);
                    return;
                }

                // A nonzero code from the server is reported as Server, separate from transport
                // errors.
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
