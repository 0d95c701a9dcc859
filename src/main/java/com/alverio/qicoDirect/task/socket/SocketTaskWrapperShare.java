/*
 * Uploads a set of shared media records to a server over an encrypted socket connection, sending
 * each file in 1 MiB chunks through a staged pipeline. taskEntry builds the record table,
 * connects, checks local storage and then hands over to runTaskLoop, which sends the session start
 * messages and starts three background tasks on the shared executor. One task pages records into
 * mShareRecordQueue, one reads file bytes into pooled buffers on mEncodeQueue, and one encrypts
 * each chunk as a FutureTask queued in order on mEncoderQueue. The calling thread forwards records
 * to the reader, checks server space, sends each encrypted chunk and updates status and progress.
 * The end record and the Error, Interrupt and EndFlag tags carry shutdown through every stage.
 */
package com.alverio.qicoDirect.task.socket;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Pair;

import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.IServiceConnector;
import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.database.ShareRecord;
import com.alverio.qicoDirect.database.ShareStatus;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.socket.SocketJson;
import com.alverio.qicoDirect.socket.SocketKey;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.task.SourceInfo;
import com.alverio.qicoDirect.task.TransferModel;
import com.alverio.qicoDirect.utility.PreferenceUtility;
import com.alverio.qicoDirect.utility.StorageStatusUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;

import javax.inject.Inject;

import timber.log.Timber;

public class SocketTaskWrapperShare extends SocketTaskWrapper {

  /**
   * Number of share records read from the repository per page by the record-reading task.
   */
  private static final int SEGMENT_SIZE = 800;
  /**
   * Bytes per chunk and capacity of each pooled buffer, so a 2.5 MiB file becomes chunks of 1 MiB,
   * 1 MiB and 0.5 MiB.
   */
  private static final int CHUNK_SIZE = 1024 * 1024;

  @Inject
  MediaShareItemRepository mShareViewRepository;

  private final String mPhoneToken;

  /**
   * Bounded to 8, so the record reader blocks on put once the sending loop is 8 records behind.
   */
  private final LinkedBlockingQueue<ShareRecordInfo> mShareRecordQueue = new LinkedBlockingQueue<>(8);
  /**
   * Hand-off from the sending loop to the file-reading stage; the loop puts each record here only
   * after taking it, so reading follows the order of sending.
   */
  private final LinkedTransferQueue<ShareRecordInfo> mShareRecordEncodeQueue = new LinkedTransferQueue<>();
  /**
   * Raw, not yet encrypted blocks; the bound of 8 makes the reader wait when encryption falls
   * behind.
   */
  private final LinkedBlockingQueue<FileBlock<ShareRecordInfo>> mEncodeQueue = new LinkedBlockingQueue<>(8);
  /**
   * Encryption futures in submission order, so the sending loop gets chunks in file order even
   * though encryption runs concurrently.
   */
  private final LinkedBlockingQueue<FutureTask<FileBlock<ShareRecordInfo>>> mEncoderQueue = new LinkedBlockingQueue<>(8);
  /**
   * Eight reusable 1 MiB buffers; the reader takes one per chunk and the encrypt task returns it,
   * which caps raw chunks in flight at eight.
   */
  private final LinkedTransferQueue<ByteBuffer> mBufferPool = new LinkedTransferQueue<>();
  /**
   * Created in taskEntry and closed and nulled in its finally block; encrypt tasks allocate their
   * ciphers from it.
   */
  private ServerConnection mServerConnection;
  private final Handler mHandler;

  private final ShareProgressIndicator indicator = new ShareProgressIndicator();

  private long mTotalTransferred = 0;


  /**
   * Every method posts to mHandler, so the service connector is only called on the main-thread
   * handler and never from pipeline threads.
   */
  private class ShareProgressIndicator
  {
    /**
     * Marks the transfer as a Share in the Init state; called from initTask.
     */
    void start() {
      mHandler.post(() -> {
        final IServiceConnector serviceConnector = getPscSession().getServiceConnector();
        serviceConnector.setTransferType(TransferModel.TransferType.Share);
        serviceConnector.setTransferState(TransferModel.TransferState.Init);
      });
    }

