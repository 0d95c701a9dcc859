/*
 * Requests one file from the device and writes it into a file channel, reporting the result as a
 * pair of a result code and a received length. send() builds a JSON request holding the current
 * uptime as a key and the entity's UUID, encodes it into a header through the shared server
 * connection and sends it with no payload. receive() then reads decrypted responses in a loop.
 * Each response either carries length-prefixed data frames written at a running file offset, or
 * has a non-empty message that ends the transfer. Every exit path records a result through
 * setTaskResultCode.
 */
package com.alverio.qicoDirect.task.socket;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Pair;

import com.alverio.qicoDirect.database.FetchFileEntity;
import com.alverio.qicoDirect.socket.SocketJson;
import com.alverio.qicoDirect.utility.ChannelUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.Pipe;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import timber.log.Timber;

/**
 * 영업 장비에 단일 파일을 요청한다.
 */
class FetchFile extends IBox<Pair<TaskResultCode, Long>> {
    /**
     * Supplies the UUID sent in the request.
     */
    private final FetchFileEntity mFetchFileEntity;
    /**
     * Destination of the received bytes; writes use absolute positions starting at 0, so the
     * transfer fills the file from its beginning.
     */
    private final FileChannel mFileChannel;
    private final IFetchFileStatusCallback mFetchFileStatusCallback;

    /**
     * Called after each successful transfer with the cumulative byte count, not the size of the
     * last chunk.
     */
    public interface IFetchFileStatusCallback {
        void onReceive(long receivedLength);
    }

    FetchFile(final String fetchName,
              final ServerConnection serverConnection,
              final FetchFileEntity fetchFileEntity,
              final FileChannel fileChannel,
              final IFetchFileStatusCallback fetchFileStatusCallback) {
        super(fetchName, serverConnection, DEFAULT_ERROR());
        mFetchFileEntity = fetchFileEntity;
        mFileChannel = fileChannel;
        mFetchFileStatusCallback = fetchFileStatusCallback;
    }

    @Override
    public void send() {
        final ByteBuffer header;

        try {
            final ByteArrayOutputStream taskKeyData = new ByteArrayOutputStream();
            // The request is serialized into memory first, because the whole payload must exist
            // before encodeHeader can encode it.
            final JsonWriter taskKeyDataWriter = new JsonWriter(new OutputStreamWriter(taskKeyData));

            SocketJson.GetFile.RequestHeader.write(
                    taskKeyDataWriter,
                    Long.toString(SystemClock.uptimeMillis()),
                    mFetchFileEntity.getUuid());

            // Flushing pushes the writer's buffered characters into the byte stream; without it,
            // toByteArray could return a truncated request.
            taskKeyDataWriter.flush();
            taskKeyDataWriter.close();

            final ByteBuffer payload = ByteBuffer.wrap(taskKeyData.toByteArray());

            header = getServerConnection().encodeHeader(payload);
        } catch (ClosedChannelException | InterruptedException e) {
            Timber.d(e);
            setTaskResultCode(createErrorPair(TaskResultCode.Manual));
            return;
        } catch(IOException | BadPaddingException | IllegalBlockSizeException e) {
            Timber.e(e);
            setTaskResultCode(createErrorPair(TaskResultCode.Internal));
            return;
        }

        boolean ret;

        try {
            // Only the header goes out. A false return is treated the same as an IOException: both
            // record a Network failure.
            ret = getServerConnection().getTargetWrite().sendHeaderWithEmptyPayload(header, DEFAULT_IO_TIMEOUT);
        } catch(IOException e) {
            Timber.d(e);
            setTaskResultCode(createErrorPair(TaskResultCode.Network));
            return;
        }

        if(!ret) {
            setTaskResultCode(createErrorPair(TaskResultCode.Network));
            return;
        }

        // Success in send still goes through createErrorPair, because only receive's final
        // createResultPair carries the received length.
        setTaskResultCode(createErrorPair(TaskResultCode.None));
    }

    @Override
    public void receive() {
        // Serves both as the running total for the callback and as the write offset in the file,
        // and it carries over across every response in the loop.
        long receivedLen = 0;

        // 서버가 메시지가 있는 헤더를 보낼 때까지 응답을 반복해서 받는다.
        while (true) {
            GetFileResponse getFileResponse = new GetFileResponse();

            try(final JsonDecrypt jsonDecrypt = getServerConnection().getDecryptJsonBuilder().create()) {
                try(final JsonReader jr = jsonDecrypt.openWithPayload()) {
                    SocketJson.GetFile.ResponseHeader.parseResponse(jr, getFileResponse);

                    SocketJson.GetFile.ResponseHeader header = getFileResponse.getHeader();

                    // A missing header means parsing failed (Internal); a non-zero code is a
                    // server-side refusal (Server). Either one stops the loop.
                    if(null == header) {
                        setTaskResultCode(createErrorPair(TaskResultCode.Internal));
                        return ;
                    } else if(0 != header.getCode()) {
                        setTaskResultCode(createErrorPair(TaskResultCode.Server));
                        return ;
                    }

                    String key = header.getMessage();

                    // 메시지가 있으면 마지막 응답이다.
                    if(null != key && !key.isEmpty()) {
                        Timber.d("last received length, %s", receivedLen);
                        setTaskResultCode(createResultPair(receivedLen));
                        return ;
                    }

                    try (Pipe.SourceChannel payloadChannel = jsonDecrypt.getPayloadChannel()) {
                        if(null == payloadChannel) {
                            setTaskResultCode(createErrorPair(TaskResultCode.Internal));
                            return ;
                        }

                        while (true) {
                            // Each frame is an int length followed by that many bytes. When
                            // readInt returns -1, the frames of this response are finished and the
                            // outer loop reads the next response.
                            int payloadDataSize = ChannelUtility.readInt(payloadChannel);

                            if(-1 == payloadDataSize) {
                                break;
                            }

                            long chunkCount = payloadDataSize;

                            while (chunkCount > 0) {
                                // transferFrom may move fewer bytes than requested. For example,
                                // with a 4096-byte frame, a first call moving 1500 leaves 2596 to
                                // request at offset receivedLen+1500.
                                long writeDataSize = mFileChannel.transferFrom(payloadChannel, receivedLen, chunkCount);

                                if (writeDataSize > 0) {
                                    receivedLen += writeDataSize;
                                    chunkCount -= writeDataSize;

                                    mFetchFileStatusCallback.onReceive(receivedLen);
                                } else {
                                    // A zero-byte transfer means the payload ran out mid-frame.
                                    // This IOException is caught below and recorded as Network.
                                    throw new IOException("payload ended before the frame was complete");
                                }
                            }
                        }

                        Timber.d("received length, %s", receivedLen);
                    }
                } catch(ClosedByInterruptException e) { // 외부 Thread Interrupt에 의한 예외 처리
                    Timber.d(e);
                    setTaskResultCode(createErrorPair(TaskResultCode.Manual));
                    return ;
                } catch (IOException e) {
                    Timber.d(e);
                    setTaskResultCode(createErrorPair(TaskResultCode.Network));
                    return ;
                }
            } catch (IoTimeoutException e) {
                Timber.d(e);
                setTaskResultCode(createErrorPair(TaskResultCode.Network));
                return ;
            } catch(InterruptedException e) {
                Timber.d(e);
                setTaskResultCode(createErrorPair(TaskResultCode.Manual));
                return ;
            } catch(Exception e) {
                Timber.d(e);
                setTaskResultCode(createErrorPair(TaskResultCode.Internal));
                return ;
            }
        }
    }
}
