/*
 * Keeps one non-blocking TCP connection to a server and carries framed, optionally AES-encrypted
 * request and response traffic over it, driven by one Selector and one SelectionKey. connect()
 * opens the channel and waits up to five seconds for it to connect. Unless LeService.isMac is set,
 * it then exchanges a fixed preamble, six UUID bytes, a reply preamble and a 16-byte IV, and uses
 * them to fill pools of three encrypt and three decrypt ciphers. Outgoing frames are built as
 * MixedBufferPacks of byte buffers and file regions and written by BufferWriteSocket. Incoming
 * frames are read by a DecryptJson task on the network executor, passed block by block through a
 * queue to a decrypt task on the cipher executor, and streamed into pipes that a JsonReader and a
 * payload channel consume. The Backup, Share, PcFile and Clipboard facades each create one task
 * object per call, send it and then receive its reply over this connection.
 */
package com.alverio.qicoDirect.task.socket;

import android.os.Build;
import android.util.JsonReader;
import android.util.Pair;

import com.alverio.qicoDirect.ble.LeService;
import com.alverio.qicoDirect.database.FetchFileEntity;
import com.alverio.qicoDirect.socket.SocketDef;
import com.alverio.qicoDirect.socket.SocketJson;
import com.alverio.qicoDirect.utility.ByteBufferUtility;
import com.alverio.qicoDirect.utility.DataUtility;
import com.alverio.qicoDirect.utility.MathUtility;
import com.alverio.qicoDirect.utility.TaskUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class ServerConnection {

    private static final boolean enableDebugOutput = false;
    /**
     * Total time allowed, 5000 ms, for a connect that does not finish at once. connect()
     * recomputes what is left of this budget on each pass of its select loop.
     */
    private static final long CONNECTION_TIMEOUT = 1000L * 5;
    /**
     * A block length of -1 read from the stream marks an empty response. When DecryptJson sees it,
     * it sends a quit block to the decrypt task and reads no body.
     */
    private static final long END_MARK_SIZE = -1L;

    /**
     * AES key bytes. When this array is empty, initCipher fills the pools with dummy ciphers
     * instead of real ones.
     */
    private final byte[] mSharedSecret;
    /**
     * Largest chunk fetchHeaderStream and fetchPayloadStream read in one call. For example, a
     * 150000-byte body arrives as blocks of 65536, 65536 and 18928 bytes.
     */
    private final static int IO_BLOCK_SIZE = 1024 * 64;
    /**
     * Capacity of each cipher pool. Once all three ciphers of a pool are taken, the next alloc
     * call blocks until one is released.
     */
    private final static int CIPHER_COUNT = 3;

    private final SocketAddress mAddress;
    /**
     * Created by connect(). It is null before that, which close() checks for.
     */
    private SocketChannel mSocketChannel;
    /**
     * Converted to six bytes for the handshake and passed to the constructor of every task object
     * the facades create.
     */
    private final String mEncryptUuid;
    private final DecryptJsonBuilder mDecryptJsonBuilder = new DecryptJsonBuilder();
    private final Share mShare = new Share();
    private final PcFile mPcFile = new PcFile();
    private final Backup mBackup = new Backup();
    private final Clipboard mClipboard = new Clipboard();

    /**
     * Single-thread executor, so network reads started by successive DecryptJson objects run one
     * after another in the order they were submitted.
     */
    private final ExecutorService mNetworkExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Separate single-thread executor for the decrypt tasks. This lets decryption of one block
     * overlap with the network read of the next block.
     */
    private final ExecutorService mCipherExecutorService = Executors.newSingleThreadExecutor();
    private final LinkedBlockingQueue<ByteBuffer> mBufferPool = new LinkedBlockingQueue<ByteBuffer>();

    /**
     * Bounded to CIPHER_COUNT. Each cipher gets a reference to this pool when it is built, and
     * allocEncryptCipher takes from the pool with a blocking take().
     */
    private final LinkedBlockingQueue<IEncryptCipher> mEncryptCipherPool = new LinkedBlockingQueue<IEncryptCipher>(CIPHER_COUNT);
    private final LinkedBlockingQueue<IDecryptCipher> mDecryptCipherPool = new LinkedBlockingQueue<IDecryptCipher>(CIPHER_COUNT);

    /**
     * The one selector and the one key that registers the channel with it. Connect, read and write
     * waits all change the same key's interest set through setOpFlag and unsetOpFlag.
     */
    private Selector mSelector;
    private SelectionKey mSelectionKey;


    /**
     * Only stores its arguments and pre-fills the buffer pool. No socket is opened until connect()
     * is called.
     */
    ServerConnection(SocketAddress address, String encryptUuid, byte[] sharedSecret) {

        mAddress = address;
        mEncryptUuid = encryptUuid;
        mSharedSecret = sharedSecret;

        for (int i = 0; i < 8; i++) {

            mBufferPool.add(ByteBuffer.wrap(new byte[IO_BLOCK_SIZE]));
        }
    }

    /**
     * Builds CIPHER_COUNT encrypt and decrypt ciphers that share one AES key and the IV received
     * from the server. It returns false on the first setup exception, and any cipher pairs added
     * before that stay in the pools.
     */
    private boolean initCipher(byte[] initVector) {

        // A non-empty shared secret selects real AES ciphers. An empty one takes the else branch,
        // which adds dummy ciphers so callers can use the same alloc and release calls either way.
        if (mSharedSecret.length > 0) {
            final SecretKeySpec secretKeySpec = new SecretKeySpec(mSharedSecret, "AES");
            // Initialization Vector
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(initVector);

            // Each pass adds one encrypt cipher and one decrypt cipher, so a run without
            // exceptions leaves three of each in the pools.
            for (int i = 0; i < CIPHER_COUNT; i++) {
                try {
                    final EncryptCipher encryptCipher = new EncryptCipher(mEncryptCipherPool, secretKeySpec, ivParameterSpec);
                    mEncryptCipherPool.add(encryptCipher);
                    final DecryptCipher decryptCipher = new DecryptCipher(mDecryptCipherPool, secretKeySpec, ivParameterSpec);
                    mDecryptCipherPool.add(decryptCipher);
                }
                catch (final InvalidAlgorithmParameterException
                        | InvalidKeyException
                        | NoSuchPaddingException
                        | NoSuchAlgorithmException e) {
                    return false;
                }
            }
        }
        else {

            for (int i = 0; i < CIPHER_COUNT; i++) {
                mEncryptCipherPool.add(EncryptCipher.createDummyEncryptCipher(mEncryptCipherPool));
                mDecryptCipherPool.add(DecryptCipher.createDummyDecryptCipher(mDecryptCipherPool));
            }
        }

        return true;
    }

    /**
     * Used instead of the handshake when LeService.isMac is set. It fills both pools with dummy
     * ciphers and always reports success.
     */
    private boolean initCipherForMac() {

        for (int i = 0; i < CIPHER_COUNT; i++) {

            mEncryptCipherPool.add(EncryptCipher.createDummyEncryptCipher(mEncryptCipherPool));
            mDecryptCipherPool.add(DecryptCipher.createDummyDecryptCipher(mDecryptCipherPool));
        }

        return true;
    }

    /**
     * Blocks while all encrypt ciphers are in use. The caller must release the cipher it gets, as
     * encodeHeader does in its finally block.
     */
    IEncryptCipher allocEncryptCipher() throws InterruptedException {

        return mEncryptCipherPool.take();
    }

    /**
     * Blocks while all decrypt ciphers are in use. DecryptJson takes one cipher per response, and
     * the decode callables release it in their finally blocks.
     */
    private IDecryptCipher allocDecryptCipher() throws InterruptedException {

        return mDecryptCipherPool.take();
    }

    public Share getShare() {

        return mShare;
    }

    PcFile getPcFile() {

        return mPcFile;
    }

    public Backup getBackup() {

        return mBackup;
    }

    public Clipboard getClipboard() {

        return mClipboard;
    }

    /**
     * Tears down the channel, the key and the selector. Each step swallows its IOException so the
     * later steps still run. Before connect(), all three fields are null and nothing happens.
     */
    public void close() {

        if (mSocketChannel != null) {

            // If a non-blocking connect is still in progress, it tries to complete it before the
            // shutdowns. Any failure is ignored.
            if (mSocketChannel.isConnectionPending()) {

                try {

                    mSocketChannel.finishConnect();
                } catch (IOException ignore) {
                }
            }

            // SocketChannel.shutdownOutput and shutdownInput need API 24, so older devices go
            // through the Socket adaptor instead. In both branches output is shut down before
            // input.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    mSocketChannel.shutdownOutput();
                } catch (IOException ignore) {
                }

                try {
                    mSocketChannel.shutdownInput();
                } catch (IOException ignore) {
                }
            }
            else {
                final Socket socket = mSocketChannel.socket();

                try {
                    socket.shutdownOutput();
                } catch (IOException ignore) {
                }

                try {
                    socket.shutdownInput();
                } catch (IOException ignore) {
                }
            }

            try {

                mSocketChannel.close();
            } catch (IOException ignore) {
            }
        }

        // Cancels the key and then closes the selector, so no later select uses this channel.
        if (mSelectionKey != null) {

            mSelectionKey.cancel();
        }

        if (mSelector != null) {
            try {

                mSelector.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Borrows an encrypt cipher, encodes the remaining bytes of data and wraps the result in a new
     * buffer. The finally block returns the cipher even if encode throws. If take() is
     * interrupted, no cipher is held, which is why the release is guarded by a null check.
     */
    ByteBuffer encodeHeader(ByteBuffer data)
            throws BadPaddingException, IllegalBlockSizeException, InterruptedException {

        IEncryptCipher encryptCipher = null;

        try {

            encryptCipher = allocEncryptCipher();

            byte[] encodedData = encryptCipher.encode(data);

            return ByteBuffer.wrap(encodedData);
        }
        finally {
            if (encryptCipher != null) {

                encryptCipher.release();
            }
        }
    }

    DecryptJsonBuilder getDecryptJsonBuilder() {

        return mDecryptJsonBuilder;
    }

    /**
     * Returns the ITargetWrite that frames and sends requests. The task objects that take this
     * connection use it to reach the socket.
     */
    ITargetWrite getTargetWrite() {

        return mTargetWrite;
    }

    /**
     * Connects and then runs the handshake. It returns false when the connection does not complete
     * in time, when a handshake write is short, or when a handshake read gets too few bytes. It
     * throws the preamble exceptions when the server replies with a rejecting or unknown value.
     */
    boolean connect() throws IOException, IoTimeoutException {

        // The selector has to exist before registration, and the channel has to be non-blocking
        // before it can be registered.
        mSelector = Selector.open();

        mSocketChannel = SocketChannel.open();
        mSocketChannel.configureBlocking(false);

        // The keep-alive and no-delay options are set through setOption on API 24 and later. Older
        // releases set them through the Socket adaptor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            mSocketChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
            mSocketChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
        }
        else {

            final Socket socket = mSocketChannel.socket();
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
        }

        // Registers for OP_CONNECT only, with this object attached. Read and write interest are
        // added later, one wait at a time.
        mSelectionKey = mSocketChannel.register(mSelector, SelectionKey.OP_CONNECT, this);

        boolean connectStatus = false;  // 表示連線狀態

        // connect() on a non-blocking channel returns true only if the connection completed at
        // once. In that case finishConnect is called directly and OP_CONNECT is cleared without
        // waiting.
        if (mSocketChannel.connect(mAddress)) {

            connectStatus = mSocketChannel.finishConnect();
            unsetOpFlag(SelectionKey.OP_CONNECT);
        }
        else {

            // Deadline loop. If the first select wakes after 1200 ms without completing the
            // connection, the next select waits the remaining 3800 ms. The loop exits on success
            // or once the 5000 ms deadline has passed.
            long timeout = CONNECTION_TIMEOUT;
            final long orgTimeout = System.currentTimeMillis() + timeout;

            do {
                // select returns 0 when the wait ends with no ready key. The loop then checks the
                // deadline and waits again.
                if (mSelector.select(timeout) > 0) {

                    for (final Iterator<SelectionKey> iterator = mSelector.selectedKeys().iterator(); iterator.hasNext();) {

                        final SelectionKey selectionKey = iterator.next();
                        iterator.remove();

                        // isOpFlag tests the key's interest set, so the first selected key that is
                        // still registered for OP_CONNECT triggers finishConnect.
                        if (isOpFlag(selectionKey, SelectionKey.OP_CONNECT)) {

                            unsetOpFlag(SelectionKey.OP_CONNECT);
                            // 設定新的狀態
                            connectStatus = mSocketChannel.finishConnect();
                            break;
                        }
                    }
                }

                if (connectStatus) {

                    break;
                }

                // When the deadline has passed, the loop exits with connectStatus still false, and
                // connect() returns false.
                final long now = System.currentTimeMillis();
                if (now >= orgTimeout) {

                    break;
                }

                timeout = (orgTimeout - now);
            } while (true);
        }

        if (!connectStatus) {
                /* socket连接失败  */
            return false;
        }

        // When LeService.isMac is false, the handshake runs. Otherwise the else branch fills the
        // pools with dummy ciphers and sends nothing.
        if (!LeService.isMac) { // !mac

            final long normalTimeout = TimeUnit.SECONDS.toMillis(10);
            // The first handshake step writes a fixed 4-byte big-endian value with a 10-second
            // timeout. A short write ends connect() with false.
            if (!write(ByteBufferUtility.createBigEndianInteger(556216644), normalTimeout)) {  // 四個bytes

                return false;
            }

            // 一開始連線先占用6bytes
            final ByteBuffer uuidBuffer = ByteBuffer.wrap(new byte[6]);
            // The decoded UUID is put into a 6-byte buffer, so a decoded array longer than six
            // bytes makes put throw BufferOverflowException.
            uuidBuffer.order(ByteOrder.BIG_ENDIAN);
            ((Buffer) uuidBuffer).clear();
            // clear() before put and rewind() after it, so the write sends all six bytes from
            // position 0.
            uuidBuffer.put(DataUtility.decodeUsingBigInteger(mEncryptUuid));
            ((Buffer) uuidBuffer).rewind();
            final boolean connectionValid = write(uuidBuffer, normalTimeout);

            if (connectionValid) {

                // The server gets up to 200 seconds to send its reply preamble and its IV.
                final long syncTimeout = TimeUnit.SECONDS.toMillis(200);
                final ByteBuffer recvPreambleBuffer = ByteBufferUtility.createBigEndianInteger();
                long size = read(recvPreambleBuffer, syncTimeout, "read preamble");

                recvPreambleBuffer.rewind();

                // read() leaves remaining() equal to the number of bytes received. A return of -1
                // from an interrupted wait is below any remaining count, so that case returns
                // false.
                if (size >= recvPreambleBuffer.remaining()) {
                    final int rcvPreamble = recvPreambleBuffer.getInt();

                    // One reply value means the server refused the connection and throws
                    // FailPreambleException. Any value other than the accepted one throws
                    // InvalidPreambleException.
                    if (556216647 == rcvPreamble) {
                        throw new SocketDef.FailPreambleException();
                    } else if (556216646 != rcvPreamble) {
                        throw new SocketDef.InvalidPreambleException();
                    }
                } else {
                    return false;
                }

                // 16 bytes, the AES block size that IvParameterSpec needs in initCipher.
                final byte[] initialVector = new byte[16];  // 16bytes
                final ByteBuffer recvInitVectorBuffer = ByteBuffer.wrap(initialVector);
                recvInitVectorBuffer.clear();
                size = read(recvInitVectorBuffer, syncTimeout, "read iv");

                recvInitVectorBuffer.rewind();

                // Returns true only when the 16-byte IV arrived and every cipher was built.
                if (size >= recvInitVectorBuffer.remaining()) {

                    return initCipher(initialVector);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {   //for Mac

            return initCipherForMac();
        }

    }

    /**
     * Wraps one buffer in a pack and returns true only when the number of bytes written equals the
     * pack's total length.
     */
    private boolean write(ByteBuffer data, long timeout) throws IOException {

        final MixedBufferPack bufferPack = new MixedBufferPack.Builder()
                .put(data)
                .build();

        return bufferPack.getTotalLength() == write(bufferPack, timeout);
    }

    /**
     * A new BufferWriteSocket is created for each pack. The count it returns can be less than the
     * pack length when a selector wait was interrupted.
     */
    private long write(MixedBufferPack mixedBufferPack, long timeout) throws IOException {

        final BufferWriteSocket bufferWriteSocket = new BufferWriteSocket(mixedBufferPack, timeout);
        return bufferWriteSocket.onDispatch();
    }

    /**
     * Fills the buffer from its position up to its limit, then sets limit to position and rewinds
     * it. For example, a 4-byte buffer that gets all 4 bytes ends with position 0 and limit 4. The
     * call returns -1 when the selector wait was interrupted.
     */
    private long read(ByteBuffer byteBuffer, long timeout, String traceTag) throws IOException, IoTimeoutException {

        final BufferReadSocket bufferReadSocket = new BufferReadSocket(byteBuffer, timeout, traceTag);
        long length = bufferReadSocket.onDispatch();

        byteBuffer.limit(byteBuffer.position());
        byteBuffer.rewind();

        return length;
    }

    /**
     * Block lengths are 4-byte little-endian. The int is widened to long with its sign kept, so
     * four 0xFF bytes read as -1 and match END_MARK_SIZE.
     */
    private long readBlockLength(long timeout) throws IOException, IoTimeoutException {

        final ByteBuffer lengthBuffer = ByteBufferUtility.createLittleEndianInteger();    //LittleEndian 低位在前 從頭開始放
        this.read(lengthBuffer, timeout, "block length");

        return lengthBuffer.getInt();
    }

    /**
     * Unlike block lengths, the preamble is read big-endian.
     */
    private long readPreamble(long timeout) throws IOException, IoTimeoutException {

        final ByteBuffer byteBuffer = ByteBufferUtility.createBigEndianInteger();
        this.read(byteBuffer, timeout, "preamble length");

        return byteBuffer.getInt();
    }

    /**
     * Returns a fresh 64 KiB buffer holding at most min(length, 65536) bytes, limited to the bytes
     * actually received. For example, length 70000 first yields 65536 bytes and then 4464. On
     * IOException the buffer is passed to releaseBuffer and the exception is rethrown.
     */
    private ByteBuffer fetchHeaderStream(long length, long timeout) throws IOException, InterruptedException {

        final ByteBuffer byteBuffer = allocateBuffer();

        byteBuffer.clear();
        if (length < byteBuffer.capacity()) {

            byteBuffer.limit((int) length);
        }

        try {
            this.read(byteBuffer, timeout, "header body");
            return byteBuffer;
        }
        catch (IOException e) {

            releaseBuffer(byteBuffer);
            throw e;
        }
    }

    /**
     * Same as fetchHeaderStream, but used for payload sections. Only the trace tag passed to read
     * differs.
     */
    private ByteBuffer fetchPayloadStream(long length, long timeout) throws IOException, InterruptedException {

        final ByteBuffer byteBuffer = allocateBuffer();

        byteBuffer.clear();
        if (length < byteBuffer.capacity()) {

            byteBuffer.limit((int) length);
        }

        try {
            this.read(byteBuffer, timeout, "payload body");
            return byteBuffer;
        }
        catch (IOException e) {

            releaseBuffer(byteBuffer);
            throw e;
        }
    }

    /**
     * Allocates a new heap buffer on each call. The buffers are not shared between calls.
     */
    private ByteBuffer allocateBuffer() throws InterruptedException {

        return ByteBuffer.wrap(new byte[IO_BLOCK_SIZE]);
    }

    private void releaseBuffer(ByteBuffer byteBuffer) throws InterruptedException {

    }

    /**
     * Read-modify-write of the key's interest set. It adds one operation without clearing the
     * others.
     */
    private void setOpFlag(int opType) {

        final int ops = mSelectionKey.interestOps();
        mSelectionKey.interestOps(ops | opType);
    }

    /**
     * Clears one operation from the interest set and keeps the rest.
     */
    private void unsetOpFlag(int opType) {

        final int ops = mSelectionKey.interestOps();
        mSelectionKey.interestOps(ops & (~opType));
    }

    /**
     * Checks interestOps, not readyOps. A key matches when it is currently registered for the
     * operation.
     */
    private static boolean isOpFlag(SelectionKey selectionKey, int opType) {

        return (selectionKey.interestOps() & opType) == opType;
    }

    /**
     * Writes one MixedBufferPack in order. The cursor fields record the current entry, the buffer
     * that is partly written and the file position that is partly sent.
     */
    private class BufferWriteSocket {

        private final MixedBufferPack mMixedBufferPack;
        private Pair<FileChannel, Long> mFile;
        private long mPosition;
        private long mFileRemains;
        private final long mTimeout;
        private long mWriteLength = 0;
        private int mBufferIndex = 0;
        private ByteBuffer mByteBuffer = null;

        BufferWriteSocket(MixedBufferPack mixedBufferPack, long timeout) {

            mMixedBufferPack = mixedBufferPack;
            mTimeout = timeout;
        }

        /**
         * Walks the pack entries in order and waits for writability before each write. Byte-buffer
         * entries wait with mTimeout, and file entries wait with no timeout. It returns the total
         * number of bytes written, which is less than the pack length if a wait was interrupted.
         */
        long onDispatch() throws IOException {

            while (mBufferIndex < mMixedBufferPack.size()) {

                final Pair<MixedBufferPack.BufferType, Integer> pair = mMixedBufferPack.get(mBufferIndex);
                switch (pair.first) {
                    case TypeByteBuffer:
                        // The buffer is fetched once per entry and set back to null when it is
                        // drained, so the next byte-buffer entry fetches its own buffer.
                        if (mByteBuffer == null) {

                            mByteBuffer = mMixedBufferPack.getByteBuffer(pair.second);
                        }

                        int count;
                        while (mByteBuffer != null) {

                            // A buffer with no remaining bytes throws AssertionError, so a
                            // zero-length byte buffer must not be put into a pack.
                            if (mByteBuffer.hasRemaining()) {

                                try {

                                    waitSelectorWrite(mTimeout);
                                } catch (InterruptedException e) {

                                    Timber.d((Exception) e);
                                    return mWriteLength;
                                }

                                // A non-blocking write can accept fewer bytes than remain, so the
                                // inner loop keeps waiting and writing until the buffer is
                                // drained.
                                count = mSocketChannel.write(mByteBuffer);
                                if (count < 0) {

                                    throw new AssertionError("Unexpected write length " + count);
                                }

                                mWriteLength += count;
                                if (!mByteBuffer.hasRemaining()) {

                                    mByteBuffer = null;
                                }

                            } else {

                                throw new AssertionError("Unable to scan empty buffer");
                            }
                        }

                        break;
                    // A file entry is a channel and a byte count. Transfer starts at position 0 of
                    // that channel and moves exactly that many bytes.
                    case TypeFile:
                        if (mFile == null) {

                            mFile = mMixedBufferPack.getFile(pair.second);
                            mPosition = 0;
                            mFileRemains = mFile.second;
                        }

                        while (mFileRemains > 0) {

                            try {

                                // Passing 0 selects the wait with no timeout, so a large file
                                // transfer cannot time out between chunks.
                                waitSelectorWrite(0);
                            } catch (InterruptedException e) {

                                Timber.d((Exception) e);
                                return mWriteLength;
                            }

                            // 部分的な転送に対応
                            final long writeLength = mFile.first.transferTo(mPosition, mFileRemains, mSocketChannel);
                            // transferTo can move fewer bytes than asked for. For example, with
                            // 200000 bytes left, a transfer of 131072 moves the position to 131072
                            // and leaves 68928 to send.
                            mPosition += writeLength;
                            mFileRemains -= writeLength;
                            mWriteLength += writeLength;

                            if (mFileRemains <= 0) {

                                mFile = null;
                            }
                        }

                        break;
                }

                // The index moves forward only after the whole entry has been written.
                mBufferIndex++;
            }

            return mWriteLength;
        }

        /**
         * Adds OP_WRITE to the interest set and then clears it again when a selected key still has
         * OP_WRITE in its interest set. With a positive timeout, a select that returns 0 ends the
         * loop and throws IoTimeoutException. With 0, the select blocks, and a return of 0 is
         * treated as an interruption.
         */
        private void waitSelectorWrite(long timeout) throws IOException, IoTimeoutException, InterruptedException {

            // 寫入事件
            setOpFlag(SelectionKey.OP_WRITE); // 寫操作

            if (timeout > 0) {

                while (mSelector.select(timeout) > 0) {

                    Set<SelectionKey> selectionKeys = mSelector.selectedKeys();

                    for (Iterator<SelectionKey> iterator = selectionKeys.iterator(); iterator.hasNext();) {

                        final SelectionKey selectionKey = iterator.next();
                        iterator.remove();

                        if (isOpFlag(selectionKey, SelectionKey.OP_WRITE)) {

                            unsetOpFlag(SelectionKey.OP_WRITE);
                            return;
                        }
                    }
                }

                throw new IoTimeoutException();
            }

            while (mSelector.select() > 0) {

                Set<SelectionKey> selectionKeys = mSelector.selectedKeys();

                for (Iterator<SelectionKey> iterator = selectionKeys.iterator(); iterator.hasNext();) {

                    final SelectionKey selectionKey = iterator.next();
                    iterator.remove();

                    if (isOpFlag(selectionKey, SelectionKey.OP_WRITE)) {

                        unsetOpFlag(SelectionKey.OP_WRITE);
                        return;
                    }
                }
            }

            throw new InterruptedException("selector");
        }
    }

    /**
     * Reads into one buffer until it is full. mTotal records the space that was free when the
     * object was built.
     */
    private class BufferReadSocket {

        private final ByteBuffer mByteBuffer;
        private final int mTotal;
        private final long mTimeout;
        private final String traceTag;
        private long mReadLength = 0;

        BufferReadSocket(ByteBuffer byteBuffer, long timeout, String debugMessage) {

            mByteBuffer = byteBuffer;
            mTotal = byteBuffer.remaining();
            mTimeout = timeout;
            traceTag = debugMessage;
        }

        /**
         * Loops until the buffer is full or the peer closes the stream. On end of stream it
         * returns the bytes read so far, and on an interrupted wait it returns -1. Zero-byte reads
         * just loop back to wait again.
         */
        long onDispatch() throws IOException, IoTimeoutException {

            while (mByteBuffer.hasRemaining()) {

                try {

                    waitSelectorRead(mTimeout);
                } catch (InterruptedException e) {

                    Timber.d((Exception) e);
                    return -1;
                }

                if (!mByteBuffer.hasRemaining()) {

                    throw new AssertionError("Buffer is full.");
                }

                final int size = mSocketChannel.read(mByteBuffer);
                if (size == -1) {

                    break;
                }

                if (size > 0) {

                    mReadLength += size;
                }
            }

            return mReadLength;
        }

        /**
         * Same as waitSelectorWrite but for OP_READ. A positive timeout that expires throws
         * IoTimeoutException, and 0 means wait with no timeout.
         */
        private void waitSelectorRead(long timeout) throws IOException, IoTimeoutException, InterruptedException {

            // 讀取事件
            setOpFlag(SelectionKey.OP_READ);

            if (timeout > 0) {
                while (mSelector.select(timeout) > 0) {

                    Set<SelectionKey> selectionKeys = mSelector.selectedKeys();

                    for (Iterator<SelectionKey> iterator = selectionKeys.iterator(); iterator.hasNext();) {

                        final SelectionKey selectionKey = iterator.next();
                        iterator.remove();

                        if (isOpFlag(selectionKey, SelectionKey.OP_READ)) {

                            unsetOpFlag(SelectionKey.OP_READ);
                            return;
                        }
                    }
                }

                throw new IoTimeoutException();
            }

            while (mSelector.select() > 0) {

                Set<SelectionKey> selectionKeys = mSelector.selectedKeys();

                for (Iterator<SelectionKey> iterator = selectionKeys.iterator(); iterator.hasNext();) {

                    final SelectionKey selectionKey = iterator.next();
                    iterator.remove();

                    if (isOpFlag(selectionKey, SelectionKey.OP_READ)) {

                        unsetOpFlag(SelectionKey.OP_READ);
                        return;
                    }
                }
            }

            throw new InterruptedException("selector");
        }
    }

    /**
     * Every request frame starts with a 4-byte big-endian PREAMBLE_PROTOCOL and a 4-byte
     * little-endian header length, followed by the header bytes. Where a body is present, a
     * little-endian body length and the body follow. Each method returns true only when the whole
     * pack was written.
     */
    private final ITargetWrite mTargetWrite = new ITargetWrite() {

        @Override
        public boolean sendHeaderWithEmptyPayload(ByteBuffer byteBuffer, long timeout) throws IOException {

            final ByteBuffer preambleBuffer = ByteBufferUtility.createBigEndianInteger(SocketDef.PREAMBLE_PROTOCOL);    //BigEndian 低位在後 從尾巴開始放
            final ByteBuffer headerLengthBuffer = ByteBufferUtility.createLittleEndianInteger(byteBuffer.remaining());
            final ByteBuffer emptyBodyLengthBuffer = ByteBufferUtility.createLittleEndianInteger(0);

            final MixedBufferPack mixedBufferPack = new MixedBufferPack.Builder()
                    .put(preambleBuffer)
                    .put(headerLengthBuffer)
                    .put(byteBuffer)
                    .put(emptyBodyLengthBuffer)
                    .build();

            return mixedBufferPack.getTotalLength() == ServerConnection.this.write(mixedBufferPack, timeout);
        }

        @Override
        public boolean sendHeaderWithEmptyPayload(FileChannel fileChannel, long size, long timeout) throws IOException {

            final ByteBuffer preambleBuffer = ByteBufferUtility.createBigEndianInteger(SocketDef.PREAMBLE_PROTOCOL);
            final ByteBuffer headerLengthBuffer = ByteBufferUtility.createLittleEndianInteger(MathUtility.toIntExact(size));
            final ByteBuffer emptyBodyLengthBuffer = ByteBufferUtility.createLittleEndianInteger(0);

            final MixedBufferPack mixedBufferPack = new MixedBufferPack.Builder()
                    .put(preambleBuffer)
                    .put(headerLengthBuffer)
                    .put(fileChannel, size)
                    .put(emptyBodyLengthBuffer)
                    .build();

            return mixedBufferPack.getTotalLength() == ServerConnection.this.write(mixedBufferPack, timeout);
        }

        @Override
        public boolean sendHeaderWithPayloads(ByteBuffer headerBuffer, List<Pair<FileChannel, Long>> fileChannel, long timeout) throws IOException {

            final ByteBuffer preambleBuffer = ByteBufferUtility.createBigEndianInteger(SocketDef.PREAMBLE_PROTOCOL);
            final ByteBuffer headerLengthBuffer = ByteBufferUtility.createLittleEndianInteger(headerBuffer.remaining());

            final MixedBufferPack.Builder packBuilder = new MixedBufferPack.Builder()
                    .put(preambleBuffer)
                    .put(headerLengthBuffer)
                    .put(headerBuffer);

            for (final Pair<FileChannel, Long> pair : fileChannel) {

                packBuilder.put(pair.first, pair.second);
            }

            final MixedBufferPack mixedBufferPack = packBuilder.build();

            return mixedBufferPack.getTotalLength() == ServerConnection.this.write(mixedBufferPack, timeout);
        }

        @Override
        public boolean sendHeaderWithPayloads(ByteBuffer headerByteBuffer, ByteBuffer byteBuffer, long timeout) throws IOException {

            final ByteBuffer preambleBuffer = ByteBufferUtility.createBigEndianInteger(SocketDef.PREAMBLE_PROTOCOL);
            final ByteBuffer headerLengthBuffer = ByteBufferUtility.createLittleEndianInteger(headerByteBuffer.remaining());
            final ByteBuffer bodyLengthBuffer = ByteBufferUtility.createLittleEndianInteger(byteBuffer.remaining());

            MixedBufferPack mixedBufferPack;
            mixedBufferPack = new MixedBufferPack.Builder()
                    .put(preambleBuffer)
                    .put(headerLengthBuffer)
                    .put(headerByteBuffer)
                    .put(bodyLengthBuffer)
                    .put(byteBuffer)
                    .build();

            return mixedBufferPack.getTotalLength() == ServerConnection.this.write(mixedBufferPack, timeout);
        }
    };

    /**
     * Reads and decrypts one response. open() or openWithPayload() starts a network task that
     * reads the frame into DecodeBlocks and a cipher task that decrypts them into pipes. The
     * caller reads the returned JsonReader and then calls close(), which waits for the network
     * task.
     */
    private class DecryptJson implements JsonDecrypt {

        private JsonReader mJsonReader;
        private FutureTask<Object> mFutureTask;
        private IDecryptCipher decryptCipher;
        private final LinkedBlockingQueue<DecodeBlock> decryptQueue = new LinkedBlockingQueue<>();
        private FutureTask<Long> decryptCipherTask;
        private Pipe.SourceChannel mPayloadSourceChannel;

        /**
         * 0 from the no-argument constructor makes every read wait with no timeout.
         */
        private final long mTimeout;

        public DecryptJson() {
            mTimeout = 0;
        }

        public DecryptJson(long timeout) {
            mTimeout = timeout;
        }

        @Override
        public Pipe.SourceChannel getPayloadChannel() {
            return mPayloadSourceChannel;
        }

        @Override
        public JsonReader open() throws IOException, InterruptedException {

            // Takes one decrypt cipher, which the callable releases when it ends. If all three are
            // in use, open() blocks here.
            this.decryptCipher = ServerConnection.this.allocDecryptCipher(); // 拿到一個decryptcipher
            final Pipe pipe = Pipe.open();
            final InputStream inputStream = Channels.newInputStream(pipe.source());
            this.mJsonReader = new JsonReader(new InputStreamReader(inputStream));

            // The decrypt task is submitted first, so it is already waiting on the queue when the
            // network task starts putting blocks into it.
            this.decryptCipherTask = new FutureTask<>(new DecodeHeaderCallable(pipe, decryptQueue));

            ServerConnection.this.mCipherExecutorService.submit(decryptCipherTask);

            this.mFutureTask = new FutureTask<Object>(() -> {

                try {

                    // Network task. It checks the preamble, reads the header length, queues the
                    // header blocks, then consumes the trailing body-length field without using
                    // it.
                    long preamble = ServerConnection.this.readPreamble(mTimeout);
                    if (SocketDef.PREAMBLE_PROTOCOL != preamble) {

                        throw new SocketDef.InvalidPreambleException();
                    }

                    final long headerBodyLength = ServerConnection.this.readBlockLength(mTimeout);
                    // An end-mark header length means no header follows. The quit block stops the
                    // decrypt task, which then closes the pipe, and the JsonReader sees end of
                    // input.
                    if (headerBodyLength == END_MARK_SIZE) {
                        notifyDecryptQuit();
                        return null;
                    }

                    readHeaderPart(headerBodyLength, "SimpleResponse");
                    ServerConnection.this.readBlockLength(mTimeout);

                    // The quit block stops the decrypt task if it has not already stopped at
                    // HeaderLast.
                    notifyDecryptQuit();

                } catch (final IoTimeoutException e) {

                    // On timeout, a Timeout block stops the decrypt task. The network task waits
                    // for it to end so the cipher goes back to the pool, then rethrows so close()
                    // can report the timeout.
                    final DecodeBlock timeoutDecodeBlock = new DecodeBlock(DecodeBlock.DecodeBlockTag.Timeout, ByteBuffer.wrap(new byte[]{}));
                    decryptQueue.put(timeoutDecodeBlock);
                    decryptCipherTask.get();
                    throw e;
                } catch (final Exception e) {

                    // On any other failure, the decrypt task is cancelled with interruption. Its
                    // finally block still releases the cipher.
                    if (!decryptCipherTask.isDone() && !decryptCipherTask.isCancelled()) {

                        decryptCipherTask.cancel(true);
                    }
                    throw e;
                }

                // Waiting here makes sure decryption has finished, and the cipher is back in its
                // pool, before close() returns.
                decryptCipherTask.get();

                return null;
            });

            ServerConnection.this.mNetworkExecutorService.submit(mFutureTask);

            return mJsonReader;
        }

        @Override
        public JsonReader openWithPayload() throws IOException, InterruptedException {

            final Pipe headerPipe = Pipe.open();
            final InputStream inputStream = Channels.newInputStream(headerPipe.source());
            this.mJsonReader = new JsonReader(new InputStreamReader(inputStream));

            final Pipe payloadPipe = Pipe.open();
            this.mPayloadSourceChannel = payloadPipe.source();

            this.decryptCipher = ServerConnection.this.allocDecryptCipher();

            this.decryptCipherTask = new FutureTask<Long>(new DecodeHeaderAndPayloadCallable(headerPipe, payloadPipe, decryptQueue));
            ServerConnection.this.mCipherExecutorService.submit(decryptCipherTask);
            this.mFutureTask = new FutureTask<Object>(() -> {

                try {

                    long preamble = ServerConnection.this.readPreamble(mTimeout);
                    if (SocketDef.PREAMBLE_PROTOCOL != preamble) {
                        throw new SocketDef.InvalidPreambleException();
                    }

                    final long headerBodyLength = ServerConnection.this.readBlockLength(mTimeout);  // headerbody length
                    if (headerBodyLength == END_MARK_SIZE) {
                        notifyDecryptQuit();
                        return null;
                    }

                    readHeaderPart(headerBodyLength, "FullResponse");

                    // A payload length of -1 or 0 means there is no payload. Quit is sent without
                    // reading further, and the payload sink is closed when the callable exits.
                    final long payloadBodyLength = ServerConnection.this.readBlockLength(mTimeout);  // payloadBodyLength
                    if (payloadBodyLength == END_MARK_SIZE) {
                        notifyDecryptQuit();
                        return null;
                    } else if (payloadBodyLength == 0) {
                        notifyDecryptQuit();
                        return null;
                    }

                    readPayloadPart(payloadBodyLength, "FullPayload");

                    notifyDecryptQuit();

                } catch (final IoTimeoutException e) {

                    // 執行緒により取り消しする。
                    final DecodeBlock timeoutDecodeBlock = new DecodeBlock(DecodeBlock.DecodeBlockTag.Timeout, ByteBuffer.wrap(new byte[]{}));
                    decryptQueue.put(timeoutDecodeBlock);
                    decryptCipherTask.get();
                    throw e;
                } catch (final Exception e) {

                    if (!decryptCipherTask.isDone() && !decryptCipherTask.isCancelled()) {

                        decryptCipherTask.cancel(true);
                    }
                    throw e;
                }

                decryptCipherTask.get();

                return null;
            });

            ServerConnection.this.mNetworkExecutorService.submit(mFutureTask);

            return mJsonReader;
        }

        /**
         * Puts an empty Quit block on the queue. put blocks only if the queue is full, and this
         * queue is unbounded.
         */
        private void notifyDecryptQuit() throws InterruptedException {

            final DecodeBlock quitDecodeBlock = new DecodeBlock(DecodeBlock.DecodeBlockTag.Quit, ByteBuffer.wrap(new byte[]{}));
            decryptQueue.put(quitDecodeBlock);
        }

        /**
         * Splits the header into blocks of at most 64 KiB and tags the final one HeaderLast. For
         * example, 70000 bytes become 65536 HeaderNormal and 4464 HeaderLast. A fetch that yields
         * no bytes queues an empty HeaderLast and stops.
         */
        private void readHeaderPart(long length, String debugMessage) throws IOException, InterruptedException, IoTimeoutException {

            while (length > 0) {

                final ByteBuffer byteBuffer = ServerConnection.this.fetchHeaderStream(length, mTimeout);
                final int remaining = byteBuffer.remaining();

                if (remaining != 0) {

                    length -= remaining;

                    final DecodeBlock.DecodeBlockTag decodeBlockTag;
                    if (length > 0) {

                        decodeBlockTag = DecodeBlock.DecodeBlockTag.HeaderNormal;
                    }
                    else {

                        decodeBlockTag = DecodeBlock.DecodeBlockTag.HeaderLast;
                    }
                    try {
                        final DecodeBlock decodeBlock = new DecodeBlock(decodeBlockTag, byteBuffer);
                        decryptQueue.put(decodeBlock);
                    }
                    catch (Exception e) {

                        ServerConnection.this.releaseBuffer(byteBuffer);
                        throw e;
                    }
                }
                else {

                    try {
                        final DecodeBlock decodeBlock = new DecodeBlock(DecodeBlock.DecodeBlockTag.HeaderLast, byteBuffer);
                        decryptQueue.put(decodeBlock);
                    }
                    catch (Exception e) {

                        ServerConnection.this.releaseBuffer(byteBuffer);
                        throw e;
                    }
                    break;
                }
            }
        }

        /**
         * Same splitting as readHeaderPart, using the Payload tags. The decrypt side turns each
         * block into one length-prefixed chunk.
         */
        private void readPayloadPart(long length, String debugMessage) throws IOException, InterruptedException, IoTimeoutException {

            while (length > 0) {

                final ByteBuffer byteBuffer = ServerConnection.this.fetchPayloadStream(length, mTimeout);
                final int remaining = byteBuffer.remaining();

                if (remaining != 0) {

                    length -= remaining;

                    final DecodeBlock.DecodeBlockTag decodeBlockTag;
                    if (length > 0) {

                        decodeBlockTag = DecodeBlock.DecodeBlockTag.PayloadNormal;
                    }
                    else {

                        decodeBlockTag = DecodeBlock.DecodeBlockTag.PayloadLast;
                    }

                    try {

                        final DecodeBlock decodeBlock = new DecodeBlock(decodeBlockTag, byteBuffer);
                        decryptQueue.put(decodeBlock);
                    }
                    catch (Exception e) {

                        ServerConnection.this.releaseBuffer(byteBuffer);
                        throw e;
                    }
                }
                else {

                    try {

                        final DecodeBlock decodeBlock = new DecodeBlock(DecodeBlock.DecodeBlockTag.PayloadLast, byteBuffer);
                        decryptQueue.put(decodeBlock);
                    }
                    catch (Exception e) {

                        ServerConnection.this.releaseBuffer(byteBuffer);
                        throw e;
                    }

                    break;
                }
            }
        }

        /**
         * Waits for the network task. If the wait is interrupted, it cancels the task and
         * rethrows. An IoTimeoutException cause is unwrapped and thrown directly, and any other
         * failure is rethrown as ExecutionException. The finally block closes the reader and the
         * payload channel and nulls them, so a second close() does not close them again.
         */
        @Override
        public void close() throws ExecutionException, InterruptedException {

            try {

                if (mFutureTask != null) {

                    try {
                        mFutureTask.get();
                    }
                    catch (InterruptedException e) {

                        TaskUtility.cancelTask(mFutureTask);
                        throw e;
                    } catch (ExecutionException e) {

                        if (e.getCause() instanceof IoTimeoutException) {
                            throw (IoTimeoutException) e.getCause();
                        }

                        throw e;
                    }
                }
            }
            finally {
                if (mJsonReader != null) {

                    try {

                        mJsonReader.close();
                    } catch (IOException e) {

                        Timber.e(e);
                    }
                    mJsonReader = null;
                }

                if (mPayloadSourceChannel != null) {

                    try {

                        mPayloadSourceChannel.close();
                    } catch (IOException e) {

                        Timber.e(e);
                    }
                    mPayloadSourceChannel = null;
                }
            }
        }

        /**
         * Decrypt loop for open(). It decrypts Normal blocks with decode and Last blocks with
         * decodeFinal, and writes the plaintext to the pipe sink. It stops on Timeout, on Quit or
         * after HeaderLast. Try-with-resources closes the sink, which gives the JsonReader end of
         * input. The result is null on normal completion and the count of bytes written if the
         * reader side closed early.
         */
        private class DecodeHeaderCallable implements Callable<Long> {

            private final Pipe pipe;
            private final LinkedBlockingQueue<DecodeBlock> mSourceQueue;

            DecodeHeaderCallable(final Pipe p, LinkedBlockingQueue<DecodeBlock> sourceQueue) {

                pipe = p;
                mSourceQueue = sourceQueue;
            }

            @Override
            public Long call() throws Exception {

                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                long size = 0;
                try (final Pipe.SinkChannel sinkChannel = pipe.sink()) {

                    while (true) {

                        final DecodeBlock decodeBlock = mSourceQueue.take();

                        if (decodeBlock.getDecodeBlockTag() == DecodeBlock.DecodeBlockTag.Timeout) {

                            break;
                        }

                        if (decodeBlock.getDecodeBlockTag() == DecodeBlock.DecodeBlockTag.Quit) {

                            break;
                        }

                        // The source buffer goes to releaseBuffer in the finally block, even when
                        // decode throws.
                        byte[] srcBytes = null;
                        ByteBuffer byteBuffer = null;
                        try {

                            byteBuffer = decodeBlock.getByteBuffer();

                            switch (decodeBlock.getDecodeBlockTag()) {
                                case PayloadNormal:
                                case HeaderNormal:
                                    srcBytes = decryptCipher.decode(byteBuffer);
                                    break;
                                case HeaderLast:
                                case PayloadLast:
                                    srcBytes = decryptCipher.decodeFinal(byteBuffer);
                                    break;
                                case Timeout:
                                case Quit:
                                    break;
                            }

                        } finally {
                            if (byteBuffer != null) {

                                ServerConnection.this.releaseBuffer(byteBuffer);
                            }
                        }

                        switch (decodeBlock.getDecodeBlockTag()) {
                            case PayloadNormal:
                            case PayloadLast:
                            case HeaderNormal:
                            case HeaderLast:
                                final ByteBuffer srcByteBuffer = ByteBuffer.wrap(srcBytes);
                                ((Buffer) srcByteBuffer).mark();
                                // The mark at position 0 lets reset() rewind over the bytes
                                // already written if the reader closes mid-write.
                                try {
                                    // A pipe write can be partial, so the loop repeats until all
                                    // the plaintext is in the pipe.
                                    while (srcByteBuffer.hasRemaining()) {

                                        final int writeSize = sinkChannel.write(srcByteBuffer);
                                        if (writeSize > 0) {

                                            size += writeSize;
                                        }
                                    }

                                } catch (final ClosedChannelException e) {

                                    if (srcByteBuffer.hasRemaining()) {

                                        srcByteBuffer.reset();
                                        byteArrayOutputStream.write(srcByteBuffer.array(), srcByteBuffer.position(), srcByteBuffer.remaining());

                                        final String errorMessage = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
                                    }

                                    return size;
                                }
                                break;
                        }

                        // ヘッダーの最後のブロックで終了する
                        if (decodeBlock.getDecodeBlockTag() == DecodeBlock.DecodeBlockTag.HeaderLast) {

                            // Closing the sink right after HeaderLast ends the JsonReader's input
                            // without waiting for the Quit block.
                            sinkChannel.close();
                            break;
                        }
                    }

                } finally {
                    // The cipher goes back to its pool however the loop ended. An interrupted
                    // release is ignored.
                    if (decryptCipher != null) {

                        try {

                            decryptCipher.release();
                        } catch (InterruptedException ignore) {
                        }
                    }
                }

                return null;
            }
        }

        /**
         * Decrypt loop for openWithPayload(). Header plaintext goes to the header pipe. Each
         * payload block is written to the payload pipe as a 4-byte little-endian plaintext length
         * followed by that many bytes, so the reader of getPayloadChannel must parse
         * length-prefixed chunks. size counts both the prefix bytes and the data bytes.
         */
        private class DecodeHeaderAndPayloadCallable implements Callable<Long> {

            private final Pipe mPipe;
            private final Pipe mPayloadPipe;
            private final LinkedBlockingQueue<DecodeBlock> mSourceQueue;

            DecodeHeaderAndPayloadCallable(final Pipe p, final Pipe payloadPipe, LinkedBlockingQueue<DecodeBlock> sourceQueue) {

                mPipe = p;
                mPayloadPipe = payloadPipe;
                mSourceQueue = sourceQueue;
            }

            @Override
            public Long call() throws Exception {

                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try (final Pipe.SinkChannel headerChannel = mPipe.sink(); final Pipe.SinkChannel payloadChannel = mPayloadPipe.sink()) {

                    long size = 0;

                    while (true) {

                        final DecodeBlock decodeBlock = mSourceQueue.take();

                        if (decodeBlock.getDecodeBlockTag() == DecodeBlock.DecodeBlockTag.Timeout) {

                            break;
                        }

                        if (decodeBlock.getDecodeBlockTag() == DecodeBlock.DecodeBlockTag.Quit) {

                            break;
                        }

                        byte[] srcBytes = null;

                        ByteBuffer decryptSourceByteBuffer = null;

                        try {

                            decryptSourceByteBuffer = decodeBlock.getByteBuffer();

                            switch (decodeBlock.getDecodeBlockTag()) {
                                case PayloadNormal:
                                case HeaderNormal:
                                    srcBytes = decryptCipher.decode(decryptSourceByteBuffer);
                                    break;
                                case HeaderLast:
                                case PayloadLast:
                                    srcBytes = decryptCipher.decodeFinal(decryptSourceByteBuffer);
                                    break;
                                case Timeout:
                                case Quit:
                                    break;

                            }
                        } finally {

                            if (decryptSourceByteBuffer != null) {

                                ServerConnection.this.releaseBuffer(decryptSourceByteBuffer);
                            }
                        }

                        // Header blocks are decrypted with the same cipher before the payload
                        // blocks, in queue order, because one cipher serves the whole response.
                        if (decodeBlock.getDecodeBlockTag() == DecodeBlock.DecodeBlockTag.HeaderNormal || decodeBlock.getDecodeBlockTag() == DecodeBlock.DecodeBlockTag.HeaderLast) {

                            final ByteBuffer srcByteBuffer = ByteBuffer.wrap(srcBytes);
                            ((Buffer) srcByteBuffer).mark();

                            try {
                                while (srcByteBuffer.hasRemaining()) {

                                    final int wSize = headerChannel.write(srcByteBuffer);
                                    if (wSize > 0) {

                                        size += wSize;
                                    }
                                }
                            } catch (final ClosedChannelException e) {

                                if (srcByteBuffer.hasRemaining()) {

                                    srcByteBuffer.reset();
                                    byteArrayOutputStream.write(srcByteBuffer.array(), srcByteBuffer.position(), srcByteBuffer.remaining());

                                    final String errorMessage = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
                                }

                                return size;
                            }

                            switch (decodeBlock.getDecodeBlockTag()) {
                                case HeaderLast:
                                    // Closing the header sink on HeaderLast lets the JsonReader
                                    // finish while payload blocks are still arriving.
                                    headerChannel.close();
                                    break;
                                case HeaderNormal:
                                    break;
                            }
                        }
                        else if (decodeBlock.getDecodeBlockTag() == DecodeBlock.DecodeBlockTag.PayloadNormal || decodeBlock.getDecodeBlockTag() == DecodeBlock.DecodeBlockTag.PayloadLast) {

                            // 每個payload區塊前先寫入長度
                            final ByteBuffer srcByteBuffer = ByteBuffer.wrap(srcBytes);
                            ((Buffer) srcByteBuffer).mark();

                            // The prefix holds the decrypted length, not the encrypted one. For
                            // example, a block that decrypts to 65520 bytes is written as the 4
                            // bytes of 65520 followed by the 65520 data bytes.
                            final ByteBuffer bodySizeBuffer = ByteBufferUtility.createLittleEndianInteger(srcByteBuffer.remaining());
                            try {
                                while (bodySizeBuffer.hasRemaining()) {

                                    final int wSize = payloadChannel.write(bodySizeBuffer);
                                    if (wSize > 0) {

                                        size += wSize;
                                    }
                                }
                            } catch (final ClosedChannelException e) {
                                // If the consumer closed the payload channel, the task stops here
                                // and returns the bytes written so far.
                                return size;
                            }

                            try {
                                while (srcByteBuffer.hasRemaining()) {

                                    final int wSize = payloadChannel.write(srcByteBuffer);
                                    if (wSize > 0) {

                                        size += wSize;
                                    }
                                }
                            } catch (final ClosedChannelException e) {

                                if (srcByteBuffer.hasRemaining()) {

                                    srcByteBuffer.reset();
                                    byteArrayOutputStream.write(srcByteBuffer.array(), srcByteBuffer.position(), srcByteBuffer.remaining());

                                    final String errorMessage = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
                                }

                                return size;
                            }

                            switch (decodeBlock.getDecodeBlockTag()) {
                                case PayloadLast:
                                    // Closing the payload sink after PayloadLast gives the payload
                                    // reader end of stream.
                                    payloadChannel.close();
                                    break;
                                case PayloadNormal:
                                    break;
                            }
                        }
                    }

                    return null;
                }
                finally {
                    if (decryptCipher != null) {

                        try {

                            decryptCipher.release();
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Factory for DecryptJson. create() reads with no timeout, and create(timeout) applies that
     * timeout in milliseconds to every read of the response.
     */
    public class DecryptJsonBuilder {

        public JsonDecrypt create() {
            return new DecryptJson();
        }

        public JsonDecrypt create(long timeout) {
            return new DecryptJson(timeout);
        }
    }

    /**
     * Pairs a tag with a buffer on the decrypt queue. Timeout and Quit blocks carry an empty
     * buffer.
     */
    private static class DecodeBlock {

        private final DecodeBlockTag decodeBlockTag;
        private final ByteBuffer byteBuffer;

        private DecodeBlock(DecodeBlockTag decodeBlockTag, ByteBuffer byteBuffer) {

            this.decodeBlockTag = decodeBlockTag;
            this.byteBuffer = byteBuffer;
        }

        DecodeBlockTag getDecodeBlockTag() {

            return decodeBlockTag;
        }

        ByteBuffer getByteBuffer() {

            return byteBuffer;
        }

        enum DecodeBlockTag {

            /**
             * The Normal and Last tags choose between decode and decodeFinal. Timeout and Quit
             * only stop the decrypt loop.
             */
            HeaderNormal, HeaderLast, PayloadNormal, PayloadLast, Timeout, Quit
        }
    }

    /**
     * Facade for backup requests. mSessionTag starts empty and is set by init. Session-event and
     * send-file tasks read it when they are built, so init must come before those calls.
     */
    class Backup {

        private String mSessionTag = "";    //初始化

        void init(String sessionTag) { // 相當於constructor的概念
            mSessionTag = sessionTag;
        }

        /**
         * Each facade method sends, returns early if the send set a result code other than None,
         * then receives and returns the code. None therefore means neither step reported a
         * problem.
         */
        TaskResultCode sendClientErrorReport(int errorCode) {

            // エラーコード通知

            final ShareSendClientErrorReport task = new ShareSendClientErrorReport(mEncryptUuid, ServerConnection.this, errorCode);

            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();
            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }

        /**
         * With isMac true, sendForMac carries accessResult and errorCode. Otherwise the plain send
         * ignores both values.
         */
        TaskResultCode sendSessionStart(boolean isMac, int accessResult, int errorCode) {

            // 電話帳セッション開始を通知

            final BackupSessionStart task = new BackupSessionStart(mEncryptUuid, ServerConnection.this);

            if (!isMac) {

                task.send();
            } else {
                task.sendForMac(accessResult, errorCode);

            }

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();
            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }

        /**
         * Sends a region of length bytes from fileChannel. The pair holds the result code and the
         * response header, and responseCallback is handed to the task.
         */
        Pair<TaskResultCode, SocketJson.FileExistQuery.ResponseHeader> sendScanFile(FileChannel fileChannel, long length, IScanResponseCallback responseCallback) {

            // ID一覧(ファイル有無チェック)送信

            final BackupScanFile task = new BackupScanFile(mEncryptUuid, ServerConnection.this, fileChannel, length, responseCallback);
            task.send();

            Pair<TaskResultCode, SocketJson.FileExistQuery.ResponseHeader> sendResult = task.getTaskResultCode();
            if (sendResult.first != TaskResultCode.None) {

                return sendResult;
            }

            task.receive();

            sendResult = task.getTaskResultCode();
            if (sendResult.first != TaskResultCode.None) {

                return sendResult;
            }

            return sendResult;
        }

        /**
         * Same send-then-receive pattern, returning the result code together with the response
         * header.
         */
        Pair<TaskResultCode, SocketJson.FileExistQuery.ResponseHeader> loadContactsConfig(String accountId) {

            // コンタクト名前照合

            final LoadContactsConfig task = new LoadContactsConfig(mEncryptUuid, ServerConnection.this, accountId);
            task.send();

            Pair<TaskResultCode, SocketJson.FileExistQuery.ResponseHeader> sendResult = task.getTaskResultCode();
            if (sendResult.first != TaskResultCode.None) {

                return sendResult;
            }

            task.receive();

            sendResult = task.getTaskResultCode();
            if (sendResult.first != TaskResultCode.None) {

                return sendResult;
            }

            return sendResult;
        }

        /**
         * Uses the session tag from init together with the event counts and the basics-error flag.
         */
        TaskResultCode sendSessionEventBegin(int eventType, int succeedCount, int failCount, boolean basicsError) {

            // セッションタイムスタンプ登録

            final BackupSessionEventBegin task = new BackupSessionEventBegin(mEncryptUuid, ServerConnection.this, mSessionTag, eventType, succeedCount, failCount, basicsError);
            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }

        /**
         * Same as sendSessionEventBegin, with the session result added.
         */
        TaskResultCode sendSessionEventEnd(int eventType, int succeedCount, int failCount, boolean basicsError, int sessionResult) {

            // セッションタイムスタンプ登録End

            final BackupSessionEventEnd task = new BackupSessionEventEnd(mEncryptUuid, ServerConnection.this, mSessionTag, eventType, succeedCount, failCount, basicsError, sessionResult);
            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }


        /**
         * Sends one block of encrypted data, identified by blockIndex, blockSize and DataSize,
         * under the current session tag.
         */
        TaskResultCode sendFile(String id, String lookupKey, long versionCode, long photoVersionCode, int blockIndex, long blockSize, long DataSize, ByteBuffer utf8CipherResult, int totalExc) {

            // バイナリ送信

            final BackupSendFile task = new BackupSendFile(mEncryptUuid, ServerConnection.this, mSessionTag, id, lookupKey, versionCode, photoVersionCode, blockIndex, blockSize, DataSize, utf8CipherResult, totalExc);
            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }

        /**
         * The pair's second value is the server info response header from the receive step.
         */
        Pair<TaskResultCode, SocketJson.GetServerInfo.ResponseHeader> checkAvailableSpace() {

            final CheckAvailableSpace task = new CheckAvailableSpace(mEncryptUuid, ServerConnection.this);
            task.send();

            Pair<TaskResultCode, SocketJson.GetServerInfo.ResponseHeader> sendResult = task.getTaskResultCode();
            if (sendResult.first != TaskResultCode.None) {

                return sendResult;
            }

            task.receive();

            sendResult = task.getTaskResultCode();
            if (sendResult.first != TaskResultCode.None) {

                return sendResult;
            }

            return sendResult;
        }

    }

    /**
     * Facade for share requests. Its session tag is set by init, separately from the one in
     * Backup.
     */
    class Share {

        private String mSessionTag = "";    //初始化

        void init(String sessionTag) { // 相當於constructor的概念
            mSessionTag = sessionTag;
        }

        /**
         * Sends the result value to the task and then waits for the reply.
         */
        TaskResultCode sendSessionStart(int result) {

            // コンタクトセッション開始を通知

            final ShareSessionStart task = new ShareSessionStart(mEncryptUuid, ServerConnection.this, result);

            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }

        /**
         * The file session events use the session tag from init.
         */
        TaskResultCode sendFileSessionEventBegin(int succeedCount) {

            // 送信ファイルセッション開始を通知

            final ShareFileSessionEventBegin task = new ShareFileSessionEventBegin(mEncryptUuid, ServerConnection.this, mSessionTag, succeedCount);
            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }

        TaskResultCode sendFileSessionEventEnd(int succeedCount, int failCount) {

            // 送信ファイルセッション終了を通知

            final ShareFileSessionEventEnd task = new ShareFileSessionEventEnd(mEncryptUuid, ServerConnection.this, mSessionTag, succeedCount, failCount);
            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }


        /**
         * Same check as in Backup. Neither version uses the session tag.
         */
        Pair<TaskResultCode, SocketJson.GetServerInfo.ResponseHeader> checkAvailableSpace() {

            final CheckAvailableSpace task = new CheckAvailableSpace(mEncryptUuid, ServerConnection.this);
            task.send();

            Pair<TaskResultCode, SocketJson.GetServerInfo.ResponseHeader> sendResult = task.getTaskResultCode();
            if (sendResult.first != TaskResultCode.None) {

                return sendResult;
            }

            task.receive();

            sendResult = task.getTaskResultCode();
            if (sendResult.first != TaskResultCode.None) {

                return sendResult;
            }

            return sendResult;
        }

        /**
         * Sends one block of raw image data under the current session tag.
         */
        TaskResultCode sendFile(String lookupKey, String id, long versionCode, long photoVersionCode, int blockIndex, long blockSize, long dataSize, ByteBuffer rawImage) {

            // バイナリ送信

            final ShareSendFile task = new ShareSendFile(mEncryptUuid, ServerConnection.this, mSessionTag, lookupKey, id, versionCode, photoVersionCode, blockIndex, blockSize, dataSize, rawImage);
            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }


        /**
         * Same argument shape as sendFile, but built as a clipboard task.
         */
        TaskResultCode sendClipboard(String id, String lookupKey, long versionCode, long photoVersionCode, int blockIndex, long blockSize, long dataSize, ByteBuffer rawImage) {

            final ShareSendClipboard task = new ShareSendClipboard(mEncryptUuid, ServerConnection.this, mSessionTag, id, lookupKey, versionCode, photoVersionCode, blockIndex, blockSize, dataSize, rawImage);
            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }

        /**
         * Same task type and flow as Backup.sendClientErrorReport.
         */
        TaskResultCode sendClientErrorReport(int errorCode) {

            // エラーコード通知

            final ShareSendClientErrorReport task = new ShareSendClientErrorReport(mEncryptUuid, ServerConnection.this, errorCode);

            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();
            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }

    }

    /**
     * Facade for fetching server files. It has no session tag and passes only the UUID and the
     * connection to its tasks.
     */
    class PcFile {

        /**
         * The callback is handed to the task, so the file list is reported through it and not
         * through the return value.
         */
        TaskResultCode fetchFileList(FetchFileListResponse.IFetchFileCallback callback) {

            // ファイル一覧取得

            final FetchFileList task = new FetchFileList(mEncryptUuid, ServerConnection.this, callback);
            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();
            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }

        /**
         * Received bytes go to fileChannel. The pair holds the result code and a Long result from
         * the task.
         */
        Pair<TaskResultCode, Long> receiveFile(FetchFileEntity entity, FileChannel fileChannel, FetchFile.IFetchFileStatusCallback callback) {

            // バイナリ受信
            final FetchFile task = new FetchFile(mEncryptUuid, ServerConnection.this, entity, fileChannel, callback);
            task.send();

            Pair<TaskResultCode, Long> responseResult = task.getTaskResultCode();
            if (responseResult.first != TaskResultCode.None) {

                return responseResult;
            }

            task.receive();

            responseResult = task.getTaskResultCode();
            if (responseResult.first != TaskResultCode.None) {

                return responseResult;
            }

            return responseResult;
        }

        /**
         * Reports one finished file entity to the server.
         */
        TaskResultCode notifyServerFileComplete(FetchFileEntity entity) {

            // ファイル完了通知
            final NotifyServerFileComplete task = new NotifyServerFileComplete(mEncryptUuid, ServerConnection.this, entity);
            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();
            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }

        /**
         * Reports the end of a transfer with an id and the last path.
         */
        TaskResultCode notifyTransferComplete(String id, String lastPath) {

            // 転送完了通知
            final NotifyTransferFileComplete task = new NotifyTransferFileComplete(mEncryptUuid, ServerConnection.this, id, lastPath);
            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();
            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }
    }

    /**
     * Facade for receiving clipboard contents from the server.
     */
    class Clipboard {

        /**
         * The received data goes to fileChannel, and only the result code is returned.
         */
        TaskResultCode receiveClipboard(FileChannel fileChannel) {

            // クリップボード受信
            final FetchClipboard task = new FetchClipboard(mEncryptUuid, ServerConnection.this, fileChannel);
            task.send();

            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            task.receive();
            if (task.getTaskResultCode() != TaskResultCode.None) {

                return task.getTaskResultCode();
            }

            return task.getTaskResultCode();
        }
    }

}
