/*
 * Requests the device's file list and reports only a result code. send() writes a JSON request
 * with the uptime as a key, an encrypted UUID and the numeric arguments 0 and Integer.MAX_VALUE,
 * encodes it into a header and sends it without a payload. receive() reads a single decrypted
 * response, unlike the frame loop used for single files. It parses that response through a
 * FetchFileListResponse that forwards entries to the caller's callback, then maps the response
 * header to a result code.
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

/**
 * 영업 장비에 파일 목록을 요청한다.
 */
class FetchFileList extends IBox<TaskResultCode> {
    /**
     * Receives the parsed list entries and, after parsing, a completion notice.
     */
    private final FetchFileListResponse.IFetchFileCallback mCallback;

    FetchFileList(final String fetchName,
                  final ServerConnection serverConnection,
                  final FetchFileListResponse.IFetchFileCallback callback) {
        super(fetchName, serverConnection, DEFAULT_ERROR_CODE);
        mCallback = callback;
    }

    @Override
    public void send() {
        final ByteBuffer header;
        final String uuidEncryptString;

        // Called outside the try block, so any exception it throws is not mapped to a result code
        // here.
        uuidEncryptString = getEncryptUuid();

        try {
            final ByteArrayOutputStream taskKeyData = new ByteArrayOutputStream();
            final JsonWriter taskKeyDataWriter = new JsonWriter(new OutputStreamWriter(taskKeyData));

            SocketJson.GetFileList.RequestHeader.write(
                    taskKeyDataWriter,
                    Long.toString(SystemClock.uptimeMillis()),
                    uuidEncryptString,
                    0,
                    Integer.MAX_VALUE);
            // Flush before reading the bytes so that no buffered characters are missing from the
            // request.
            taskKeyDataWriter.flush();
            taskKeyDataWriter.close();

            final ByteBuffer payload = ByteBuffer.wrap(taskKeyData.toByteArray());

            header = getServerConnection().encodeHeader(payload);
        } catch (ClosedChannelException | InterruptedException e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Manual);
            return;
        } catch(IOException | BadPaddingException | IllegalBlockSizeException e) {
            Timber.e(e);
            setTaskResultCode(TaskResultCode.Internal);
            return;
        }

        boolean ret;

        try {
            // A false return and an IOException both end as Network.
            ret = getServerConnection().getTargetWrite().sendHeaderWithEmptyPayload(header, DEFAULT_IO_TIMEOUT);
        } catch(IOException e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Network);
            return;
        }

        if(!ret) {
            setTaskResultCode(TaskResultCode.Network);
            return;
        }

        setTaskResultCode(TaskResultCode.None);
    }

    @Override
    public void receive() {
        FetchFileListResponse fetchFileListResponse = new FetchFileListResponse(mCallback);

        try(final JsonDecrypt jsonDecrypt = getServerConnection().getDecryptJsonBuilder().create()) {
            // Uses open rather than openWithPayload, so the whole list must arrive inside the JSON
            // body.
            try(final JsonReader jr = jsonDecrypt.open()) {
                SocketJson.GetFileList.ResponseHeader.parseResponse(jr, fetchFileListResponse);

                // onComplete runs as soon as parsing returns, even when the header is missing or
                // reports an error, so the callback cannot infer success from it.
                mCallback.onComplete();

                SocketJson.GetFileList.ResponseHeader fetchHeader = fetchFileListResponse.getHeader();

                // A missing header means the parse produced nothing usable (Internal); a non-zero
                // code means the server rejected the request (Server); zero means success.
                if(null == fetchHeader) {
                    setTaskResultCode(TaskResultCode.Internal);
                } else if (0 != fetchHeader.getCode()) {
                    setTaskResultCode(TaskResultCode.Server);
                } else {
                    setTaskResultCode(TaskResultCode.None);
                }
            } catch(ClosedByInterruptException e) { // 외부 Thread Interrupt에 의한 예외 처리
                Timber.d(e);
                setTaskResultCode(TaskResultCode.Manual);
            } catch (IOException e) {
                Timber.d(e);
                setTaskResultCode(TaskResultCode.Network);
            }
        } catch (IoTimeoutException e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Network);
        } catch(InterruptedException e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Manual);
        } catch(Exception e) {
            Timber.d(e);
            setTaskResultCode(TaskResultCode.Internal);
        }
    }
}
