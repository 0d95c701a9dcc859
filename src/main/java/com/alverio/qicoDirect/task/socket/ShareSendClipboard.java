/*
 * Sends one clipboard entry to the server as a backup request and reads back the reply. Each
 * instance stores one fixed description of the entry: session tag, uuid, filename, total size,
 * date, chunk count and the first and last byte offsets. send() writes these with the object type
 * 3 into a JSON header, encodes it through the server connection and writes it followed by
 * mPayloadByteBuffer. receive() decrypts the backup response header and maps its code to a result.
 * All failures are turned into TaskResultCode values through setTaskResultCode and are not
 * rethrown.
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

class ShareSendClipboard extends IBox<TaskResultCode> {

    /**
     * These identifiers are copied into the header unchanged; no checks happen in this class.
     */
    private final String mSessionTag;
    private final String mUuid;
    private final String mFilename;
    private final long mTotalSize;
    private final long mDate;
    /**
     * The chunk count and byte offsets are written as given, and nothing here checks that they
     * match the payload's size.
     */
    private final int mChunks;
    private final long mFirstByteOffset;
    private final long mLastByteOffset;

    /**
     * Only the reference is stored, so the buffer's contents when send() runs are what gets
     * written.
     */
    private final ByteBuffer mPayloadByteBuffer;

    ShareSendClipboard(@NonNull String tag, ServerConnection serverConnection, @NonNull String sessionTag, @NonNull String uuid, @NonNull String filename, long totalSize, long date, int chunks, long firstByteOffset, long lastByteOffset, @NonNull ByteBuffer payloadByteBuffer) {
        super(tag, serverConnection, DEFAULT_ERROR_CODE);

        mSessionTag = sessionTag;
        mUuid = uuid;
        mFilename = filename;
        mTotalSize = totalSize;
        mDate = date;
        mChunks = chunks;
        mFirstByteOffset = firstByteOffset;
        mLastByteOffset = lastByteOffset;
        mPayloadByteBuffer = payloadByteBuffer;
    }

    @Override
    public void send() {

        ByteBuffer header;

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(byteArrayOutputStream));

            // The header carries the current uptime in milliseconds as a decimal string.
            SocketJson.Backup.RequestHeader.writeObject(jsonWriter, Long.toString(SystemClock.uptimeMillis()));

            // the last argument is the backup object type of a clipboard entry
            SocketJson.Backup.RequestHeader.Info.write(jsonWriter, mSessionTag, mUuid, mFilename, mTotalSize, mDate, mChunks, mFirstByteOffset, mLastByteOffset, 3);

            SocketJson.Backup.RequestHeader.completeObject(jsonWriter);

            // Flushing moves the buffered characters from the OutputStreamWriter into the byte
            // array, so toByteArray() sees the complete JSON.
            jsonWriter.flush();

            jsonWriter.close();

            // Cipher failures from encoding are counted as Internal, the same as a JSON write
            // error.
            header = getServerConnection().encodeHeader(ByteBuffer.wrap(byteArrayOutputStream.toByteArray()));

        } catch (ClosedChannelException | InterruptedException e) {
            // ClosedChannelException extends IOException, so this clause must stay ahead of the
            // IOException one for a closed channel to map to Manual.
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
            // The header and payload go out in one call. Both a false return and an IOException
            // give Network.
            write = getServerConnection().getTargetWrite().sendHeaderWithPayloads(header, mPayloadByteBuffer, DEFAULT_IO_TIMEOUT);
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

        // An empty container that parseResponse fills; its header stays null if nothing usable was
        // parsed.
        BackupResponse backupResponse = new BackupResponse();

        // The reader closes before the decryptor. Exceptions from create(), from closing the
        // decryptor, or not matched by the inner clauses go to the outer clauses, where anything
        // else becomes Internal.
        try (JsonDecrypt jsonDecrypt = getServerConnection().getDecryptJsonBuilder().create();) {

            try (JsonReader jsonReader = jsonDecrypt.open();) {

                SocketJson.Backup.ResponseHeader.parseResponse(jsonReader, backupResponse);

                SocketJson.Backup.ResponseHeader responseHeader = backupResponse.getHeader();
                // A missing header means the reply could not be interpreted, and this is treated
                // as Internal rather than Server.
                if (responseHeader == null) {
                    setTaskResultCode(TaskResultCode.Internal);
                    return;
                }

                // For example, code 0 gives None, while code 1 or -1 gives Server.
                if (responseHeader.getCode() != 0) {
                    setTaskResultCode(TaskResultCode.Server);
                } else {
                    setTaskResultCode(TaskResultCode.None);
                }

            } catch (ClosedByInterruptException e) {
                // ClosedByInterruptException is a subclass of IOException and is listed first, so
                // an interrupted read counts as Manual, not Network.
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
