/*
 * Requests the clipboard from the server and copies the returned payload into a file channel. send
 * builds a JSON request header from the current uptime and the encrypted uuid, encrypts it through
 * the server connection and writes it with an empty payload. receive opens the decrypted response,
 * checks its header, and then copies the payload's length-prefixed chunks into mFileChannel
 * starting at offset 0. Each outcome is reported through setTaskResultCode: interrupts as Manual,
 * I/O errors and timeouts as Network, a non-zero server code as Server, other failures as
 * Internal, and success as None.
 */
package com.alverio.qicoDirect.task.socket;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonWriter;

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

class FetchClipboard extends IBox<TaskResultCode> {

	/**
	 * Written at absolute offsets through transferFrom, which does not change the channel's own
	 * position.
	 */
	private final FileChannel mFileChannel;

	FetchClipboard(String uuid, ServerConnection serverConnection, FileChannel fileChannel) {
		super(uuid, serverConnection, DEFAULT_ERROR_CODE);
		mFileChannel = fileChannel;
	}

	@Implement
	public void send() {
		String uuid = getEncryptUuid();
		ByteBuffer buffer;
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream));
			// The header carries the current uptime in milliseconds, as text, alongside the
			// encrypted uuid.
			SocketJson.GetClipboard.RequestHeader.write(writer, Long.toString(SystemClock.uptimeMillis()), uuid);
			writer.flush();
			writer.close();
			buffer = ByteBuffer.wrap(outputStream.toByteArray());
			buffer = getServerConnection().encodeHeader(buffer);
		} catch (ClosedChannelException | InterruptedException e) {
			Timber.d(e);
			setTaskResultCode(TaskResultCode.Manual);
			return;
		} catch (IOException | BadPaddingException | IllegalBlockSizeException e) {
			Timber.e(e);
			setTaskResultCode(TaskResultCode.Internal);
			return;
		}

		boolean result;
		try {
			// A false return is treated the same as an IOException: a Network failure.
			result = getServerConnection().getTargetWrite().sendHeaderWithEmptyPayload(buffer, DEFAULT_IO_TIMEOUT);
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

	@Implement
	public void receive() {
		try {
			GetClipboardResponse response = new GetClipboardResponse();

			// try-with-resources closes the decrypter, the reader and the source channel on every
			// early return.
			try (JsonDecrypt jsonDecrypt = getServerConnection().getDecryptJsonBuilder().create()) {
				try (JsonReader jsonReader = jsonDecrypt.openWithPayload()) {
					SocketJson.GetClipboard.ResponseHeader.parseResponse(jsonReader, response);
					SocketJson.GetClipboard.ResponseHeader responseHeader = response.getHeader();
					// A response without a header is malformed (Internal); a non-zero code is a
					// refusal from the server (Server).
					if (responseHeader == null) {
						setTaskResultCode(TaskResultCode.Internal);
						return;
					} else if (responseHeader.getCode() != 0) {
						setTaskResultCode(TaskResultCode.Server);
						return;
					}
					try (Pipe.SourceChannel source = jsonDecrypt.getPayloadChannel()) {
						if (source == null) {
							setTaskResultCode(TaskResultCode.Internal);
							return;
						}
						// Next file offset, and the running total logged at the end: chunks of 10
						// and 5 bytes followed by -1 fill offsets 0 to 14 and log 15.
						long position = 0;
						// payload is a sequence of length-prefixed chunks terminated by -1
						while (true) {
							int dataLengh = ChannelUtility.readInt(source);
							if (-1 == dataLengh) {
								Timber.d("total data length, %s", position);
								setTaskResultCode(TaskResultCode.None);
								return;
							}
							long left = dataLengh;
							while (left > 0) {
								// transferFrom may move fewer bytes than requested, so the loop
								// repeats until the chunk is fully copied. A zero result means
								// the stream ended mid-chunk and is reported as Network.
								long written = mFileChannel.transferFrom(source, position, left);
								if (written > 0) {
									position += written;
									left -= written;
								} else {
									setTaskResultCode(TaskResultCode.Network);
									return;
								}
							}
						}
					}
				} catch (ClosedByInterruptException e) {
					Timber.d(e);
					setTaskResultCode(TaskResultCode.Manual);
				} catch (IOException e) {
					Timber.d(e);
					setTaskResultCode(TaskResultCode.Network);
				}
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