    void transfer() {
      mHandler.post(() -> getPscSession().getServiceConnector()
        .setTransferState(TransferModel.TransferState.Transfer));
    }

    /**
     * Called from both onComplete and onCancelled, so the connector is told the task ended either
     * way.
     */
    void close() {
      Timber.d("close");
      mHandler.post(() -> getPscSession().getServiceConnector().notifyTaskComplete());
    }

    void setTotalBytes(long totalBytes) {
      mHandler.post(() -> getPscSession().getServiceConnector().setShareTotalBytes(totalBytes));
    }

    void setTransferredBytes(long transferredBytes) {
      mHandler.post(() -> getPscSession().getServiceConnector().setShareTransferredBytes(transferredBytes));
    }

  }


  /**
   * Injection must run before mShareViewRepository is used; the eight pool buffers, 8 MiB in
   * total, are allocated here once per task.
   */
  SocketTaskWrapperShare(IPscSession pscSession) {
    super(pscSession, ITaskWrapper.TaskId.Share, ITaskWrapper.TaskPriority.PriorityMedium);

    final PscApplication app = (PscApplication) pscSession.getApplication();
    app.getApplicationComponent().inject(this);

    mPhoneToken = pscSession.getHost().getPhoneToken();

    for(int i = 0; i < 8; ++i) {
      mBufferPool.add(ByteBuffer.wrap(new byte[CHUNK_SIZE]));
    }
    mHandler = pscSession.getMainThreadHandler();
  }

  /**
   * Tells the peer's storage monitor a transfer is starting, then moves the indicator to Init.
   */
  @Override
  public void initTask() {
    super.initTask();
    Timber.d("START_SHARE");
    getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStart();
    indicator.start();
  }

  /**
   * Same cleanup as onCancelled: release peer resources, stop the transfer and close the
   * indicator.
   */
  @Override
  public void onComplete() {
    super.onComplete();
    getPscSession().getPscPeer().getLeTaskStorageMonitor().sendClearUpResource();
    getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStop();
    indicator.close();
  }

  @Override
  public void onCancelled() {
    super.onCancelled();
    getPscSession().getPscPeer().getLeTaskStorageMonitor().sendClearUpResource();
    getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStop();
    indicator.close();
  }

  /**
   * Always returns null; outcomes reach the server as session events and the user through the
   * indicator. The order is build table, connect, init the share with the session tag, check
   * storage, run the loop.
   */
  @Override
  public Object taskEntry() throws InterruptedException, UnknownHostException {

    try {

      int recordCount = 0;
      try {
        // recordCount is the number of records to send; if building the table fails the task ends
        // before any connection is made.
        recordCount = mShareViewRepository.buildShareRecordTable();
      } catch (ExecutionException e) {
        Timber.d(e);
        return null;
      }

      final InetSocketAddress serverAddress = getServerAddress();
      final byte[] sharedSecret = SocketKey.getInstance().getSharedSecret();
      // The connection is keyed by the host's encrypt uuid and the shared secret held by
      // SocketKey.
      mServerConnection = new ServerConnection(serverAddress, getPscSession().getHost().getEncryptUuid(), sharedSecret);
      boolean connected = false;
      try {
        // Connect exceptions are only logged and treated the same as a false result.
        connected = mServerConnection.connect();
      } catch (IoTimeoutException | IOException e) {
        Timber.d(e);
      }
      if(!connected) {
        Timber.d("Unable to connect");
        return null;
      }

      final ServerConnection.Share share = mServerConnection.getShare();
      share.init(getSessionTag());

      // Local storage problems end the task before any file is sent: missing sdcard, storage or
      // database are reported as code 2, no capacity as code 1; any other status proceeds.
      switch(StorageStatusUtility.checkBackupCondition(getStorageStatus())) {
        case STATUS_BACKUP_NO_SDCARD:
        case STATUS_BACKUP_NO_STORAGE:
        case STATUS_BACKUP_NO_DATABASE:
          share.sendClientErrorReport(2);
          return null;
        case STATUS_BACKUP_NO_CAPACITY:
          share.sendClientErrorReport(1);
          return null;
      }

      final TaskResultCode resultCode = runTaskLoop(recordCount);
      switch(resultCode) {
        case Internal:
          break;
        case ServerFull:
          break;
        case Server:
          break;
        case Manual:
          break;
        case None:
          break;
      }

    } finally {
      // Runs on every exit, including the early returns above, so the connection is closed and the
      // repository's share record list cleared.
      if(mServerConnection != null) {
        mServerConnection.close();
        mServerConnection = null;
      }
      mShareViewRepository.clearShareRecordList();
    }
    return null;
  }


