/*
 * Sends a text string to a server as a one-item share session over a connection built from the
 * shared secret and the host's encrypt UUID. The constructor fixes the timestamp, the file name
 * and eight pooled buffers. initTask, onComplete and onCancelled tell the LE storage monitor that
 * the transfer started or stopped, and post progress states to the main thread. taskEntry
 * connects, checks local storage and calls runTaskLoop. There, a producer on the shared executor
 * slices the data into blocks and queues one encryption task per block. Meanwhile the calling
 * thread may check server space, then takes the blocks in queue order, sends them and ends the
 * session with a status code.
 */
package com.alverio.qicoDirect.task.socket;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Pair;

import com.alverio.qicoDirect.IHost;
import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.IServiceConnector;
import com.alverio.qicoDirect.socket.SocketJson;
import com.alverio.qicoDirect.socket.SocketKey;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.task.TransferModel;
import com.alverio.qicoDirect.utility.PreferenceUtility;
import com.alverio.qicoDirect.utility.StorageStatusUtility;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedTransferQueue;

import timber.log.Timber;

public class SocketTaskWrapperShareClipboard extends SocketTaskWrapper {
    /**
     * Epoch milliseconds taken in the constructor; used both in the file id sent with every block
     * and as the timestamp argument of sendClipboard.
     */
    private final long mDate;
    private final String mPhoneToken;
    /**
     * Only its name is used, as the file name passed to sendClipboard; the data itself is sent
     * from mData.
     */
    private final File mFile;
    private final String mData;
    private ServerConnection mServerConnection;
    private final Handler mHandler;

    /**
     * 0x100000 bytes (1,048,576) is the largest plaintext block; smaller remainders become a
     * shorter final block.
     */
    private static final int CHUNK_SIZE = 0x100000;
    /**
     * Free buffers for plaintext blocks. The producer takes one before each block and the encoder
     * puts it back, so at most eight blocks are copied but not yet encrypted at once; a ninth take
     * blocks until an encoder finishes.
     */
    private final LinkedTransferQueue<ByteBuffer> mBufferPool = new LinkedTransferQueue<>();
    /**
     * FIFO of per-block encoders plus Error or Interrupt sentinel tasks. The consumer takes them
     * in the order the producer queued them, so blocks are sent in byte order even though
     * encryption runs in parallel.
     */
    private final LinkedTransferQueue<FutureTask<FileBlock<Object>>> mEncoderQueue = new LinkedTransferQueue<>();
    private final ShareProgressIndicator indicator = new ShareProgressIndicator();

    SocketTaskWrapperShareClipboard(IPscSession pscSession, String data) {
        super(pscSession, ITaskWrapper.TaskId.ShareClipboard, ITaskWrapper.TaskPriority.PriorityHigh);

        mData = data;
        IHost host = pscSession.getHost();
        mPhoneToken = host.getPhoneToken();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hhmmss", Locale.US);
        final Date date = new Date();
        mDate = date.getTime();
        // The name is the local time formatted as "hhmmss" plus "_copyText.txt".
        mFile = writeClipboardDataToFile(simpleDateFormat.format(date));

        // pre-allocate all the buffers
        for(int i=0; i<8; i++) {
            mBufferPool.add(ByteBuffer.wrap(new byte[CHUNK_SIZE]));
        }

        mHandler = pscSession.getMainThreadHandler();
    }

    @Override
    public void initTask() {
        // The super call runs first, then the LE monitor is told that a transfer has started.
        super.initTask();

        Timber.d("START_SHARE_CLIPBOARD");

        /*
         * Notify LE for timeout mechanism.
         */
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStart();
        indicator.start();
    }

    @Override
    public void onComplete() {
        super.onComplete();

        /*
         * Notify LE the task has done.
         */
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendClearUpResource();
        // The clean-up notice goes before the stop notice, and onCancelled sends them in the same
        // order.
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStop();

        indicator.close();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();

        /*
         * Notify LE the task has cancelled.
         */
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendClearUpResource();
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStop();

        indicator.close();
    }

    /**
     * Builds a path in the public Downloads directory and writes nothing. For example, the date
     * "031522" gives "031522_copyText.txt".
     */
    private File writeClipboardDataToFile(String date) {
        Timber.d("[Robin] writeClipboardDataToFile");

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Timber.d("[Robin] dir = %s",dir);
        return new File(dir, date+"_copyText.txt");
    }

