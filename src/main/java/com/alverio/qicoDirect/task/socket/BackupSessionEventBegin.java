/*
 * Announces the start of a backup session to the server and reads its acknowledgement. send()
 * builds a Sync-schema JSON header carrying the session tag, the event name "begin", the item
 * counts and the contacts flag. It encodes the header through the connection and writes it with an
 * empty payload. receive() decrypts and parses the reply, and treats only code 0 as success.
 * Errors map to the same result codes as elsewhere: Manual for interruption, Network for I/O or
 * timeout, and Internal otherwise.
 */
package com.alverio.qicoDirect.task.socket;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonWriter;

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

/**
 * Counts and the contacts flag are captured at construction and sent once; the class holds no
 * mutable state of its own.
 */
class BackupSessionEventBegin extends IBox<TaskResultCode> {
    private final String mSessionTag;
    private final int mTotal;
    private final int mPhoto;
    private final int mVideo;
    private final boolean mWithContacts;

    BackupSessionEventBegin(@NonNull final String tag, @NonNull final ServerConnection connection,
                            @NonNull final String sessionTag, final int total,
                            final int photoCount, final int videoCount,
                            final boolean withContacts) {
        super(tag, connection, DEFAULT_ERROR_CODE);
        this.mSessionTag = sessionTag;
        this.mTotal = total;
        this.mPhoto = photoCount;
        this.mVideo = videoCount;
        this.mWithContacts = withContacts;
    }

    @WorkerThread
    @Override
    public void send() {
        final ByteBuffer header;
        // Fetched before the try block, so a failure here is not converted into a result code by
        // the handlers below.
        final String smsMessageIds = this.getEncryptUuid();
        try {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            final JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(stream));
            SocketJson.Sync.RequestHeader.writeObject(jsonWriter, Long.toString(
                    SystemClock.uptimeMillis()));
            // The event name is the literal "begin", and the last two arguments are fixed as true
            // and 0 for every begin request; only the tag, counts, identifier and contacts flag
            // vary.
            SocketJson.Sync.RequestHeader.Info.write(jsonWriter, this.mSessionTag,
                    "begin", this.mTotal, smsMessageIds, this.mPhoto, this.mVideo,
                    this.mWithContacts, true, 0);
            SocketJson.Sync.RequestHeader.completeObject(jsonWriter);
            jsonWriter.flush();
            jsonWriter.close();
            header = this.getServerConnection().encodeHeader(
                    ByteBuffer.wrap(stream.toByteArray()));
        } catch (@NonNull final ClosedChannelException | InterruptedException e) {
            Timber.d(e);
            super.setTaskResultCode(TaskResultCode.Manual);
            return;
        } catch (@NonNull final IOException | BadPaddingException | IllegalBlockSizeException e) {
            Timber.e(e);
            super.setTaskResultCode(TaskResultCode.Internal);
            return;
        }
        final boolean wrote;
        try {
            // No file data accompanies this event, so only the header is written; a false result
            // is mapped to Network below.
            wrote = this.getServerConnection().getTargetWrite().sendHeaderWithEmptyPayload(
                    header, DEFAULT_IO_TIMEOUT);
        } catch (@NonNull final IOException e) {
            Timber.d(e);
            super.setTaskResultCode(TaskResultCode.Network);
            return;
        }
        if (wrote) {
            super.setTaskResultCode(TaskResultCode.None);
        } else {
            super.setTaskResultCode(TaskResultCode.Network);
        }
    }

    @WorkerThread
    @Override
    public void receive() {
        final CommonSyncResponse response = new CommonSyncResponse();
        try (final JsonDecrypt jsonDecrypt = this.getServerConnection().getDecryptJsonBuilder()
                .create()) {
            try (final JsonReader jsonReader = jsonDecrypt.open()) {
                SocketJson.Sync.ResponseHeader.parseResponse(jsonReader, response);
                final SocketJson.Sync.ResponseHeader header = response.getHeader();
                if (header == null) {
                    super.setTaskResultCode(TaskResultCode.Internal);
                } else {
                    // Any nonzero code, including -4 or -5, is reported simply as Server; this
                    // response does not distinguish server error kinds.
                    if (header.getCode() == 0) {
                        super.setTaskResultCode(TaskResultCode.None);
                    } else {
                        super.setTaskResultCode(TaskResultCode.Server);
                    }
                }
            } catch (@NonNull final ClosedByInterruptException e) {
                Timber.d(e);
                super.setTaskResultCode(TaskResultCode.Manual);
            } catch (@NonNull final IOException e) {
                Timber.d(e);
                super.setTaskResultCode(TaskResultCode.Network);
            }
        } catch (@NonNull final IoTimeoutException e) {
            Timber.d(e);
            super.setTaskResultCode(TaskResultCode.Network);
        } catch (@NonNull final InterruptedException e) {
            Timber.d(e);
            super.setTaskResultCode(TaskResultCode.Manual);
        } catch (@NonNull final Exception e) {
            Timber.d(e);
            super.setTaskResultCode(TaskResultCode.Internal);
        }
    }
}
