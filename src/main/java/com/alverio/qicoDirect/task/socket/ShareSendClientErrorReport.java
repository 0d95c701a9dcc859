/*
 * Reports a client-side error code to the server and reads back its reply. send() builds a JSON
 * request header in memory holding a timestamp string from SystemClock.uptimeMillis() and
 * mErrorCode. It encodes the header through the server connection and writes it with an empty
 * payload. receive() decrypts and parses the response header. Every outcome, including each caught
 * exception, is recorded through setTaskResultCode rather than thrown.
 */
package com.alverio.qicoDirect.task.socket;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonWriter;

import androidx.annotation.NonNull;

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

class ShareSendClientErrorReport extends IBox<TaskResultCode> {

    /**
     * The only per-report value; it is set once in the constructor and written into the header's
     * info section.
     */
    private final int mErrorCode;

    ShareSendClientErrorReport(@NonNull String tag, @NonNull ServerConnection serverConnection, int errorCode) {
        super(tag, serverConnection, DEFAULT_ERROR_CODE);
        mErrorCode = errorCode;
    }

    @Override
    public void send() {

        // Declared outside the try so the write step can use it; every failing branch of the try
        // returns before it is read.
        ByteBuffer header;

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(byteArrayOutputStream));

            // Opening the object, writing the info part and completing the object must happen in
            // this order to produce one well-formed JSON object.
            SocketJson.ClientReportError.RequestHeader.writeObject(jsonWriter, Long.toString(SystemClock.uptimeMillis()));

            SocketJson.ClientReportError.RequestHeader.Info.write(jsonWriter, mErrorCode);

            SocketJson.ClientReportError.RequestHeader.completeObject(jsonWriter);

            // The OutputStreamWriter buffers characters, so flushing pushes the whole JSON text
            // into the byte array before toByteArray() reads it.
            jsonWriter.flush();

            jsonWriter.close();

            header = getServerConnection().encodeHeader(ByteBuffer.wrap(byteArrayOutputStream.toByteArray()));

        } catch (ClosedChannelException | InterruptedException e) {
            // ClosedChannelException is an IOException, so it must be caught here, before the
            // broader clause below, to count as Manual rather than Internal.
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Manual);
            return;
        } catch (IOException | BadPaddingException | IllegalBlockSizeException e) {
            Timber.e(e);
            setTaskResultCode(TaskResultCode.Internal);
            return;
        }

        boolean write;

        try {
            // A false return and a thrown IOException both end as Network.
            write = getServerConnection().getTargetWrite().sendHeaderWithEmptyPayload(header, DEFAULT_IO_TIMEOUT);
        } catch (IOException e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Network);
            return;
        }

        if (write) {
            setTaskResultCode(TaskResultCode.None);
        } else {
            setTaskResultCode(TaskResultCode.Network);
        }
    }

    @Override
    public void receive() {

        ClientErrorReportResponse clientReportErrorResponse = new ClientErrorReportResponse();

        // The reader is closed before the decryptor. Failures in create(), in closing the
        // decryptor, or anything not caught by the inner clauses reach the outer clauses, and the
        // last of these maps any remaining exception to Internal.
        try (JsonDecrypt jsonDecrypt = getServerConnection().getDecryptJsonBuilder().create();) {

            try (JsonReader jsonReader = jsonDecrypt.open();) {

                SocketJson.ClientReportError.ResponseHeader.parseResponse(jsonReader, clientReportErrorResponse);

                SocketJson.ClientReportError.ResponseHeader responseHeader = clientReportErrorResponse.getHeader();
                // If parsing leaves no header, the reply is unusable, so the result is Internal.
                if (responseHeader == null) {
                    setTaskResultCode(TaskResultCode.Internal);
                    return;
                }

                // Only code 0 counts as success, and any other value, negative or positive, gives
                // Server.
                if (responseHeader.getCode() != 0) {
                    setTaskResultCode(TaskResultCode.Server);
                } else {
                    setTaskResultCode(TaskResultCode.None);
                }

            } catch (ClosedByInterruptException e) {
                // ClosedByInterruptException is also an IOException and must come before that
                // clause to be reported as Manual.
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
