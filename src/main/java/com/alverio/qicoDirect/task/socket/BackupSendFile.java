/*
 * Uploads one file's byte range of a backup to the server and then reads the server's verdict,
 * recording the outcome as a task result code. send() serialises a JSON request header, has the
 * connection encode it, and writes it together with the payload buffer. receive() then decrypts
 * and parses the JSON response, mapping its numeric code onto a result. Each failure path stops at
 * its first error and sets a code: Manual for interruption or channel closure, Network for I/O and
 * timeouts, and Internal for encoding or unexpected errors.
 */
package com.alverio.qicoDirect.task.socket;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonWriter;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.alverio.qicoDirect.socket.SocketJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import timber.log.Timber;

/**
 * Holds one chunk upload; all fields are fixed at construction and written verbatim into the
 * request header, so one instance describes exactly one request.
 */
class BackupSendFile extends IBox<TaskResultCode> {
    private final String mSessionTag;
    private final String mUuid;
    private final String mFilename;
    private final long mTotalSize;
    private final long mDate;
    private final int mChunks;
    private final long mFirstByteOffset;
    private final long mLastByteOffset;
    private final int mItemProtocolType;
    private final ByteBuffer mPayloadByteBuffer;

    BackupSendFile(@NonNull final String name, @NonNull final ServerConnection connection,
                   @NonNull final String sessionTag, @NonNull final String uuid,
                   @NonNull final String filename, final long totalSize, final long date,
                   @IntRange(from = 1) final int chunks,
                   final long firstByteOffset, final long lastByteOffset,
                   @NonNull final ByteBuffer payloadByteBuffer, final int itemProtocolType) {
        super(name, connection, DEFAULT_ERROR_CODE);
        this.mSessionTag = sessionTag;
        this.mUuid = uuid;
        this.mFilename = filename;
        this.mTotalSize = totalSize;
        this.mDate = date;
        this.mChunks = chunks;
        this.mFirstByteOffset = firstByteOffset;
        this.mLastByteOffset = lastByteOffset;
        this.mPayloadByteBuffer = payloadByteBuffer;
        this.mItemProtocolType = itemProtocolType;
    }

    @WorkerThread
    @Override
    public void send() {
        final ByteBuffer header;
        try {
            final ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
            final JsonWriter headerWriter = new JsonWriter(new OutputStreamWriter(headerStream));
            // The request value is the device's uptime in milliseconds as a decimal string, which
            // is monotonic since boot rather than wall-clock time.
            SocketJson.Backup.RequestHeader.writeObject(headerWriter, Long.toString(
                    SystemClock.uptimeMillis()));
            SocketJson.Backup.RequestHeader.Info.write(headerWriter, this.mSessionTag, this.mUuid,
                    this.mFilename, this.mTotalSize, this.mDate,
                    this.mChunks, this.mFirstByteOffset, this.mLastByteOffset,
                    this.mItemProtocolType);
            SocketJson.Backup.RequestHeader.completeObject(headerWriter);
            headerWriter.flush();
            // Flushing and closing before toByteArray() ensures the buffered writer has pushed
            // every character into the byte stream; otherwise the header could be truncated.
            headerWriter.close();
            header = this.getServerConnection().encodeHeader(
                    ByteBuffer.wrap(headerStream.toByteArray()));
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
            // A false return without an exception is still treated as a network failure below, so
            // only a true return yields None.
            wrote = this.getServerConnection().getTargetWrite().sendHeaderWithPayloads(
                    header, this.mPayloadByteBuffer, DEFAULT_IO_TIMEOUT);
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
        final BackupResponse response = new BackupResponse();
        // The response may take up to 200 seconds, and the value is read back by getReadTimeout()
        // when the decryptor is created.
        super.setReadTimeout(200L, TimeUnit.SECONDS);
        try (final JsonDecrypt jsonDecrypt = this.getServerConnection().getDecryptJsonBuilder()
                .create(super.getReadTimeout())) {
            try (final JsonReader jsonReader = jsonDecrypt.open()) {
                SocketJson.Backup.ResponseHeader.parseResponse(jsonReader, response);
                final SocketJson.Backup.ResponseHeader header = response.getHeader();
                if (header == null) {
                    super.setTaskResultCode(TaskResultCode.Internal);
                } else {
                    // For example, code 0 gives None, -4 gives ServerDatabaseError, -5 gives
                    // ServerFileLock, and any other value such as -1 or 3 gives Server.
                    if (header.getCode() == 0) {
                        super.setTaskResultCode(TaskResultCode.None);
                    } else if (header.getCode() == -4) {
                        super.setTaskResultCode(TaskResultCode.ServerDatabaseError);
                    } else if (header.getCode() == -5) {
                        super.setTaskResultCode(TaskResultCode.ServerFileLock);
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
        } finally {
            // Runs on every exit path, including exceptions, so the 200-second setting never
            // outlives this response.
            super.setReadTimeout(0, TimeUnit.MILLISECONDS);
        }
    }
}
