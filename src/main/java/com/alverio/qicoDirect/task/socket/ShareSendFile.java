/*
 * Sends a file's bytes in mPayloadByteBuffer to the server, with a header describing the file and
 * byte range, then reads the server's reply. The result of this task is kept as a TaskResultCode.
 * send() writes a JSON request header and passes it through the connection's encodeHeader. It then
 * sends the header and the payload in one sendHeaderWithPayloads call. receive() decrypts and
 * parses the JSON response header. Each step records its outcome with setTaskResultCode and stops
 * at its first failure, so the last code set tells whether the bytes were accepted.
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

class ShareSendFile extends IBox<TaskResultCode> {

    private final String mSessionTag;
    private final String mUuid;
    private final String mFilename;
    private final long mTotalSize;
    private final long mDate;
    private final int mChunks;
    private final long mFirstByteOffset;
    private final long mLastByteOffset;
    private final ByteBuffer mPayloadByteBuffer;

    ShareSendFile(String tag, ServerConnection connection,
                  String sessionTag,
                  String uuid,
                  String filename,
                  long totalSize,
                  long date,
                  int chunks,
                  long firstByteOffset,
                  long lastByteOffset,
                  ByteBuffer payloadByteBuffer) {
        // Passes DEFAULT_ERROR_CODE to IBox with the tag and connection; send and receive then set
        // the result through setTaskResultCode.
        super(tag, connection, DEFAULT_ERROR_CODE);
        mSessionTag = sessionTag;
        mUuid = uuid;
        mFilename = filename;
        mTotalSize = totalSize;
        mDate = date;
        mChunks = chunks;
        // Both offsets are written into the request header as given; the class reads them nowhere
        // else.
        mFirstByteOffset = firstByteOffset;
        mLastByteOffset = lastByteOffset;
        // Handed straight to sendHeaderWithPayloads after the header and never read or copied
        // here, so the caller must leave it unchanged until send() returns.
        mPayloadByteBuffer = payloadByteBuffer;
    }

    @Override
    public void send() {
        ByteBuffer send;
        try {
            ByteArrayOutputStream jsonByteArrayOutputStream = new ByteArrayOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(jsonByteArrayOutputStream));
            // header
            long epochSec = SystemClock.uptimeMillis();
            // The request id is SystemClock.uptimeMillis(), milliseconds since boot, written as a
            // decimal string: 123456 becomes "123456". Two sends in the same millisecond carry the
            // same id.
            SocketJson.Backup.RequestHeader.writeObject(writer, Long.toString(epochSec));
            // Integer.MAX_VALUE fills the last Info field; every other value comes straight from
            // the constructor.
            SocketJson.Backup.RequestHeader.Info.write(writer,
                    mSessionTag,
                    mUuid,
                    mFilename,
                    mTotalSize,
                    mDate,
                    mChunks,
                    mFirstByteOffset,
                    mLastByteOffset,
                    Integer.MAX_VALUE
            );
            SocketJson.Backup.RequestHeader.completeObject(writer);
            // Flushing and closing push the buffered characters through OutputStreamWriter into
            // the byte stream; toByteArray below would miss them otherwise.
            writer.flush();
            writer.close();

            ByteBuffer headerJsonByteBuffer = ByteBuffer.wrap(jsonByteArrayOutputStream.toByteArray());
            send = getServerConnection().encodeHeader(headerJsonByteBuffer);
        } catch (ClosedChannelException | InterruptedException e) {
            // ClosedChannelException also covers its subclass ClosedByInterruptException, so an
            // interrupted channel maps to Manual. This clause comes first, ahead of the broader
            // IOException clause that maps to Internal.
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Manual);
            // Each catch returns, so the unassigned send buffer is never used.
            return;
        } catch (IOException | BadPaddingException | IllegalBlockSizeException e) {
            Timber.e(e);
            setTaskResultCode(TaskResultCode.Internal);
            return;
        }
        // send header with payload
        boolean result;
        try {
            // A thrown IOException and a false return both end as Network; only a true return lets
            // the task reach None.
            result = getServerConnection().getTargetWrite()
                    .sendHeaderWithPayloads(send, mPayloadByteBuffer, DEFAULT_IO_TIMEOUT);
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
        // A header still null after parsing is treated as Internal, not as a server answer.
        BackupResponse responseHeader = new BackupResponse();
        // receive response header
        try (JsonDecrypt decrypt = getServerConnection().getDecryptJsonBuilder().create()) {
            // Both resources close on every exit, early returns included. An exception from
            // closing decrypt, or from create(), goes to the outer catches.
            try (JsonReader reader = decrypt.open()) {
                SocketJson.Backup.ResponseHeader.parseResponse(reader, responseHeader);
                SocketJson.Backup.ResponseHeader header = responseHeader.getHeader();
                if (header == null) {
                    setTaskResultCode(TaskResultCode.Internal);
                    return;
                }
                // Only code 0 counts as accepted; any other value, such as 1 or -1, is reported as
                // Server.
                if (header.getCode() != 0) {
                    setTaskResultCode(TaskResultCode.Server);
                    return;
                }
                setTaskResultCode(TaskResultCode.None);
            } catch (ClosedByInterruptException e) {
                // ClosedByInterruptException is an IOException, so it has to be caught before the
                // IOException clause to map to Manual rather than Network.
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
            // Anything the earlier clauses miss ends as Internal. This includes an IOException
            // thrown while creating or closing decrypt.
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Internal);
        }
    }
}
