/*
 * Encrypts bytes written to it and passes the ciphertext to the wrapped stream, using two
 * single-thread executors. write(int) fills a 256 KiB buffer, and each full buffer, flush or close
 * places a copy of the buffered bytes in a DataPack on a bounded queue. The encoder task drains
 * that queue through the cipher and forwards the results, in order, on an unbounded queue to the
 * I/O task, which writes them out. Control codes travel behind the data they follow, so a flush or
 * shutdown reaches the wrapped stream only after the ciphertext before it. close must be called to
 * finish the cipher, stop both threads and return the cipher to its pool.
 */
package com.alverio.qicoDirect.task.socket;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;

import timber.log.Timber;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class EncoderOutputStream extends FilterOutputStream {

	// Plaintext goes to the encoder in chunks of this many bytes (262144); write(int) enqueues a
	// copy each time the buffer fills.
	private static final int BUFFER_SIZE = 256 * 1024;
	private static final byte[] EMPTY_BUFFER = new byte[0];

	// The encoder passes the same code on to the I/O queue, so each control step is carried out
	// after the data queued before it.
	private enum BufferCode {
		Data,
		Flush,
		ExitLoop
	}

	// Control-only packs carry an empty buffer, so code that reads the buffer needs no null check.
	private static class DataPack {

		private final BufferCode mCode;
		private final ByteBuffer mBuffer;

		DataPack(BufferCode code) {
			mCode = code;
			mBuffer = ByteBuffer.wrap(EMPTY_BUFFER);
		}

		DataPack(BufferCode code, ByteBuffer buffer) {
			mCode = code;
			mBuffer = buffer;
		}

		BufferCode getBufferCode() { return mCode; }
		ByteBuffer getBuffer() { return mBuffer; }
	}

	private final IEncryptCipher mCipher;
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	private final FutureTask<?> encoderTask;
	private final ExecutorService ioExecutorService = Executors.newSingleThreadExecutor();
	// clearTextSize counts bytes accepted by write(int); encryptedSize counts ciphertext bytes
	// that the I/O task hands to the wrapped stream.
	private int clearTextSize = 0;
	private int encryptedSize = 0;
	private ByteBuffer byteBuffer;
	// Set by the first close, so a later close skips the shutdown sequence and only closes the
	// wrapped stream.
	private boolean mFlushed;
	// With capacity 32, at most 32 full chunks (8 MiB) wait for encryption before put in
	// write(int) blocks the caller.
	private final LinkedBlockingQueue<DataPack> bufferQueue = new LinkedBlockingQueue<>(32);
	private final LinkedTransferQueue<DataPack> encodedBufferQueue = new LinkedTransferQueue<>();
	// Writes ciphertext packs to the wrapped stream in arrival order until it takes ExitLoop; an
	// IOException from out ends the task and reaches close through ioTask.get.
	private final FutureTask<?> ioTask = new FutureTask<>(() -> {

		//noinspection InfiniteLoopStatement
		while (true) {
			DataPack pack = encodedBufferQueue.take();
			switch (pack.getBufferCode()) {
				case Data:
					ByteBuffer buffer = pack.getBuffer();
					if (buffer.hasRemaining()) {
						encryptedSize += buffer.remaining();
						out.write(buffer.array());
					}
					break;
				case Flush:
					Timber.d( "flush++");
					out.flush();
					break;
				case ExitLoop:
					Timber.d("exit loop++");
					return null;
				default:
					throw new RuntimeException("internal error");
			}
		}
	});

	EncoderOutputStream(OutputStream outputStream, IEncryptCipher cipher) {
		super(outputStream);
		mCipher = cipher;
		// Feeds each pack to the cipher in queue order; encodePartial may return null or an empty
		// array when the input does not complete a cipher block, and then nothing is forwarded.
		encoderTask = new FutureTask<>(() -> {
			try {
				//noinspection InfiniteLoopStatement
				while (true) {
					DataPack pack = bufferQueue.take();
					switch (pack.getBufferCode()) {
						case Data:
							{
								byte[] encodedData = mCipher.encodePartial(pack.getBuffer());
								if (encodedData != null && encodedData.length > 0) {
									DataPack cipherPack = new DataPack(BufferCode.Data, ByteBuffer.wrap(encodedData));
									encodedBufferQueue.put(cipherPack);
								}
							}
							break;
						case Flush:
							{
								// Encrypts the pending bytes first, then forwards Flush, so the
								// I/O thread flushes only after that ciphertext has been written.
								byte[] encodedData = mCipher.encodePartial(pack.getBuffer());
								if (encodedData != null && encodedData.length > 0) {
									DataPack cipherPack = new DataPack(BufferCode.Data, ByteBuffer.wrap(encodedData));
									encodedBufferQueue.put(cipherPack);
								}
								DataPack flushPack = new DataPack(BufferCode.Flush);
								encodedBufferQueue.put(flushPack);
							}
							break;
						case ExitLoop:
							{
								// encodeFinal emits the last, padded output; ExitLoop then stops
								// the I/O task, and returning here lets encoderTask.get in close
								// finish.
								byte[] encodedData = mCipher.encodeFinal(pack.getBuffer());
								if (encodedData.length > 0) {
									DataPack cipherPack = new DataPack(BufferCode.Data, ByteBuffer.wrap(encodedData));
									encodedBufferQueue.put(cipherPack);
								}
								DataPack exitLoop = new DataPack(BufferCode.ExitLoop);
								encodedBufferQueue.put(exitLoop);
								return null;
							}
						default:
							throw new RuntimeException("internal error");
					}
				}
			} catch (InterruptedException e) {
				Timber.d(e);
			}
			return null;
		});
		byteBuffer = ByteBuffer.wrap(new byte[BUFFER_SIZE]);
		mFlushed = false;
		executorService.submit(encoderTask);
		ioExecutorService.submit(ioTask);
	}

	@Override
	public void write(int oneByte) throws IOException {

		// The byte is stored only if there is room; the second check sends the chunk as soon as
		// the last slot fills, so the buffer never stays full between calls.
		if (byteBuffer.hasRemaining()) {
			++clearTextSize;
			byteBuffer.put((byte) oneByte);
		}
		if (!byteBuffer.hasRemaining()) {
			// After the 262144th byte, rewind sets position to 0, so the next byte starts a new
			// chunk.
			byteBuffer.rewind();
			// The copy is needed because this array is reused for the next chunk while the encoder
			// thread may still be reading the queued one.
			byte[] bytes = Arrays.copyOf(byteBuffer.array(), byteBuffer.capacity());
			DataPack pack = new DataPack(BufferCode.Data, ByteBuffer.wrap(bytes));
			try {
				bufferQueue.put(pack);
			} catch (InterruptedException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	@Override
	public void flush() {
		Timber.d("flush");
		try {
			// Limit to position, then rewind, so remaining equals the bytes buffered: after 100
			// writes, exactly 100 bytes are copied.
			byteBuffer.limit(byteBuffer.position());
			byteBuffer.rewind();
			byte[] bytes = Arrays.copyOf(byteBuffer.array(), byteBuffer.remaining());
			DataPack pack = new DataPack(BufferCode.Flush, ByteBuffer.wrap(bytes));
			bufferQueue.put(pack);
		} catch (InterruptedException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			// clear resets position and limit so writes start again at index 0, even if the put
			// was interrupted.
			byteBuffer.clear();
		}
	}

	@Override
	public void close() throws IOException {
		Timber.d("close, ");
		RuntimeException ioFailure = null;
		if (!mFlushed) {
			mFlushed = true;
			try {
				byteBuffer.limit(byteBuffer.position());
				byteBuffer.rewind();
				byte[] bytes = Arrays.copyOf(byteBuffer.array(), byteBuffer.remaining());
				DataPack pack = new DataPack(BufferCode.ExitLoop, ByteBuffer.wrap(bytes));
				bufferQueue.put(pack);
			} catch (InterruptedException e) {
				throw new RuntimeException(e.getMessage());
			} finally {
				byteBuffer.clear();
			}
			// Waits for the encoder before the I/O task, because ExitLoop reaches the I/O queue
			// only after the encoder has forwarded the final ciphertext.
			try {
				encoderTask.get();
			} catch (ExecutionException | InterruptedException e) {
				throw new RuntimeException(e.getMessage());
			}
			executorService.shutdown();
			try {
				ioTask.get();
			} catch (ExecutionException | InterruptedException e) {
				// An I/O failure is held and thrown only after super.close, so the wrapped stream
				// is still closed.
				ioFailure = new RuntimeException(e.getMessage());
			}
			ioExecutorService.shutdown();
			Timber.d("size, %s, %s", clearTextSize, encryptedSize);

			try {
				// Returns the cipher to its pool; this stream must not use it afterwards.
				mCipher.release();
			} catch (InterruptedException e) {
				Timber.d(e);
			}
		}
		super.close();
		if (ioFailure != null) {
			throw ioFailure;
		}
	}

	// Complete only after close, whose ioTask.get makes the I/O thread's count visible to the
	// caller.
	@Implement
	long getEncryptedSize() { return encryptedSize; }
}