    @Override
    public Object taskEntry() {
        TaskResultCode resultCode;
        IHost host = getPscSession().getHost();

        try {
            InetSocketAddress serverAddress = getServerAddress();
            byte[] sharedSecret = SocketKey.getInstance().getSharedSecret();
            // The connection is kept in a field because runTaskLoop and the encoder lambdas read
            // it through mServerConnection.
            mServerConnection = new ServerConnection(serverAddress, host.getEncryptUuid(), sharedSecret);
            boolean connected;
            try {
                connected = mServerConnection.connect();
            } catch (IoTimeoutException|IOException e) {
                Timber.d(e);
                // A connect failure is only logged; the task then returns without starting a
                // session.
                connected = false;
            }
            if(!connected) {
                Timber.d("Unable to connect");
            }else{
                ServerConnection.Share share = mServerConnection.getShare();

                share.init(getSessionTag());

                // Clipboard text always travels as exactly one item, and this count is passed to
                // every session event.
                int totalCount = 1;
                switch(StorageStatusUtility.checkBackupCondition(getStorageStatus())) {
                    case STATUS_BACKUP_NO_SDCARD:
                    case STATUS_BACKUP_NO_STORAGE:
                    case STATUS_BACKUP_NO_DATABASE:
                        // Missing SD card, storage or database is reported to the server as code
                        // 2, and no session is started.
                        share.sendClientErrorReport(2);
                        break;
                    case STATUS_BACKUP_NO_CAPACITY:
                        /*
                         *  Storage capacity is insufficient. send error code to server immediately.
                         */
                        share.sendClientErrorReport(1);
                        break;
                    default:
                        // runTaskLoop reaches this point only when the storage check passed; every
                        // result code is accepted here without further action.
                        resultCode = runTaskLoop(totalCount);

                        /*
                         * Handle task result such as socket error or server error.
                         */
                        switch (resultCode) {
                            case None:          // Successfully completed
                            case Manual:        // Stopped by user
                            case Server:        // Error occurred from server
                            case Internal:      // Error occurred from client
                            case ServerFull:    // Required space is bigger than available space
                            default:
                                break;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            if(null!= mServerConnection) {
                mServerConnection.close();
                mServerConnection = null;
            }
        }

        // The result is reported only through the server messages, never through this return
        // value.
        return null;
    }

    /**
     * Needs an open mServerConnection. The call order is: session start, then session event begin,
     * then blocks, then session event end.
     */
    private TaskResultCode runTaskLoop(int totalCount) throws InterruptedException {
        Timber.d("total count, %s",totalCount);

        ServerConnection.Share share = mServerConnection.getShare();
        TaskResultCode resultCode;
        resultCode = share.sendSessionStart(totalCount);
        if (resultCode != TaskResultCode.None)
            return resultCode;

        resultCode = share.sendFileSessionEventBegin(totalCount);
        if (resultCode != TaskResultCode.None) {
            return resultCode;
        }

        FutureTask<Void> futureTask = new FutureTask<>(()-> {
            // Data of 2,500,000 bytes gives (2,500,000 + 1,048,575) / 1,048,576 = 3 chunks:
            // 1,048,576 bytes Normal at offset 0, 1,048,576 bytes Normal at 1,048,576, and 402,848
            // bytes LastBlock at 2,097,152.
            byte[] dataBytes = mData.getBytes();
            int uploadChunks = calcFileChunks(dataBytes.length);
            Timber.d("clipboard, chunks, %s",uploadChunks);

            ByteBuffer wrap = ByteBuffer.wrap(dataBytes);
            FileBlock.BlockTag blockTag;
            long inputRemaining = wrap.remaining();
            int blockIdx=0;
            long firstByteIdx = 0;

            if (!wrap.hasRemaining()) {
                // Nothing to send, so queue an Error sentinel to wake the consumer.
                mEncoderQueue.put(new FutureTask<>(() -> new FileBlock<>(new Object(), FileBlock.BlockTag.Error)));
            }

            while (wrap.hasRemaining()) {
                // inputRemaining counts the bytes not yet assigned to a block, so the tag becomes
                // LastBlock once it reaches zero.
                int desiredCapacity = getChunkSize(inputRemaining);
                inputRemaining -= desiredCapacity;
                if (inputRemaining > 0) {
                    blockTag = FileBlock.BlockTag.Normal;
                } else {
                    blockTag = FileBlock.BlockTag.LastBlock;
                }

                ByteBuffer currBlock;
                try {
                    currBlock = mBufferPool.take();
                } catch (InterruptedException e) {
                    mEncoderQueue.put(new FutureTask<>(() -> new FileBlock<>(new Object(), FileBlock.BlockTag.Interrupt)));
                    break;
                }
                try {
                    currBlock.clear();
                    int desiredLimit = Math.min(currBlock.capacity(), desiredCapacity);
                    // After clear() the limit was the full capacity, so this makes remaining()
                    // equal to the block length used by the put below.
                    currBlock.limit(desiredLimit);
                    currBlock.put(wrap.array(), wrap.position(), currBlock.remaining());
                    // The bulk put reads the backing array directly and does not move wrap, so its
                    // position is advanced by hand.
                    wrap.position(wrap.position()+desiredLimit);
                    // Rewinding leaves the limit at the block length, so the cipher sees exactly
                    // this block's bytes.
                    currBlock.rewind();

                    final ByteBuffer currBlockView = currBlock;

                    final Object blockToken = new Object();
                    final FileBlock<Object> fileBlock = new FileBlock<>(blockToken, blockTag, currBlockView, uploadChunks, blockIdx, desiredCapacity, firstByteIdx);
                    firstByteIdx += desiredCapacity;
                    blockIdx++;
                    FutureTask<FileBlock<Object>> encoder= new FutureTask<>(() -> {
                        IEncryptCipher cipher = null;
                        try {
                            cipher = mServerConnection.allocEncryptCipher();
                            byte[] rawEncoded = cipher.encodeFinal(currBlockView);
                            ByteBuffer encodedClipboard = ByteBuffer.wrap(rawEncoded);
                            fileBlock.setEncodedPayload(encodedClipboard);
                        } finally {
                            if(null!=cipher) {
                                cipher.release();
                            }
                            // The buffer goes back to the pool even when encryption throws, so the
                            // producer is not left waiting for a buffer.
                            mBufferPool.put(currBlockView);
                        }

                        return fileBlock;
                    });
                    // Submitting before queueing lets encryption start at once; the consumer's
                    // run() call covers the case where the executor has not picked the task up
                    // yet.
                    getPscSession().getSharedExecutorService().submit(encoder);
                    mEncoderQueue.put(encoder);
                } catch (Exception e) {
                    Timber.d(e);

                    // On failure the buffer is returned and an Error sentinel is queued before
                    // rethrowing, so the consumer still wakes up and ends with Internal.
                    mBufferPool.put(currBlock);

                    mEncoderQueue.put(new FutureTask<>(() -> new FileBlock<>(new Object(), FileBlock.BlockTag.Error)));

                    throw e;
                }
            }

            return null;
        });
        getPscSession().getSharedExecutorService().submit(futureTask);

        // When the Mac model flag is set, the server free-space check is skipped and blocks are
        // sent straight away.
        boolean isMac = PreferenceUtility.checkModelMacFlag(getPscSession().getContext());
        Timber.d("isMac, %s", isMac);
        try {
            if(!isMac) {
                Pair<TaskResultCode, SocketJson.GetServerInfo.ResponseHeader> pair = share.checkAvailableSpace();
                resultCode = pair.first;
                if (resultCode != TaskResultCode.None){
                    return resultCode;
                }else{
                    SocketJson.GetServerInfo.ResponseHeader getServerInfoHeader = pair.second;

                    long availableSpace = getServerInfoHeader.getAvailableFreeSpace();
                    long requiredSpace = mData.getBytes().length;
                    Timber.d("Available space: %d, required space : %d", availableSpace,requiredSpace);
                    // Equality also counts as full. The session is ended with code 1 here and the
                    // method returns directly, bypassing the status switch below; the finally
                    // still cancels the producer.
                    if (requiredSpace >= availableSpace) {
                        resultCode = share.sendFileSessionEventEnd(totalCount, 1);
                        if (resultCode != TaskResultCode.None) {
                            return resultCode;
                        }

                        return TaskResultCode.ServerFull;
                    }
                }
            }

            // The main thread is told the state is Transfer only after the space check passed or
            // was skipped.
            indicator.transfer();

            while (true) {
                FutureTask<FileBlock<Object>> fileBlockFuture = mEncoderQueue.take();
                // Error and Interrupt sentinels are queued without an executor, so they run here;
                // run() does nothing for an encoder the executor has already started or finished.
                fileBlockFuture.run();

                FileBlock<Object> fileBlock = null;
                try {
                    // An exception thrown inside an encoder surfaces here as an ExecutionException
                    // and ends the loop with Internal.
                    fileBlock = fileBlockFuture.get();
                } catch (ExecutionException e) {
                    Timber.d(e);

                    resultCode = TaskResultCode.Internal;
                    break;
                }
                FileBlock.BlockTag blockTag = fileBlock.getBlockTag();
                // Only Normal and LastBlock carry data; the Error and Interrupt sentinels set
                // Internal.
                switch (blockTag) {
                    case Normal:
                    case LastBlock:
                        break;
                    default:
                        resultCode = TaskResultCode.Internal;
                        break;
                }

                if (resultCode != TaskResultCode.None) {
                    break;
                }

                ByteBuffer encodedClipboard = fileBlock.getEncodedPayload();

                if (null == encodedClipboard) {
                    resultCode = TaskResultCode.Internal;
                } else {
                    Timber.d("send clipboard, %s, %s",fileBlock.getFirstByteOffset(),fileBlock.getLastByteOffset());
                    // Every block carries the same file id (token, "_0_", timestamp), the total
                    // data length and the chunk count, plus its own byte offsets.
                    resultCode = share.sendClipboard(mPhoneToken + "_0_" + mDate, mFile.getName(),mData.getBytes().length, mDate,
                            fileBlock.getTotalChunkCount(), fileBlock.getFirstByteOffset(), fileBlock.getLastByteOffset(), encodedClipboard);
                }
                // The loop stops after the first send failure, or after the LastBlock has been
                // sent.
                if((resultCode != TaskResultCode.None) || blockTag== FileBlock.BlockTag.LastBlock) {
                    break;
                }
            }

            /*
             * If file transfer has not failed, it just waits for file received as much as timeout.
             */
            switch (resultCode) {
                case None:
                    try {
                        // Waits 1.5 seconds after a full send before ending the session, as the
                        // comment above describes.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        Timber.d(e);
                    }
                    share.sendFileSessionEventEnd(totalCount, 0);
                    break;
                case Server:
                    share.sendFileSessionEventEnd(totalCount, 2);
                    break;
                case Internal:
                    // An Internal failure sends the same end code, 0, as success.
                    share.sendFileSessionEventEnd(totalCount, 0);
                    break;
                case ServerFull:
                    share.sendFileSessionEventEnd(totalCount, 1);
                    break;
                case Manual:
                    // A manual stop sends code 6 only when it is not a forced stop.
                    if(!isForceStop()) {
                        share.sendFileSessionEventEnd(totalCount, 6);
                    }
                    break;
            }
        } finally {
            // This runs on every exit, including the early returns, and interrupts a producer that
            // is still running so it does not keep waiting for a pool buffer.
            if(!futureTask.isDone() && !futureTask.isCancelled()) {
                futureTask.cancel(true);
            }
        }

        return resultCode;
    }

    /**
     * Returns the smaller of CHUNK_SIZE and the remaining byte count; below CHUNK_SIZE the value
     * always fits in an int.
     */
    private static int getChunkSize(long desiredCapacity) {
        if(desiredCapacity >= CHUNK_SIZE) {
            return CHUNK_SIZE;
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Math.toIntExact(desiredCapacity);
            } else {
                return  (int)(desiredCapacity);
            }
        }
    }

    /**
     * Ceiling division: 0 bytes gives 0 chunks, 1 byte gives 1, and 1,048,577 bytes gives 2.
     */
    private static int calcFileChunks(long fileSize) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Math.toIntExact((fileSize + CHUNK_SIZE - 1) / CHUNK_SIZE);
        } else {
            return (int)((fileSize + CHUNK_SIZE - 1) / CHUNK_SIZE);
        }
    }

    /**
     * Each call posts to the main-thread handler, so the states reach the service connector in the
     * order they were posted: start, then transfer, then close.
     */
    private class ShareProgressIndicator {
        void start() {
            mHandler.post(()->{
                IServiceConnector serviceConnector = getPscSession().getServiceConnector();
                // notify the app that a share transfer is starting
                serviceConnector.setTransferType(TransferModel.TransferType.Share);
                serviceConnector.setTransferState(TransferModel.TransferState.Init);
            });
        }

        void transfer() {
            mHandler.post(()->{
                IServiceConnector serviceConnector = getPscSession().getServiceConnector();
                serviceConnector.setTransferState(TransferModel.TransferState.Transfer);
            });
        }

        void close() {
            Timber.d("close");
            mHandler.post(()->{
                IServiceConnector serviceConnector = getPscSession().getServiceConnector();
                // onComplete and onCancelled both post this call.
                serviceConnector.notifyTaskComplete();
            });
        }
    }
}