  /**
   * Returns None on success, otherwise the first non-None code from a server call or a stage; the
   * finally block cancels any stage still running.
   */
  private TaskResultCode runTaskLoop(int recordCount) throws InterruptedException {
    final Context context = getPscSession().getContext();

    TaskResultCode resultCode = TaskResultCode.None;
    Timber.d("total count, %s", recordCount);

    final ServerConnection.Share share = mServerConnection.getShare();

    enableInterrupt();

    // Each session message returns None on success; any other code ends the loop before any
    // background task is started.
    resultCode = share.sendSessionStart(recordCount);
    if(resultCode != TaskResultCode.None) {
      return resultCode;
    }

    resultCode = share.sendFileSessionEventBegin(recordCount);
    if(resultCode != TaskResultCode.None) {
      return resultCode ;
    }

    long totalBytes = 0;
    try {
      totalBytes = mShareViewRepository.readShareTotalBytes();
    } catch (ExecutionException e) {
      return TaskResultCode.Internal;
    }
    // Total bytes set once here; later progress is reported as bytes sent across all files.
    indicator.setTotalBytes(totalBytes);

    // recordCount is decremented later, so it is not effectively final and the lambda needs this
    // copy.
    final int finalRecordCount = recordCount;

    // Stage one: pages through records SEGMENT_SIZE at a time, e.g. 1700 records give reads at
    // offsets 0, 800 and 1600. Photo and Video URIs are built from the media id, Others from the
    // stored string; index counts records across all pages.
    final FutureTask<Object> futureShare = new FutureTask<>(() -> {
      try {
        for(int offset = 0, index = 0; offset < finalRecordCount; offset += SEGMENT_SIZE) {
          if(isInterruptFlag()) {
            break;
          }
          final Iterable<ShareRecord> segment = mShareViewRepository.readShareRecordList(offset, SEGMENT_SIZE);
          for(ShareRecord record : segment) {
            if (isInterruptFlag()) {
              break;
            }
            SourceInfo sourceInfo;
            Uri uri = Uri.EMPTY;
            switch(record.getSourceType()) {
              case Photo:
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, record.getMediaId());
                break;
              case Video:
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, record.getMediaId());
                break;
              case Others:
                uri = Uri.parse(record.getUriString());
                break;
            }

            // Records whose URI stays empty or whose source info cannot be loaded are still
            // queued, marked Error, with SourceInfo.EMPTY.
            ShareRecordInfo.SourceStatus sourceStatus = ShareRecordInfo.SourceStatus.Ready;
            if(Uri.EMPTY.equals(uri)) {
              sourceStatus = ShareRecordInfo.SourceStatus.Error;
              sourceInfo = SourceInfo.EMPTY;
            } else {
              sourceInfo = SourceInfo.loadSourceInfo(context, uri, getPscSession().getSharedExecutorService());
              if(SourceInfo.EMPTY.equals(sourceInfo)) {
                Timber.e("Missing file, %s", uri);
                sourceStatus = ShareRecordInfo.SourceStatus.Error;
              }
            }
            Timber.d("enqueue %s/%s, %s", index, finalRecordCount, sourceInfo.getId());
            mShareRecordQueue.put(new ShareRecordInfo(record, sourceInfo, sourceStatus, index));
            index += 1;
          }
        }
      } finally {
        // In finally so the end record is queued even after an interrupt or exception; the sending
        // loop waits for it on its interrupt path.
        mShareRecordQueue.put(ShareRecordInfo.END_SHARE_RECORD_INFO);
      }
      return null;
    });
    getPscSession().getSharedExecutorService().submit(futureShare);


    // Stage two: takes each record forwarded by the sending loop, opens its stream and splits it
    // into chunk blocks. It ends with EndFlag at the end record, Interrupt on interruption, and an
    // Error block on the end record after an I/O or runtime failure.
    final FutureTask<Object> futureFileProcessing = new FutureTask<>(() -> {

      final ContentResolver cr = context.getContentResolver();

      do {
        try {
          ShareRecordInfo recordInfo;
          try {
            // An interrupted take, as from cancel(true), still emits an Interrupt block so stage
            // three can end too.
            recordInfo = mShareRecordEncodeQueue.take();
          } catch (InterruptedException ex) {
            Timber.d(ex);
            mEncodeQueue.put(new FileBlock<>(ShareRecordInfo.END_SHARE_RECORD_INFO, FileBlock.BlockTag.Interrupt));
            return null;
          }

          if(isInterruptFlag()) {
            mEncodeQueue.put(new FileBlock<>(ShareRecordInfo.END_SHARE_RECORD_INFO, FileBlock.BlockTag.Interrupt));
            return null;
          }

          if(ShareRecordInfo.END_SHARE_RECORD_INFO.equals(recordInfo)) {
            mEncodeQueue.put(new FileBlock<>(recordInfo, FileBlock.BlockTag.EndFlag));
            return null;
          } else {
            final SourceInfo sourceInfo = recordInfo.getSourceInfo();
            try (InputStream inputStream = openSourceStream(sourceInfo, cr)) {
              // A null stream yields an Error block for this record.
              if(inputStream != null) {
                //TODO find a way to determine if the chunk sizes reached u32.max
                final int numberOfChunks = calcFileChunks(sourceInfo.getSize(), sourceInfo, context);

                long numberOfUnreadBytes = sourceInfo.getSize();
                Timber.d("file, %s, chunks, %s", recordInfo.getSourceIndex(), numberOfChunks);
                int chunkIndex = 0;
                long firstByteOffset = 0;
                // The chunkIndex == 0 test makes an empty file still send one block:
                // getChunkSize(0) is 0, unread bytes stay 0 and the tag is LastBlock.
                while(numberOfUnreadBytes > 0 || chunkIndex == 0) {
                  if(isInterruptFlag()) {
                    mEncodeQueue.put(new FileBlock<>(recordInfo, FileBlock.BlockTag.Interrupt));
                    return null;
                  }

                  // For 2,621,440 bytes: read 1,048,576 leaving 1,572,864 (Normal), read 1,048,576
                  // leaving 524,288 (Normal), read 524,288 leaving 0 (LastBlock).
                  final int numberOfBytesToRead = getChunkSize(numberOfUnreadBytes);
                  numberOfUnreadBytes -= numberOfBytesToRead;
                  final FileBlock.BlockTag tag = numberOfUnreadBytes <= 0 ? FileBlock.BlockTag.LastBlock : FileBlock.BlockTag.Normal;

                  ByteBuffer byteBuffer = null;
                  try {
                    // Blocks while all eight buffers are in use, which paces reading to the speed
                    // of encryption.
                    byteBuffer = mBufferPool.take();
                  } catch (InterruptedException ex) {
                    mEncodeQueue.put(new FileBlock<>(recordInfo, FileBlock.BlockTag.Interrupt));
                    return null;
                  }

                  try {
                    byteBuffer.clear();
                    byteBuffer.limit(Math.min(byteBuffer.capacity(), numberOfBytesToRead)); // make sure reading data into prepared array is not going over limit
                    final int numReadBytes = SocketTaskWrapperBackup.readFully(inputStream, byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining());
                    // The limit becomes the count readFully returned, which can be less than
                    // requested if the stream ends early; the block still records the requested
                    // size.
                    byteBuffer.limit(numReadBytes);
                    byteBuffer.rewind();

                    // Offsets advance by the requested size: 0, 1,048,576 and 2,097,152 in the
                    // example above.
                    final FileBlock block = new FileBlock<>(recordInfo, tag, byteBuffer, numberOfChunks, chunkIndex, numberOfBytesToRead, firstByteOffset);
                    firstByteOffset += numberOfBytesToRead;
                    ++chunkIndex;
                    mEncodeQueue.put(block);
                  } catch (Exception ex) {
                    Timber.d(ex);
                    mBufferPool.put(byteBuffer);
                    throw ex;
                  }
                }

              } else {
                mEncodeQueue.put(new FileBlock<>(recordInfo, FileBlock.BlockTag.Error));
              }
            }
          }
        } catch (IOException | RuntimeException ex) {
          Timber.d(ex);
          // Any I/O or runtime failure ends this stage with an Error block on the end record.
          mEncodeQueue.put(new FileBlock<>(ShareRecordInfo.END_SHARE_RECORD_INFO, FileBlock.BlockTag.Error));
          return null;
        }
      } while(true);
    });
    getPscSession().getSharedExecutorService().submit(futureFileProcessing);

    // Stage three: for each raw block submits a FutureTask to the shared executor and queues the
    // future in the same order. Normal and LastBlock chunks are encrypted; Error and Interrupt
    // become a block on the end record with the same tag and end this stage.
    final FutureTask<Object> futureChunkProcessing = new FutureTask<>(() -> {
      do {

        final FileBlock<ShareRecordInfo> fileBlock = mEncodeQueue.take();
        final ShareRecordInfo recordInfo = fileBlock.getRecordInfo();
        if(fileBlock.getChunkIndex() == 0 || fileBlock.getBlockTag() == FileBlock.BlockTag.LastBlock) {
          Timber.d("file %s, encode block, tag, %s", recordInfo.getSourceIndex(), recordInfo.getSourceStatus());
        }
        // A block whose record has EndTag status is forwarded unchanged, whatever its tag, and
        // ends this stage.
        if(recordInfo.getSourceStatus() == ShareRecordInfo.SourceStatus.EndTag) {
          final FutureTask<FileBlock<ShareRecordInfo>> futureBlock = new FutureTask<>(() -> fileBlock);
          getPscSession().getSharedExecutorService().submit(futureBlock);
          mEncoderQueue.put(futureBlock);
          return null;
        }

        switch (fileBlock.getBlockTag()) {
          case Normal:
          case LastBlock:
            final FutureTask<FileBlock<ShareRecordInfo>> futureBlock = new FutureTask<>(() -> {

              final ByteBuffer inputBuffer = fileBlock.getByteBuffer();
              IEncryptCipher cipher = null;
              try {
                cipher = mServerConnection.allocEncryptCipher();
                // Each chunk is encrypted on its own with a fresh cipher, giving one complete
                // ciphertext per chunk.
                final byte[] encrypted = cipher.encodeFinal(inputBuffer);
                final ByteBuffer encryptedBuffer = ByteBuffer.wrap(encrypted);
                fileBlock.setEncodedPayload(encryptedBuffer);
              } finally {
                if(cipher != null) {
                  cipher.release();
                }
                mBufferPool.put(inputBuffer);
              }
              return fileBlock;
            });
            getPscSession().getSharedExecutorService().submit(futureBlock);
            mEncoderQueue.put(futureBlock);
            break;
          case Error:
          case Interrupt:
            Timber.e("tag, %s", fileBlock.getBlockTag());
            FutureTask<FileBlock<ShareRecordInfo>> futureErrorInterruptBlock = new FutureTask<>(() -> new FileBlock<>(ShareRecordInfo.END_SHARE_RECORD_INFO, fileBlock.getBlockTag()));
            getPscSession().getSharedExecutorService().submit(futureErrorInterruptBlock);
            mEncoderQueue.put(futureErrorInterruptBlock);
            return null;
        }

      } while(true);
    });
    getPscSession().getSharedExecutorService().submit(futureChunkProcessing);


    indicator.transfer();
    // Runs once; each break leaves it for the return after the finally block has cancelled the
    // stages.
    do {
      try {
        do {
          // Takes the next record from stage one; each record is one file to send.
          ShareRecordInfo recordInfo = mShareRecordQueue.take();
          // On interruption: drain records up to the end record, forward it so stage two ends,
          // then drain futures until a failed future or a tag other than Normal or LastBlock; the
          // result is then Manual.
          if(isInterruptFlag()) {
            // Wait for end tag
            while(!ShareRecordInfo.END_SHARE_RECORD_INFO.equals(recordInfo)) {
              recordInfo = mShareRecordQueue.take();
            }
            // Forward end tag
            mShareRecordEncodeQueue.put(recordInfo);
            // wait for either end tag or chunk status != normal
            do {
              final FutureTask<FileBlock<ShareRecordInfo>> futureBlock = mEncoderQueue.take();
              final FileBlock<ShareRecordInfo> fileBlock;
              try {
                fileBlock = futureBlock.get();
              } catch (ExecutionException e) {
                Timber.d(e);
                resultCode = TaskResultCode.Internal;
                break;
              }
              if(fileBlock.getBlockTag() != FileBlock.BlockTag.Normal && fileBlock.getBlockTag() != FileBlock.BlockTag.LastBlock) {
                break;
              }
            } while(true);

            resultCode = TaskResultCode.Manual;
            break;
          }
          // Forwarded before the space check so stage two can start reading while the server is
          // asked.
          mShareRecordEncodeQueue.put(recordInfo);
          // At the end record all three stages must finish; a failure in any of them makes the
          // result Internal.
          if(ShareRecordInfo.END_SHARE_RECORD_INFO.equals(recordInfo)) {
            try {
              futureShare.get();
              futureFileProcessing.get();
              futureChunkProcessing.get();
              resultCode = TaskResultCode.None;
            } catch (ExecutionException e) {
              Timber.d(e);
              return TaskResultCode.Internal;
            }
            break;
          }


          // check available space
          boolean isMac = PreferenceUtility.checkModelMacFlag(context);
          Timber.d("isMac, %s", isMac);
          if (!isMac) {
            final Pair<TaskResultCode, SocketJson.GetServerInfo.ResponseHeader>
                pair = share.checkAvailableSpace();

            resultCode = pair.first;
            if (resultCode != TaskResultCode.None) {
              break;
            }

            final SocketJson.GetServerInfo.ResponseHeader header = pair.second;
            final SourceInfo sourceInfo = recordInfo.getSourceInfo();
            Timber
                .d("Available space: %d, required space : %d", header.getAvailableFreeSpace(),
                    sourceInfo.getSize());
            if (!(sourceInfo.getSize() < header.getAvailableFreeSpace())) {
              resultCode = TaskResultCode.ServerFull;
              break;
            }
          }
          // Sends the current file's chunks until its LastBlock or a terminal tag.
          do {
            if(isInterruptFlag()) {
              break;
            }
            final FutureTask<FileBlock<ShareRecordInfo>> futureBlock = mEncoderQueue.take();

            FileBlock<ShareRecordInfo> blockInfo = null;
            try {
              blockInfo = futureBlock.get();
            } catch (ExecutionException e) {
              Timber.d(e);
              resultCode = TaskResultCode.Internal;
              break;
            }

            // Interrupted mid-file: remaining chunks are consumed without sending up to LastBlock
            // or a terminal tag; continue then re-enters the loop, whose interrupt check ends it.
            if(isInterruptFlag() && (blockInfo.getBlockTag() == FileBlock.BlockTag.Normal || blockInfo.getBlockTag() == FileBlock.BlockTag.LastBlock)) {
              // Wait for either end tag or chunk status != normal
              do {

                if(blockInfo.getBlockTag() == FileBlock.BlockTag.LastBlock) {
                  break;
                }

                final FutureTask<FileBlock<ShareRecordInfo>> futureBlock2 = mEncoderQueue.take();

                try {
                  blockInfo = futureBlock2.get();
                } catch (ExecutionException e) {
                  Timber.d(e);
                  resultCode = TaskResultCode.Internal;
                  break;
                }

                if(blockInfo.getBlockTag() == FileBlock.BlockTag.Interrupt) {
                  Timber.d("file, %s, tag, Interrupt", blockInfo.getRecordInfo().getSourceIndex());
                  resultCode = TaskResultCode.Manual;
                  break;
                } else if(blockInfo.getBlockTag() == FileBlock.BlockTag.Error) {
                  Timber.d("file, %s, tag, Error",blockInfo.getRecordInfo().getSourceIndex() );
                  resultCode = TaskResultCode.Internal;
                  break;
                } else if(blockInfo.getBlockTag() == FileBlock.BlockTag.EndFlag) {
                  Timber.d("file, %s, tag, EndFlag", blockInfo.getRecordInfo().getSourceIndex());
                  resultCode = TaskResultCode.None;
                  break;
                }
              } while(true);
              continue;
            }

            // Terminal tags map to results: Interrupt to Manual, Error to Internal, EndFlag to
            // None.
            if(blockInfo.getBlockTag() == FileBlock.BlockTag.Interrupt) {
              Timber.d("file, %s, tag, Interrupt", blockInfo.getRecordInfo().getSourceIndex());
              resultCode = TaskResultCode.Manual;
              break;
            } else if(blockInfo.getBlockTag() == FileBlock.BlockTag.Error) {
              Timber.d("file, %s, tag, Error",blockInfo.getRecordInfo().getSourceIndex() );
              resultCode = TaskResultCode.Internal;
              break;
            } else if(blockInfo.getBlockTag() == FileBlock.BlockTag.EndFlag) {
              Timber.d("file, %s, tag, EndFlag", blockInfo.getRecordInfo().getSourceIndex());
              resultCode = TaskResultCode.None;
              break;
            }
            final SourceInfo sourceInfo = blockInfo.getRecordInfo().getSourceInfo();
            final ByteBuffer encodedPayload = blockInfo.getEncodedPayload();
            if(encodedPayload == null) {
              resultCode = TaskResultCode.Internal;
              break;
            }
            Timber.d("send file, %s, chunk %s/%s, offset, %s, chunk size, %s",
                blockInfo.getRecordInfo().getSourceIndex(),
                blockInfo.getChunkIndex(),
                blockInfo.getTotalChunkCount(),
                blockInfo.getFirstByteOffset(),
                blockInfo.getChunkSize());
            
            final String fileUuid = sourceInfo.getSourceMediaUuid(mPhoneToken);
            String fileName = sourceInfo.getFileName();

            Timber.d("[Robin] date = %s", sourceInfo.getDate());
            // Dates with more than 13 digits are divided by 1000, e.g. 1234567890123456 becomes
            // 1234567890123.
            long date = Long.toString(sourceInfo.getDate()).length() > 13 ? sourceInfo.getDate() / 1000 : sourceInfo.getDate();

            // Each chunk carries the file's identity, size, date and chunk count with its own byte
            // range.
            resultCode = share.sendFile(
                fileUuid,
                fileName,
                sourceInfo.getSize(),
                date,
                blockInfo.getTotalChunkCount(),
                blockInfo.getFirstByteOffset(),
                blockInfo.getLastByteOffset(),
                encodedPayload);
            if(resultCode != TaskResultCode.None) {
              break;
            }

            final ShareRecord shareRecord = blockInfo.getRecordInfo().getShareRecord();
            // Inclusive last offset plus one is the bytes sent so far, e.g. 2,097,152 after the
            // second full chunk.
            final long lastByteOffset = blockInfo.getLastByteOffset() + 1; // + 1 since zero offset
            mShareViewRepository.updateShareRecordSize(shareRecord, lastByteOffset);

            indicator.setTransferredBytes(mTotalTransferred + lastByteOffset);

            // On the last chunk the record is marked Complete, the remaining count drops by one
            // and the file size joins mTotalTransferred.
            if(blockInfo.getBlockTag() == FileBlock.BlockTag.LastBlock) {
              mShareViewRepository.updateShareRecordStatus(shareRecord, ShareStatus.Complete);
              --recordCount;
              mTotalTransferred += shareRecord.getSize();
              break;
            }
          } while(true);
          // Stop processing files if an error occurred
          if(resultCode != TaskResultCode.None) {
            break;
          }
        } while(true);

        // Ends the session with the remaining record count and a status: 0 for None (after a 1.5 s
        // pause) and Internal, 1 for ServerFull, 2 for Server, 6 for Manual unless force stopped.
        switch(resultCode) {
          case None:
            try {
              Thread.sleep(1500);
            } catch (InterruptedException e) {
              Timber.d(e);
            }
            share.sendFileSessionEventEnd(recordCount, 0);
            break;
          case Internal:
            share.sendFileSessionEventEnd(recordCount, 0);
            break;
          case ServerFull:
            share.sendFileSessionEventEnd(recordCount, 0x01);
            break;
          case Server:
            share.sendFileSessionEventEnd(recordCount, 0x02);
            break;
          case Manual:
            if(!isForceStop()) {
              share.sendFileSessionEventEnd(recordCount, 0x06);
            }
            break;
        }
        break;
      } finally {
        // Cancels each unfinished stage with interruption so its blocked take or put returns.
        if(!futureShare.isDone() && !futureShare.isCancelled()) {
          futureShare.cancel(true);
        }
        if(!futureFileProcessing.isDone() && !futureFileProcessing.isCancelled()) {
          futureFileProcessing.cancel(true);
        }
        if(!futureChunkProcessing.isDone() && !futureChunkProcessing.isCancelled()) {
          futureChunkProcessing.cancel(true);
        }
      }
    } while(false);

    return resultCode;
  }

  /**
   * Returns a full chunk or the remainder; on API 24+ toIntExact throws instead of truncating.
   */
  private static int getChunkSize(long numberOfBytesUnread) {
    if(numberOfBytesUnread >= CHUNK_SIZE) {
      return CHUNK_SIZE;
    }
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Math.toIntExact(numberOfBytesUnread) : (int) numberOfBytesUnread;
  }

  /**
   * Ceiling division of size by CHUNK_SIZE; a zero size is replaced by the provider's SIZE column
   * when present, and stays 0 chunks otherwise.
   */
  private static int calcFileChunks(long size, SourceInfo sourceInfo, Context context) {
    Timber.d("[Robin] size = %s", size);
    if (size == 0) {
      final String providerSize = getSize(context, sourceInfo.getUri());
      if (providerSize != null) {
        size = Long.parseLong(providerSize);
      }
      Timber.d("[Robin] new Size = %s", size);
    }
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Math.toIntExact((size + CHUNK_SIZE - 1) / CHUNK_SIZE) : (int) ((size + CHUNK_SIZE - 1) / CHUNK_SIZE);
  }

  /**
   * Returns the SIZE column of the first row as a string, or null when there is no cursor, no row
   * or a null value.
   */
  public static String getSize(Context context, Uri uri) {
    try (Cursor cursor = context.getContentResolver()
        .query(uri, null, null, null, null, null)) {
      String data = null;
      if (cursor != null && cursor.moveToFirst()) {
        int index = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (!cursor.isNull(index)) {
          data = cursor.getString(index);
        }
      }
      return data;
    }
  }

  /**
   * Prefers the checked URI when it is not empty, otherwise the plain URI; a null stream is
   * reported by stage two as Error.
   */
  private InputStream openSourceStream(SourceInfo sourceInfo, ContentResolver cr) throws IOException {

    if(!Uri.EMPTY.equals(sourceInfo.getCheckedUri())) {
      return cr.openInputStream(sourceInfo.getCheckedUri());
    }

    return cr.openInputStream(sourceInfo.getUri());
  }
}
