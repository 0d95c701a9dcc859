/*
 * Runs one backup session to a server over an encrypted socket: it connects, checks local storage
 * conditions, builds and sends a scan header, then uploads each pending photo, video and, when
 * needed, the contact file. The upload is a pipeline of four threads joined by queues. A loader
 * pages records out of the repository into mBackupRecordQueue. The task thread forwards each
 * record to mBackupRecordEncodeQueue. A converter reads each file into pooled 1 MiB buffers and
 * emits FileBlocks. An encrypt monitor queues one encryption FutureTask per block, and the task
 * thread takes those futures in order and sends them. END_BACKUP_RECORD_INFO marks the end of
 * every stage, and the interrupt flag makes each stage drain up to that marker before stopping.
 * Progress and state are posted to the main thread through BackupProgressIndicator.
 */
package com.alverio.qicoDirect.task.socket;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Pair;

import com.alverio.qicoDirect.IHost;
import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.IServiceConnector;
import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.database.BackupInfo;
import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.database.BackupStatus;
import com.alverio.qicoDirect.database.SourceType;
import com.alverio.qicoDirect.database.UuidEntity;
import com.alverio.qicoDirect.socket.SocketJson;
import com.alverio.qicoDirect.socket.SocketKey;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.task.MediaItemInfo;
import com.alverio.qicoDirect.task.TransferModel;
import com.alverio.qicoDirect.utility.BatteryUtility;
import com.alverio.qicoDirect.utility.ContactInfo;
import com.alverio.qicoDirect.utility.ContactUtility;
import com.alverio.qicoDirect.utility.PreferenceUtility;
import com.alverio.qicoDirect.utility.StorageStatusUtility;
import com.alverio.qicoDirect.utility.TaskUtility;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * The fields here are shared between the task thread and three worker FutureTasks that run on the
 * session's shared executor. The queues and the buffer pool are the only hand-off points between
 * those threads, and the progress totals are touched only by the task thread.
 */
public class SocketTaskWrapperBackup extends SocketTaskWrapper{


    /**
     * The name of the scan header file, passed to CompareRecord when the scan header is generated.
     */
    private static final String FILE_JSON_HEADER = "scan_media.json";

    /**
     * The number of UUID rows the loader reads from the repository per page. For example, 1,700
     * pending photos are read as pages of 800, 800 and 100.
     */
    private static final int SEGMENT_SIZE = 800;
    /**
     * 1,048,576 bytes. This is the capacity of every pooled buffer and the largest plaintext size
     * of one FileBlock.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;

    /**
     * Bounded to 8, so the loader blocks on put once eight records are waiting and never runs more
     * than eight records ahead of the task thread.
     */
    private final LinkedBlockingQueue<BackupRecordInfo> mBackupRecordQueue = new LinkedBlockingQueue<>(8);
    /**
     * Unbounded. The task thread puts every record it takes here, including the end marker, so the
     * converter sees the same sequence in the same order.
     */
    private final LinkedTransferQueue<BackupRecordInfo> mBackupRecordEncodeQueue = new LinkedTransferQueue<>();
    /**
     * Raw, unencrypted blocks from the converter. The bound of 8 together with the eight pooled
     * buffers caps plaintext memory at about 8 MiB.
     */
    private final LinkedBlockingQueue<FileBlock<BackupRecordInfo>> mEncodeQueue = new LinkedBlockingQueue<>(8);
    /**
     * Encryption futures held in submission order. Blocks may finish encrypting in any order on
     * the executor, but the task thread calls get() in this order, so chunks go out in file order.
     */
    private final LinkedBlockingQueue<FutureTask<FileBlock<BackupRecordInfo>>> mEncoderQueue = new LinkedBlockingQueue<>(8);
    /**
     * Filled with eight buffers in the constructor. The converter polls a buffer for each chunk,
     * and the encryption step or an error path puts it back, so the same buffers cycle through the
     * pipeline.
     */
    private final LinkedTransferQueue<ByteBuffer> mBufferPool = new LinkedTransferQueue<>();
    /**
     * The phone token read from the host when the task is built and passed to CompareRecord.
     */
    private final String mPhoneToken;

    /**
     * Built in the constructor, submitted in taskEntry so contacts are gathered while the
     * connection and scan run, and cancelled in taskEntry's finally block.
     */
    private final FutureTask<ContactInfo> mContactInfoTask;

    /**
     * Cache for getContactInfo. It stays null until the first call, then holds the task result or
     * ContactInfo.EMPTY.
     */
    private ContactInfo mContactInfo;

    /**
     * Running byte totals of photos and videos fully sent by this task. The offset of the current
     * file is added to these totals for progress reporting.
     */
    private long mTotalTransferredPhoto = 0;
    private long mTotalTransferredVideo = 0;

    /**
     * Filled by the inject call in the constructor; nothing in this class reads it before that
     * call.
     */
    @Inject BackupRepository mBackupRepository;

    /**
     * Every state and progress update goes through this object, which posts the update to
     * mHandler.
     */
    private final BackupProgressIndicator indicator = new BackupProgressIndicator();
    private final Handler mHandler;

    /**
     * Builds the contact future but does not start it, injects the repository, reads the phone
     * token and preallocates the buffer pool.
     */
    SocketTaskWrapperBackup(IPscSession pscSession, ITaskWrapper.TaskId taskId, ITaskWrapper.TaskPriority taskPriority) {
        super(pscSession, taskId, taskPriority);
        mContactInfoTask = new FutureTask<>(this::buildContactInfo);
        ((PscApplication) pscSession.getApplication()).getApplicationComponent().inject(this);
        mPhoneToken = pscSession.getHost().getPhoneToken();

        // Eight buffers match the capacity of the bounded queues, so a full mEncodeQueue can hold
        // every buffer at once.
        for (int i = 0; i < 8; i++) {
            mBufferPool.add(ByteBuffer.wrap(new byte[CHUNK_SIZE]));
        }
        mHandler = pscSession.getMainThreadHandler();
    }

    /**
     * Tells the peer's storage monitor that a file transfer is starting, then posts the Init state
     * with the current storage status.
     */
    @Override
    public void initTask() {
        super.initTask();
        Timber.d("START_BACKUP");
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStart();
        indicator.start();
    }

    /**
     * On both completion and cancellation, the storage monitor is told to clear resources and stop
     * the transfer, and the indicator posts notifyTaskComplete.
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
     * Set in taskEntry and cleared in its finally block. The worker lambdas call
     * allocEncryptCipher on it, so it must stay set while the pipeline runs. That holds because
     * runTaskLoop returns, and cancels the unfinished workers, before the finally block runs.
     */
    private ServerConnection mServerConnection;
    @Override
    public Object taskEntry() throws InterruptedException , UnknownHostException {
        IHost pscHost = getPscSession().getHost();
        // Contact gathering starts before the connect, so it overlaps the network work.
        // getContactInfo blocks on this future later.
        getPscSession().getSharedExecutorService().submit(mContactInfoTask);

        try {
            boolean connected = false;
            InetSocketAddress socketAddress = getServerAddress();
            byte[] encryptSecret = SocketKey.getInstance().getSharedSecret();
            mServerConnection = new ServerConnection(socketAddress, pscHost.getEncryptUuid(), encryptSecret);

            try {
                // A timeout or an I/O error during connect is logged and handled the same way as
                // connect returning false.
                connected = mServerConnection.connect();
            } catch (IoTimeoutException | IOException e) {
                Timber.d(e);
            }

            if (!connected) {
                Timber.d("Unable to connect");
                return null;
            }

            ServerConnection.Backup backup = mServerConnection.getBackup();
            // The backup channel is initialised with the session tag before any storage check or
            // report is sent on it.
            backup.init(getSessionTag());

            // No SD card, no storage or no database is reported as error 2, and no capacity as
            // error 1. In those cases the upload loop is skipped and the result of the report is
            // dropped.
            switch (StorageStatusUtility.checkBackupCondition(getStorageStatus())) {
                case STATUS_BACKUP_NO_SDCARD:
                case STATUS_BACKUP_NO_STORAGE:
                case STATUS_BACKUP_NO_DATABASE:
                    backup.sendClientErrorReport(2);
                    break;
                case STATUS_BACKUP_NO_CAPACITY:
                    backup.sendClientErrorReport(1);
                    break;
                default:
                    // Of the loop's result codes, only phoneBatteryTooHot triggers a session call.
                    // Every other code, including Complete and Internal, is dropped here.
                    TaskResultCode resultCode = runTaskLoop();
                    switch (resultCode) {
                        case phoneBatteryTooHot:
                            getPscSession().phoneBatteryTooHot();
                            break;
                    }
                    break;
            }
        }finally {
            // Runs on normal return, on an early return and on any exception, so the socket is
            // always closed and the contact future is always cancelled.
            if (mServerConnection != null) {
                mServerConnection.close();
                mServerConnection = null;
            }

            TaskUtility.cancelTask(mContactInfoTask);
        }
        return null;
    }

    /**
     * Static, so the value is shared by every instance. It is set true only when a finished file
     * leaves the battery above 44 with a level below 80. It is set false when the temperature is
     * 44 or lower, and is left unchanged when the battery is hot but the level is at least 80.
     */
    public static boolean isBatteryTooHot = false;

    /**
     * Runs the session protocol in a fixed order: session start (non-Mac), settings check,
     * compare-record init, scan header, scan request, backup info, contact decision, session start
     * (Mac), event begin, upload, event end. Each step returns its code at once if it is not None.
     * A run with nothing to send returns Complete. A run that sends data returns the result of the
     * event-end message.
     */
    private TaskResultCode runTaskLoop() throws InterruptedException {
        final Context context = getPscSession().getContext();
        final ServerConnection.Backup backup = mServerConnection.getBackup();
        final ScanHeaderFileBuilder scanHeaderFileBuilder;
        final ScanResponseCallback scanResponseCallback;
        final CompareRecord compareRecord;
        final Pair<TaskResultCode, Integer> buildScanHeaderResult;
        final TaskResultCode sendScanRequestResult;
        final boolean needSendContact;
        final BackupInfo backupInfo;

        // The Mac flag only moves the session start. Without it, the start is sent now with zero
        // counts and its failure aborts the run. With it, the start is sent after the scan with
        // the pending counts, and that result is not checked.
        boolean isMac = PreferenceUtility.checkModelMacFlag(context);
        Timber.d("isMac, %s", isMac);

        if(!isMac) {

            TaskResultCode sessionStartResult = backup.sendSessionStart(false, 0, 0);

            if (sessionStartResult != TaskResultCode.None) {
                return sessionStartResult;
            }
        }

        // When photo, video and contact options are all off, error report 5 is sent. A successful
        // report returns None, which taskEntry treats like any other finished run.
        if (!checkBackupSettings(getStorageStatus())) {
            final TaskResultCode errorReportResult = backup.sendClientErrorReport(5);
            if (errorReportResult != TaskResultCode.None) {

            }
            return errorReportResult;
        }

        /*
         * build server scan header
         */
        String servername = getPscSession().getHost().getEncryptUuid();
        // The builder, callback and CompareRecord share one repository, so the scan result lands
        // in the same store that readBackupInfo reads below.
        scanHeaderFileBuilder = new ScanHeaderFileBuilder(mBackupRepository);

        scanResponseCallback = new ScanResponseCallback(mBackupRepository, indicator);
        // CompareRecord is always given ContactInfo.EMPTY. Whether contacts are sent is decided
        // later from the server's MD5 answer, not from the scan.
        compareRecord = new CompareRecord(getPscSession().getContext(),
                mPhoneToken, servername, ContactInfo.EMPTY, mBackupRepository,
                FILE_JSON_HEADER, scanHeaderFileBuilder, getStorageStatus(), scanResponseCallback);

        TaskResultCode compareRecordResult = compareRecord.init(getPscSession().getContext());
        if (compareRecordResult != TaskResultCode.None) {
            return compareRecordResult;
        }

        // Returns a result code and the session total. A fresh encrypt cipher is taken from the
        // connection to write the header.
        buildScanHeaderResult = compareRecord.generateScanHeader(mServerConnection.allocEncryptCipher(), indicator);

        if (buildScanHeaderResult.first != TaskResultCode.None) {
            return buildScanHeaderResult.first;
        }

        // A None code paired with a null total is treated as an internal failure, so sessionTotal
        // is never unboxed from null.
        if (buildScanHeaderResult.second == null) {
            return TaskResultCode.Internal;
        }

        final int sessionTotal = buildScanHeaderResult.second;


        /*
         * Send Scan Request
         */
        indicator.sendScanRequest();
        // Sends the scan request with the total counted while building the header.
        sendScanRequestResult = compareRecord.sendScanRequest(backup, sessionTotal);
        if (sendScanRequestResult != TaskResultCode.None) {
            return sendScanRequestResult;
        }

        Timber.d("Result total, %s", compareRecord);
        try {
            // Read after the scan request. Its pending counts and byte totals drive the no-change
            // check, the progress totals and the loader.
            backupInfo = mBackupRepository.readBackupInfo();
        } catch (ExecutionException e){
            Timber.d(e);
            return TaskResultCode.Internal;
        }

        // Logs the pending counts from the snapshot next to fresh repository reads, so a mismatch
        // between them shows up in the log.
        Timber.d("backup pending photo: %d,%d, pending video: %d,%d"
                , backupInfo.getPhotoPending(), mBackupRepository.readPhotoPending()
                , backupInfo.getVideoPending(), mBackupRepository.readVideoPending());

        // Progress restarts at zero for this session. The totals are the byte sizes reported in
        // the backup info.
        indicator.setTransferredBytesPhoto(0);
        indicator.setTransferredBytesVideo(0);
        indicator.setTotalBytesPhoto(backupInfo.getPhotoTotalBytes());
        indicator.setTotalBytesVideo(backupInfo.getVideoTotalBytes());

        // Blocks until the contact future finishes. A failed future yields ContactInfo.EMPTY.
        final ContactInfo taskContactInfo = getContactInfo();

        // With a valid contact MD5, the server decides whether contacts must be sent. When
        // contacts are not needed and pending is 0, error report 4 is sent and the run ends as
        // Complete without uploading. For example, 0 pending with needSendContact true still goes
        // on to upload only the contact file.
        if (taskContactInfo.isValidMd5()) {
            Pair<TaskResultCode, Boolean> checkResult = checkNeedSendContacts(backup, taskContactInfo);
            if (checkResult.first != TaskResultCode.None) {
                return checkResult.first;
            }
            // A None code without a boolean is treated as an internal failure rather than as "no
            // contacts".
            if (checkResult.second == null) {
                return TaskResultCode.Internal;
            }

            needSendContact = checkResult.second;
            //Check any change
            if ((!needSendContact) && (backupInfo.getPending() == 0)) {
                final TaskResultCode errorStatus = backup.sendClientErrorReport(4);
                if (errorStatus != TaskResultCode.None){
                    return errorStatus;
                }
                indicator.noFileTransferNeeded();
                return TaskResultCode.Complete;
            }
        }
        else {
            //Check any change
            if (backupInfo.getPending() == 0) {
                final TaskResultCode errorStatus = backup.sendClientErrorReport(4);
                if (errorStatus != TaskResultCode.None){
                    return errorStatus;
                }
                indicator.noFileTransferNeeded();
                return TaskResultCode.Complete;
            }
            needSendContact = false;
        }

        Timber.d("-- Set backup contacts flag.");
        // The loader skips the contact record when it receives ContactInfo.EMPTY, so this choice
        // alone decides whether a contact file is queued.
        final ContactInfo contactInfo = needSendContact ? taskContactInfo : ContactInfo.EMPTY;

        /*
         * Scan complete
         * Sending session event begin
         */
        enableInterrupt();

        // This is the deferred session start for Mac hosts, now carrying the real pending photo
        // and video counts.
        if(isMac) {
            backup.sendSessionStart(true, backupInfo.getPhotoPending(), backupInfo.getVideoPending());
        }

        // The backup info is re-read inside sendSessionEventBegin, so the totals sent come from
        // the repository at this moment.
        final TaskResultCode sendSessionEventBeginResult = sendSessionEventBegin(backup, needSendContact);
        if (sendSessionEventBeginResult != TaskResultCode.None) {
            return sendSessionEventBeginResult;
        }


        // Any non-None code from the upload, such as Manual, ServerFull or Internal, skips the
        // event-end message.
        TaskResultCode taskResultCode = runTaskLoop(backupInfo, contactInfo);
        if (taskResultCode != TaskResultCode.None) {
            return taskResultCode;
        }

        // The event end is sent with error report 0 and the completed counts read after the
        // upload.
        final TaskResultCode sendSessionEventEndResult = sendSessionEventEnd(backup, 0, needSendContact);
        if (sendSessionEventEndResult != TaskResultCode.None) {

        }
        return sendSessionEventEndResult;
    }

    /**
     * Starts the loader, converter and encrypt monitor on the shared executor, then acts as the
     * sender. It returns None only when every record has been handled and all three workers have
     * finished. Interrupts return Manual, and pipeline failures return Internal. A failed
     * free-space check returns ServerFull, and a hot battery returns phoneBatteryTooHot. The
     * finally block cancels any worker still running. The parameter named mContactInfo shadows the
     * field of the same name.
     */
    private TaskResultCode runTaskLoop(BackupInfo backupInfo, ContactInfo mContactInfo) throws InterruptedException {

        final Context context = getPscSession().getContext();
        final ServerConnection.Backup backup = mServerConnection.getBackup();
/*
 * Scan result
 */
        Timber.d("total count, %s", backupInfo.getPending());

        // The sender loop runs while this is None, so any other value assigned below ends the
        // upload.
        TaskResultCode taskResultCode = TaskResultCode.None;

        /*
         * Loads photo, video and contact records and queues them for transfer
         */
        FutureTask<Void> mediaRecordLoaderTask = new FutureTask<>(() -> {

            // Loader task: it pages photos, then videos, then at most one contact record into
            // mBackupRecordQueue. Each queued record gets the next sessionFileIndex.
            ContactInfo contactInfo = mContactInfo;

            // The finally block puts the end marker on every exit path, including exceptions, so
            // the sender's blocking take always returns eventually.
            try {
                // The pending count is read once. Rows that change in the repository during the
                // loop do not change how many rows the loop expects.
                int photoTotalCount = mBackupRepository.readPhotoPending();
                int photoPending = photoTotalCount;
                int photoPosition = 0;
                int sessionFileIndex = 0;
                int noDataCount = 0;

                while ((photoPosition < photoTotalCount) && (!isInterruptFlag())) {
                    // Asks for no more than the rows still expected. For example, with 1,700
                    // pending the third page asks for min(100, 800) = 100.
                    int segmentSize = Math.min(photoPending, SEGMENT_SIZE);

                    List<UuidEntity> segment = mBackupRepository.readPhotoUuidList(photoPosition, segmentSize);

                    // An empty page does not move photoPosition, so the same range is asked for
                    // again. After six empty pages in a row the photo loop gives up and moves on
                    // to videos.
                    if (segment.isEmpty()) {
                        noDataCount++;

                        if (noDataCount > 5) {
                            break;
                        }
                    } else {
                        noDataCount = 0;
                    }

                    Timber.d("position, %s, size, %s", photoPosition, segment.size());
                    for (UuidEntity uuidEntity : segment) {
                        BackupRecordInfo record;
                        if (isInterruptFlag()) {
                            mBackupRecordQueue.put(BackupRecordInfo.END_BACKUP_RECORD_INFO);
                            return null;
                        }
                        // The end marker returned here means the media entry could not be loaded.
                        // The index is still advanced, so later records keep their place in
                        // repository order.
                        record = buildBackupRecordInfo(uuidEntity, sessionFileIndex);
                        if (BackupRecordInfo.END_BACKUP_RECORD_INFO.equals(record)) {
                            Timber.e("Missing photo file, %s", uuidEntity.getMediaId());
                            sessionFileIndex++;
                            continue;
                        }
                        Timber.d("enqueue %s/%s, %s", sessionFileIndex, backupInfo.getPhotoPending(), uuidEntity.getId());
                        //Verify file can open
                        try (InputStream is = context.getContentResolver().openInputStream(record.getMediaItemInfo().getUri())) {
                            mBackupRecordQueue.put(record);
                        } catch (IOException e) {
                            Timber.d(e);
                            continue;
                        }

                        sessionFileIndex++;
                    }
                    // Advances by the rows actually returned, so a short page does not skip any
                    // rows.
                    photoPending -= segment.size();
                    photoPosition += segment.size();
                }
                int videoTotalCount = mBackupRepository.readVideoPending();
                int videoPending = videoTotalCount;
                int videoPosition = 0;
                int noDataCount2 = 0;
                // Same paging scheme as for photos. sessionFileIndex carries on from the last
                // photo index, so video indices follow the photo indices.
                while ((videoPosition < videoTotalCount) && (!isInterruptFlag())) {
                    int segmentSize = Math.min(videoPending, SEGMENT_SIZE);
                    BackupRecordInfo record;
                    List<UuidEntity> segment = mBackupRepository.readVideoUuidList(videoPosition, SEGMENT_SIZE);
                    if (segment.isEmpty()) {
                        noDataCount2++;

                        if (noDataCount2 > 5) {
                            break;
                        }
                    } else {
                        noDataCount2 = 0;
                    }

                    Timber.d("position, %s, size, %s", videoPosition, segment.size());

                    // Each video record is built and checked the same way as a photo record:
                    // missing entries advance the index, and unreadable files are dropped without
                    // advancing it.
                    for (UuidEntity uuidEntity : segment) {
                        if (isInterruptFlag()) {
                            mBackupRecordQueue.put(BackupRecordInfo.END_BACKUP_RECORD_INFO);
                            return null;
                        }
                        record = buildBackupRecordInfo(uuidEntity, sessionFileIndex);
                        if (BackupRecordInfo.END_BACKUP_RECORD_INFO.equals(record)) {
                            Timber.e("Missing video file, %s", uuidEntity.getMediaId());
                            sessionFileIndex++;
                            continue;
                        }

                        Timber.d("enqueue %s/%s, %s", sessionFileIndex, backupInfo.getVideoPending(), uuidEntity.getId());

                        //Verify file can open
                        try (InputStream is = context.getContentResolver().openInputStream(record.getMediaItemInfo().getUri())) {
                            mBackupRecordQueue.put(record);
                        } catch (IOException e) {
                            Timber.d(e);
                            continue;
                        }

                        sessionFileIndex++;
                    }
                    videoPending -= segment.size();
                    videoPosition += segment.size();
                }
                // The contact file is queued last and takes the index after the last media record.
                // It is skipped when the flag was not set or an interrupt is pending.
                if (!ContactInfo.EMPTY.equals(contactInfo) && (!isInterruptFlag())) {
                    BackupRecordInfo record;
                    record = buildBackupRecordInfo(context, contactInfo, sessionFileIndex);
                    if (!BackupRecordInfo.END_BACKUP_RECORD_INFO.equals(record)) {
                        Timber.d("enqueue contacts %s", sessionFileIndex);
                        mBackupRecordQueue.put(record);
                    } else {
                        Timber.e("Missing contact file, %s", contactInfo.getContactUri());
                    }
                } else {
                    Timber.d("contact info empty");
                }
            } finally {
                mBackupRecordQueue.put(BackupRecordInfo.END_BACKUP_RECORD_INFO);
            }
            return null;
        });
        // The loader must be running before the sender's first take, or that take blocks forever.
        getPscSession().getSharedExecutorService().submit(mediaRecordLoaderTask);

        /*
         * Reads each backup record's file in chunks and queues the raw blocks for encryption
         */
        FutureTask<Void> mediaToBlockConvertTask = new FutureTask<>(() -> {
            // Converter task: for each forwarded record, it opens the file, skips the bytes the
            // server already has and splits the rest into chunks of at most 1 MiB. Each chunk
            // becomes a FileBlock in mEncodeQueue. The end marker becomes an EndFlag block, and
            // interrupts and failures become Interrupt or Error blocks, so the encrypt monitor
            // always gets a block that ends its loop.
            final ContentResolver resolver = context.getContentResolver();

            while (true) {
                BackupRecordInfo backupRecord;
                try {
                    // A thread interrupt, for example from cancel(true) in the sender's finally
                    // block, lands here and is turned into an Interrupt block.
                    backupRecord = mBackupRecordEncodeQueue.take();
                } catch (InterruptedException e) {
                    Timber.d(e);
                    mEncodeQueue.put(new FileBlock<>(BackupRecordInfo.END_BACKUP_RECORD_INFO, FileBlock.BlockTag.Interrupt));
                    return null;
                }
                // When the interrupt flag is set, records are discarded until the end marker
                // arrives, so the sender's put of that marker is consumed, and then one Interrupt
                // block is emitted.
                if (isInterruptFlag()) {
                    while (!BackupRecordInfo.END_BACKUP_RECORD_INFO.equals(backupRecord)) {
                        try {
                            backupRecord = mBackupRecordEncodeQueue.take();
                        } catch (InterruptedException e) {
                            Timber.d(e);
                            mEncodeQueue.put(new FileBlock<>(BackupRecordInfo.END_BACKUP_RECORD_INFO, FileBlock.BlockTag.Interrupt));
                            return null;
                        }
                    }
                    mEncodeQueue.put(new FileBlock<>(BackupRecordInfo.END_BACKUP_RECORD_INFO, FileBlock.BlockTag.Interrupt));
                    break;
                }

                // The end marker becomes an EndFlag block, and this task ends normally.
                if (BackupRecordInfo.END_BACKUP_RECORD_INFO.equals(backupRecord)) {
                    mEncodeQueue.put(new FileBlock<>(backupRecord, FileBlock.BlockTag.EndFlag));
                    return null;
                }
                final MediaItemInfo itemInfo = backupRecord.getMediaItemInfo();
                final UuidEntity uuidEntity = backupRecord.getUuidEntity();

                try (final InputStream is = resolver.openInputStream(itemInfo.getUri())) {
                    if (is != null) {
                        int totalChunks;
                        long readSize;
                        int chunkIndex = 0;

                        // Resumes after the server's stored size when that many bytes can be
                        // skipped. For example, a size of 3,500,000 with 1,048,576 on the server
                        // leaves 2,451,424 bytes in 3 chunks starting at offset 1,048,576. If the
                        // stream is shorter than the stored size, the chunk count and read size
                        // fall back to the whole file.
                        if (skipFully(is, uuidEntity.getServerSize()) != uuidEntity.getServerSize()) {
                            //Re start
                            totalChunks = calcFileChunks(itemInfo.getSize());
                            readSize = itemInfo.getSize();
                        } else {
                            totalChunks = calcFileChunks(itemInfo.getSize() - uuidEntity.getServerSize());
                            readSize = itemInfo.getSize() - uuidEntity.getServerSize();
                        }
                        Timber.d("file, %s, chunks, %s", backupRecord.getSourceIndex(), totalChunks);
                        // The offset is 0 whenever the full size is to be read, which includes a
                        // server size of 0. Otherwise it starts at the server size and becomes
                        // each block's first byte offset.
                        long offset = (readSize == itemInfo.getSize()) ? 0 : uuidEntity.getServerSize();
                        // One iteration per chunk. readSize counts the bytes still to be split,
                        // and the last chunk breaks out of the loop.
                        while (readSize > 0) {
                            long readBytes;
                            // An interrupt in the middle of a file drains the remaining forwarded
                            // records up to the end marker before emitting the Interrupt block.
                            if (isInterruptFlag()) {
                                while (!BackupRecordInfo.END_BACKUP_RECORD_INFO.equals(backupRecord)) {
                                    try {
                                        backupRecord = mBackupRecordEncodeQueue.take();
                                    } catch (InterruptedException e) {
                                        Timber.d(e);
                                        mEncodeQueue.put(new FileBlock<>(BackupRecordInfo.END_BACKUP_RECORD_INFO, FileBlock.BlockTag.Interrupt));
                                        return null;
                                    }
                                }
                                mEncodeQueue.put(new FileBlock<>(BackupRecordInfo.END_BACKUP_RECORD_INFO, FileBlock.BlockTag.Interrupt));
                                return null;
                            } else {
                                //Read bytes
                                readBytes = getChunkSize(readSize);
                                //Logical
                                readSize -= readBytes;
                                //file last chunk
                                if (readSize <= 0) {
                                    //Get from mBufferPool
                                    ByteBuffer byteBuffer = null;
                                    // Polling with a 100 ms timeout means the interrupt flag is
                                    // rechecked while all eight buffers are held elsewhere.
                                    while ((!isInterruptFlag()) && (byteBuffer == null)) {
                                        try {
                                            byteBuffer = mBufferPool.poll(100, TimeUnit.MILLISECONDS);
                                        } catch (InterruptedException e) {
                                            mEncodeQueue.put(new FileBlock<>(backupRecord, FileBlock.BlockTag.Interrupt));
                                            return null;
                                        }
                                    }

                                    if (isInterruptFlag()) {
                                        mEncodeQueue.put(new FileBlock<>(BackupRecordInfo.END_BACKUP_RECORD_INFO, FileBlock.BlockTag.Interrupt));
                                        return null;
                                    }

                                    // The final chunk of a file is tagged LastBlock. The sender
                                    // uses that tag to know the file is finished.
                                    try {
                                        //Read bytes from file
                                        byteBuffer.clear();
                                        // The buffer limit is the smaller of 1 MiB and this
                                        // chunk's size, so exactly one chunk's bytes are read into
                                        // it.
                                        byteBuffer.limit(Math.min(byteBuffer.capacity(), (int) readBytes));
                                        //Read bytes from file
                                        int size = readFully(is, byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining());

                                        Timber.d("[Dana] readSize = %d, fileName = %s", size, itemInfo.getName());
                                        //set limit to actual read size
                                        byteBuffer.limit(size);

                                        byteBuffer.position(0);

                                        //create FileBlock object
                                        FileBlock<BackupRecordInfo> fileBlock = new FileBlock<>(backupRecord,
                                                FileBlock.BlockTag.LastBlock,
                                                byteBuffer,
                                                totalChunks,
                                                chunkIndex,
                                                (int) readBytes,
                                                offset);

                                        // The block has already captured the old offset, so the
                                        // increment prepares the next chunk's first byte. For
                                        // example, 1,048,576 becomes 2,097,152.
                                        offset += readBytes;

                                        mEncodeQueue.put(fileBlock);
                                    } catch (Exception e) {
                                        Timber.d(e);
                                        mBufferPool.put(byteBuffer);
                                        throw e;
                                    }

                                    // Leaves the chunk loop after the last block, and the outer
                                    // loop takes the next record.
                                    break;
                                }


                                // Non-final chunk: it uses the same buffer handling as the last
                                // chunk, but is tagged Normal and followed by a chunkIndex
                                // increment.
                                ByteBuffer byteBuffer = null;
                                while ((!isInterruptFlag()) && (byteBuffer == null)) {
                                    try {
                                        byteBuffer = mBufferPool.poll(100, TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException e) {
                                        mEncodeQueue.put(new FileBlock<>(backupRecord, FileBlock.BlockTag.Interrupt));
                                        return null;
                                    }
                                }

                                if (isInterruptFlag()) {
                                    mEncodeQueue.put(new FileBlock<>(BackupRecordInfo.END_BACKUP_RECORD_INFO, FileBlock.BlockTag.Interrupt));
                                    return null;
                                }

                                // If reading or queueing fails, the buffer goes back to the pool
                                // before the exception ends the converter.
                                try {
                                    //reduce file read bytes to total buffer size
                                    byteBuffer.clear();
                                    byteBuffer.limit(Math.min(byteBuffer.capacity(), (int) readBytes));
                                    //read file bytes
                                    int size = readFully(is, byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining());

                                    Timber.d("[Dana] readSize = %d, fileName = %s", size, itemInfo.getName());

                                    //set byte buffer limit and position again
                                    byteBuffer.limit(size);
                                    byteBuffer.position(0);
                                    //create FileBlock object
                                    FileBlock<BackupRecordInfo> fileBlock = new FileBlock<>(backupRecord,
                                            FileBlock.BlockTag.Normal,
                                            byteBuffer,
                                            totalChunks,
                                            chunkIndex,
                                            (int) readBytes,
                                            offset);
                                    offset += readBytes;

                                    mEncodeQueue.put(fileBlock);
                                } catch (Exception e) {
                                    Timber.d(e);
                                    mBufferPool.put(byteBuffer);
                                    throw e;
                                }
                                // The index rises only after Normal chunks. For a 3-chunk file,
                                // the blocks carry indices 0 and 1 as Normal and 2 as LastBlock.
                                chunkIndex++;
                            }
                        }
                    } else {
                        //Open InputStream failed
                        mEncodeQueue.put(new FileBlock<>(backupRecord, FileBlock.BlockTag.Error));
                        // A null stream emits an Error block for this record and moves on to the
                        // next one. The encrypt monitor then turns that block into a terminating
                        // Error.
                        continue;
                    }
                } catch (IOException e) {
                    // An I/O failure while opening, skipping or reading emits an Error block
                    // carrying the end marker and stops the converter.
                    Timber.d(e);
                    mEncodeQueue.put(new FileBlock<>(BackupRecordInfo.END_BACKUP_RECORD_INFO, FileBlock.BlockTag.Error));
                    break;
                }
            }

            return null;
        });

        getPscSession().getSharedExecutorService().submit(mediaToBlockConvertTask);

        // Encrypt monitor: it takes raw blocks in queue order and submits one FutureTask per block
        // to the executor. It puts each future into mEncoderQueue at once, so the order of futures
        // matches the order of blocks. Terminating blocks are passed on as ready futures, and then
        // the monitor exits.
        FutureTask<Void> encryptProcessMonitorTask = new FutureTask<>(() -> {

            while (true) {
                FileBlock<BackupRecordInfo> fileBlock = mEncodeQueue.take();
                BackupRecordInfo record = fileBlock.getRecordInfo();

                // On an interrupt, the buffers of discarded blocks go back to the pool until a
                // block carrying the end marker arrives. Then a single Interrupt future is queued
                // so the sender's drain can stop.
                if (isInterruptFlag()) {
                    FileBlock<BackupRecordInfo> drainedBlock = fileBlock;
                    while (!BackupRecordInfo.END_BACKUP_RECORD_INFO.equals(record)) {
                        final ByteBuffer byteBuffer = drainedBlock.getByteBuffer();
                        if (byteBuffer != null) {
                            mBufferPool.put(byteBuffer);
                        }
                        drainedBlock = mEncodeQueue.take();
                        record = drainedBlock.getRecordInfo();
                    }

                    FutureTask<FileBlock<BackupRecordInfo>> futureTask = new FutureTask<>(() ->
                            new FileBlock<>(BackupRecordInfo.END_BACKUP_RECORD_INFO,
                                    FileBlock.BlockTag.Interrupt));
                    getPscSession().getSharedExecutorService().submit(futureTask);
                    mEncoderQueue.put(futureTask);
                    break;
                }

                // An Interrupt block that carries the end marker is forwarded unchanged. EndFlag
                // and Error blocks carrying the marker fall through to the checks below.
                if (BackupRecordInfo.END_BACKUP_RECORD_INFO.equals(record)) {
                    if (fileBlock.getBlockTag() == FileBlock.BlockTag.Interrupt) {
                        FutureTask<FileBlock<BackupRecordInfo>> futureTask = new FutureTask<>(() -> fileBlock);
                        getPscSession().getSharedExecutorService().submit(futureTask);
                        mEncoderQueue.put(futureTask);
                        break;
                    }
                }

                if (0 == fileBlock.getChunkIndex() || fileBlock.getBlockTag() == FileBlock.BlockTag.LastBlock) {
                    Timber.d("file %s, encode block, tag, %s", record.getSourceIndex(), record.getSourceStatus());
                }

                // A block whose record status is EndTag is forwarded as a ready future, and the
                // monitor stops taking blocks.
                if (record.getSourceStatus() == BackupRecordInfo.SourceStatus.EndTag) {

                    FutureTask<FileBlock<BackupRecordInfo>> futureTask = new FutureTask<>(() -> fileBlock);
                    getPscSession().getSharedExecutorService().submit(futureTask);
                    mEncoderQueue.put(futureTask);

                    break;
                }

                switch (fileBlock.getBlockTag()) {
                    case LastBlock:
                    case Normal:
                        //Encode chunk bytes buffer with cipher

                        FutureTask<FileBlock<BackupRecordInfo>> futureTask = new FutureTask<>(() -> {
                                    // A cipher is allocated for each block, so concurrent
                                    // encryptions never share cipher state. The finally block
                                    // releases the cipher and always returns the raw buffer to the
                                    // pool, even if encoding throws. In that case the exception
                                    // surfaces from the future's get() in the sender.
                                    IEncryptCipher cipher = null;
                                    ByteBuffer rawBuffer = fileBlock.getByteBuffer();
                                    try {
                                        cipher = mServerConnection.allocEncryptCipher();
                                        //Write payload
                                        ByteBuffer payload = ByteBuffer.wrap(cipher.encodeFinal(rawBuffer));

                                        fileBlock.setEncodedPayload(payload);
                                    } finally {
                                        if (cipher != null) {
                                            cipher.release();
                                        }
                                        mBufferPool.put(rawBuffer);
                                    }
                                    return fileBlock;
                                }
                        );
                        getPscSession().getSharedExecutorService().submit(futureTask);
                        mEncoderQueue.put(futureTask);
                        break;
                    // An Interrupt block is replaced by a fresh Interrupt block carrying the end
                    // marker, and the monitor exits.
                    case Interrupt:
                        Timber.e("tag, %s", fileBlock.getBlockTag());
                        futureTask = new FutureTask<>(() ->
                                new FileBlock<>(BackupRecordInfo.END_BACKUP_RECORD_INFO,
                                        FileBlock.BlockTag.Interrupt));
                        getPscSession().getSharedExecutorService().submit(futureTask);
                        mEncoderQueue.put(futureTask);
                        return null;
                    // An Error block is replaced by an Error block carrying the end marker, and
                    // the monitor exits. The sender maps this to Internal.
                    case Error:
                        Timber.e("tag, %s", fileBlock.getBlockTag());
                        futureTask = new FutureTask<>(() ->
                                new FileBlock<>(BackupRecordInfo.END_BACKUP_RECORD_INFO,
                                        FileBlock.BlockTag.Error));
                        getPscSession().getSharedExecutorService().submit(futureTask);
                        mEncoderQueue.put(futureTask);
                        return null;
                }
            }
            return null;
        });

        getPscSession().getSharedExecutorService().submit(encryptProcessMonitorTask);

        // Posts the Transfer state just before the sender starts consuming records.
        indicator.transfer();

        try {
            // Each iteration handles one record: forward it, check server space, then send all of
            // its blocks. The loop ends on the end marker, a non-None code or an interrupt.
            while (taskResultCode == TaskResultCode.None) {
                BackupRecordInfo backupRecordInfo;
                //take a file record job
                backupRecordInfo = mBackupRecordQueue.take();

                // On an interrupt, the sender discards records up to the end marker and forwards
                // the marker, so the converter can finish. It then consumes futures until one is
                // not a data block, and returns Manual.
                if (isInterruptFlag()) {

                    while (!BackupRecordInfo.END_BACKUP_RECORD_INFO.equals(backupRecordInfo))
                    {
                        backupRecordInfo = mBackupRecordQueue.take();
                    }
                    mBackupRecordEncodeQueue.put(backupRecordInfo);

                    // Drain encoded blocks until a block other than a data block arrives
                    while (true) {
                        final FutureTask<FileBlock<BackupRecordInfo>> futureTask = mEncoderQueue.take();
                        FileBlock<BackupRecordInfo> fileBlock;
                        try {
                            fileBlock = futureTask.get();
                        } catch (ExecutionException e) {
                            Timber.d(e);
                            // A failed encryption while draining still ends as Manual, because the
                            // run was already being interrupted.
                            return TaskResultCode.Manual;
                        }

                        if (fileBlock.getBlockTag() == FileBlock.BlockTag.Normal
                                || fileBlock.getBlockTag() == FileBlock.BlockTag.LastBlock) {
                            continue;
                        }
                        break;
                    }

                    taskResultCode = TaskResultCode.Manual;
                    break;
                }

                // The record is forwarded before the space check, so the converter may already be
                // reading this file when the check rejects it.
                mBackupRecordEncodeQueue.put(backupRecordInfo);

                // The end marker means the loader has finished. All three workers are awaited, and
                // an exception in any of them turns the result into Internal.
                if (BackupRecordInfo.END_BACKUP_RECORD_INFO.equals(backupRecordInfo)) {
                    // All records are queued; wait for the worker tasks to finish
                    try {
                        mediaRecordLoaderTask.get();
                        mediaToBlockConvertTask.get();
                        encryptProcessMonitorTask.get();
                    } catch (ExecutionException e) {
                        Timber.d(e);
                        return TaskResultCode.Internal;
                    }
                    break;
                }

                // The Mac flag is read again for every record. Only non-Mac hosts are asked for
                // free space before each file is sent.
                final boolean isMac2 = PreferenceUtility.checkModelMacFlag(context);
                Timber.d("isMac, %s", isMac2);
                if(!isMac2){
                    Pair<TaskResultCode, SocketJson.GetServerInfo.ResponseHeader> pair1 = backup.checkAvailableSpace();

                    if(pair1.first != TaskResultCode.None){
                        //exit the task on failure
                        taskResultCode = pair1.first;
                        break;
                    }

                    SocketJson.GetServerInfo.ResponseHeader header = pair1.second;
                    MediaItemInfo itemInfo = backupRecordInfo.getMediaItemInfo();

                    Timber.d("Available space: %d, required space : %d", header.getAvailableFreeSpace(), itemInfo.getSize());

                    // Needs strictly less than the free space. For example, a 5,000,000-byte file
                    // with exactly 5,000,000 bytes free fails.
                    boolean fileSizeCheck = itemInfo.getSize() < header.getAvailableFreeSpace() ? true : false;
                    if (!fileSizeCheck) {

                        // The session is closed with error report 1 before ServerFull is returned.
                        // A failure to send that message returns its own code instead.
                        TaskResultCode sessionEventEndResult= backup.sendSessionEventEnd(backupInfo.getTotal(), backupInfo.getPhotoCompleted(),
                                backupInfo.getVideoCompleted(), true, 1);
                        if (sessionEventEndResult != TaskResultCode.None){
                            taskResultCode = sessionEventEndResult;
                            break;
                        }

                        taskResultCode = TaskResultCode.ServerFull;
                        break;
                    }
                }
                /*
                 * make sure all bytes are uploaded
                 */
                while (!isInterruptFlag()) {
                    // One iteration per block of the current file. get() blocks until that block's
                    // encryption has finished, and the loop ends at the file's LastBlock or at a
                    // terminating tag.
                    FutureTask<FileBlock<BackupRecordInfo>> futureTask = mEncoderQueue.take();
                    FileBlock<BackupRecordInfo> fileBlock;
                    try {
                        fileBlock = futureTask.get();
                    } catch (ExecutionException e) {
                        Timber.d(e);
                        return TaskResultCode.Internal;
                    }

                    // An interrupt noticed in the middle of a file consumes the remaining blocks
                    // up to LastBlock or a terminating tag without sending them. A tag seen there
                    // decides the result.
                    if (isInterruptFlag()) {
                        while (fileBlock.getBlockTag() != FileBlock.BlockTag.LastBlock) {
                            futureTask = mEncoderQueue.take();
                            try {
                                fileBlock = futureTask.get();
                                if (fileBlock.getBlockTag() == FileBlock.BlockTag.Interrupt) {
                                    taskResultCode = TaskResultCode.Manual;
                                    Timber.d("file, %s, tag, Interrupt", fileBlock.getRecordInfo().getSourceIndex());
                                    break;
                                } else if (fileBlock.getBlockTag() == FileBlock.BlockTag.Error) {
                                    taskResultCode = TaskResultCode.Internal;
                                    Timber.d("file, %s, tag, Error", fileBlock.getRecordInfo().getSourceIndex());
                                    break;
                                } else if (fileBlock.getBlockTag() == FileBlock.BlockTag.EndFlag) {
                                    taskResultCode = TaskResultCode.None;
                                    Timber.d("file, %s, tag, EndFlag", fileBlock.getRecordInfo().getSourceIndex());
                                    break;
                                }
                            } catch (ExecutionException e) {
                                Timber.d(e);
                                taskResultCode = TaskResultCode.Internal;
                                break;
                            }
                        }
                        break;
                    } else if (fileBlock.getBlockTag() == FileBlock.BlockTag.Interrupt) {
                        taskResultCode = TaskResultCode.Manual;
                        Timber.d("file, %s, tag, Interrupt", fileBlock.getRecordInfo().getSourceIndex());
                        break;
                    } else if (fileBlock.getBlockTag() == FileBlock.BlockTag.Error) {
                        taskResultCode = TaskResultCode.Internal;
                        Timber.d("file, %s, tag, Error", fileBlock.getRecordInfo().getSourceIndex());
                        break;
                    } else if (fileBlock.getBlockTag() == FileBlock.BlockTag.EndFlag) {
                        taskResultCode = TaskResultCode.None;
                        Timber.d("file, %s, tag, EndFlag", fileBlock.getRecordInfo().getSourceIndex());
                        break;
                    }
                    MediaItemInfo itemInfo = fileBlock.getRecordInfo().getMediaItemInfo();
                    UuidEntity uuidEntity = fileBlock.getRecordInfo().getUuidEntity();

                    // A data block without an encrypted payload ends the upload as Internal.
                    final ByteBuffer payload = fileBlock.getEncodedPayload();
                    if (payload == null) {
                        taskResultCode = TaskResultCode.Internal;
                        break;
                    }

                    Timber.d("send file, %s, chunk %s/%s, offset, %s, chunk size, %s"
                            , fileBlock.getRecordInfo().getSourceIndex()
                            , fileBlock.getChunkIndex()
                            , fileBlock.getTotalChunkCount()
                            , fileBlock.getFirstByteOffset()
                            , fileBlock.getChunkSize());

                    long fileSize;

                    // Protocol type 2 reports the size from the item info. Other types report the
                    // size stored in the UUID entity.
                    if (itemInfo.getItemProtocolType() == 2) {

                        /*
                         * read from android file info header
                         */
                        fileSize = itemInfo.getSize();

                    } else {
                        /*
                         * read from uuid entity
                         */
                        fileSize = uuidEntity.getSize();
                    }

                    // Each call sends one encrypted chunk, together with the file's UUID, name,
                    // size, date taken, chunk count and the chunk's first and last byte offsets.
                    final TaskResultCode sendFileResult = backup.sendFile(uuidEntity.getUuid().toString(),
                            itemInfo.getName(),
                            fileSize,
                            uuidEntity.getDateTaken(),
                            fileBlock.getTotalChunkCount(),
                            fileBlock.getFirstByteOffset(),
                            fileBlock.getLastByteOffset(),
                            payload,
                            itemInfo.getItemProtocolType());

                    if (sendFileResult != TaskResultCode.None) {
                        // A database error or file lock on the server skips the rest of this file,
                        // up to its LastBlock, and leaves the result at None. The next record is
                        // then processed. Any other send error ends the upload with that code.
                        if (sendFileResult == TaskResultCode.ServerDatabaseError
                                || sendFileResult == TaskResultCode.ServerFileLock) {
                            // Skip the remaining blocks of this file and go on with the next one
                            while (fileBlock.getBlockTag() != FileBlock.BlockTag.LastBlock) {
                                futureTask = mEncoderQueue.take();
                                try {
                                    fileBlock = futureTask.get();
                                } catch (ExecutionException e) {
                                    Timber.d(e);
                                    break;
                                }
                            }
                        } else {
                            taskResultCode = sendFileResult;
                        }
                        break;
                    } else {
                        // The contact record carries UuidEntity.EMPTY, so it updates neither the
                        // repository nor the byte progress.
                        boolean isContactUUid = UuidEntity.EMPTY.equals(uuidEntity);

                        if (!isContactUUid) {
                            // The last byte offset plus 1 gives the bytes of this file now stored
                            // on the server. For example, a block ending at 2,097,151 gives
                            // 2,097,152. That value is saved for resuming and added to the
                            // completed total for progress.
                            long size = fileBlock.getLastByteOffset() + 1;

                            mBackupRepository.updateBackupSize(uuidEntity, size);

                            if (uuidEntity.getSourceType() == SourceType.Photo) {
                                indicator.setTransferredBytesPhoto(mTotalTransferredPhoto + size);
                            } else if (uuidEntity.getSourceType() == SourceType.Video) {
                                indicator.setTransferredBytesVideo(mTotalTransferredVideo + size);
                            }
                        }

                        // When a file's LastBlock is sent, the file is marked Complete and its
                        // full size is added to the running total.
                        if (fileBlock.getBlockTag() == FileBlock.BlockTag.LastBlock) {
                            if (!isContactUUid) {
                                try {
                                    mBackupRepository.updateBackupStatus(uuidEntity, BackupStatus.Complete);
                                } catch (ExecutionException e) {
                                    Timber.d(e);
                                }

                                if (uuidEntity.getSourceType() == SourceType.Photo)
                                    mTotalTransferredPhoto += uuidEntity.getSize();
                                else if (uuidEntity.getSourceType() == SourceType.Video)
                                    mTotalTransferredVideo += uuidEntity.getSize();
                            }
                            Timber.d("[Dana] current temp = %f", BatteryUtility.batteryTemperature(context));

                            // Checked once per finished file. A battery above 44 with a level
                            // below 80 sets phoneBatteryTooHot, which ends the upload loop. A hot
                            // battery at 80 or more lets the upload continue.
                            if (BatteryUtility.batteryTemperature(context) > 44) {

                                if (BatteryUtility.getBatteryLevel(context) < 80 ){
                                    //If battery level less than 80 %, stop the backup
                                    taskResultCode = TaskResultCode.phoneBatteryTooHot;
                                    isBatteryTooHot = true;
                                }
                            }else{
                                isBatteryTooHot = false;
                            }
                            break;
                        }
                    }
                    // Waits 50 ms between chunks of the same file. The breaks above skip this wait
                    // after the last block and after errors.
                    Thread.sleep(50);
                }
            }
        }finally {

            // Cancelling with interruption makes a worker blocked in take, put or poll throw
            // InterruptedException. Each worker turns that into an Interrupt block or exits.
            if (!mediaRecordLoaderTask.isDone() && !mediaRecordLoaderTask.isCancelled()){
                mediaRecordLoaderTask.cancel(true);
            }

            if (!mediaToBlockConvertTask.isDone() && !mediaToBlockConvertTask.isCancelled()){
                mediaToBlockConvertTask.cancel(true);
            }

            if (!encryptProcessMonitorTask.isDone() && !encryptProcessMonitorTask.isCancelled()){
                encryptProcessMonitorTask.cancel(true);
            }
        }

        return taskResultCode;
    }

    /**
     * Re-reads the backup info so the begin message carries the current total and pending counts.
     * A failed read returns Internal without sending anything.
     */
    private TaskResultCode sendSessionEventBegin(ServerConnection.Backup backup, boolean needSendContact) throws InterruptedException {
        BackupInfo backupInfo;
        try {
            backupInfo = mBackupRepository.readBackupInfo();
        } catch (ExecutionException e){
            Timber.d(e);
            return TaskResultCode.Internal;
        }

        TaskResultCode result = backup.sendSessionEventBegin(backupInfo.getTotal(), backupInfo.getPhotoPending(), backupInfo.getVideoPending(), needSendContact);
        if (result != TaskResultCode.None) {
        }
        return result;
    }

    /**
     * Re-reads the backup info after the upload so the end message carries the completed photo and
     * video counts, together with the given error report.
     */
    private TaskResultCode sendSessionEventEnd(ServerConnection.Backup backup, int errorReport, boolean needSendContact) throws InterruptedException {
        BackupInfo backupInfo;
        try {
            backupInfo = mBackupRepository.readBackupInfo();
        } catch (ExecutionException e){
            Timber.d(e);
            return TaskResultCode.Internal;
        }

        TaskResultCode result = backup.sendSessionEventEnd(backupInfo.getTotal(),
                backupInfo.getPhotoCompleted(),
                backupInfo.getVideoCompleted(),
                needSendContact,
                errorReport);
        if (result != TaskResultCode.None) {
        }

        return result;
    }

    /**
     * The server is asked only when the contact option is on and the MD5 is valid. Otherwise the
     * answer is None and false, with no network call.
     */
    private Pair<TaskResultCode, Boolean> checkNeedSendContacts(ServerConnection.Backup backup, ContactInfo contactInfo) {
        if (getStorageStatus().isOptionEnableContact() && contactInfo.isValidMd5()) {
            //Load md5 sync result from server
            Pair<TaskResultCode, Boolean> loadContactsConfigResult = loadContactsConfigFromServer(backup, contactInfo);
            if (loadContactsConfigResult.first != TaskResultCode.None) {
                return loadContactsConfigResult;
            }
            // A None code with a null flag becomes Internal, so callers can unbox the second value
            // whenever the first is None.
            return loadContactsConfigResult.second == null ? new Pair<>(TaskResultCode.Internal, null) : loadContactsConfigResult;
        } else {
            Timber.d("ManualBackup contacts switch is %s", getStorageStatus().isOptionEnableContact());
            if (!contactInfo.isValidMd5()) {
                Timber.d("No SIM detected or the contact list is empty");
            }
            //skip server sync
            return new Pair<>(TaskResultCode.None, false);
        }
    }

    /**
     * Asks the server about the contact MD5. Codes -1 and -2 map to Server, and code 0 with valid
     * MD5 info returns the server's need-backup flag. Code 0 without that info returns false, and
     * any other code maps to Internal.
     */
    private Pair<TaskResultCode, Boolean> loadContactsConfigFromServer(final ServerConnection.Backup backup, final ContactInfo contactInfo) {
        // Cancel sending contact list if contact md5 sum is invalid.
        if (!contactInfo.isValidMd5()) {
            return new Pair<>(TaskResultCode.None, false);
        }

        Pair<TaskResultCode, SocketJson.FileExistQuery.ResponseHeader> result = backup.loadContactsConfig(contactInfo.getMd5());

        if (result.first != TaskResultCode.None) {
            return new Pair<>(result.first, null);
        }

        if (result.second == null) {
            Timber.e("header null");
            return new Pair<>(TaskResultCode.Internal, null);
        }

        SocketJson.FileExistQuery.ResponseHeader header = result.second;

        switch (header.getCode()) {
            case -2:
            case -1:
                return new Pair<>(TaskResultCode.Server, null);
        }

        switch (header.getCode()) {
            case 0:
                if (header.isValidContactsMd5Info()) {
                    Timber.d("NeedBackup Contacts : %s", header.isNeedBackupContacts());
                    return new Pair<>(TaskResultCode.None, header.isNeedBackupContacts());
                } else {
                    Timber.d("Ignore Contacts MD5");
                }
                break;
            default:
                return new Pair<>(TaskResultCode.Internal, null);
        }

        return new Pair<>(TaskResultCode.None, false);
    }

    /**
     * Builds a MediaStore URI from the media id only to check the source type and to log it; the
     * item info itself is loaded from the UUID entity. A source type other than Photo or Video, or
     * an item that cannot be loaded, returns the end marker, which callers treat as a missing
     * file.
     */
    private BackupRecordInfo buildBackupRecordInfo(final UuidEntity uuidEntity, int index) {
        Uri uri = Uri.EMPTY;
        BackupRecordInfo record;

        switch (uuidEntity.getSourceType()) {
            case Photo:
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uuidEntity.getMediaId());
                break;
            case Video:
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, uuidEntity.getMediaId());
                break;
        }

        MediaItemInfo itemInfo;
        BackupRecordInfo.SourceStatus sourceStatus = BackupRecordInfo.SourceStatus.Ready;

        // An empty URI always pairs with MediaItemInfo.EMPTY, so the Error status set here never
        // reaches a returned record.
        if (Uri.EMPTY.equals(uri)) {
            sourceStatus = BackupRecordInfo.SourceStatus.Error;
            itemInfo = MediaItemInfo.EMPTY;
        } else {
            switch (uuidEntity.getSourceType()) {
                case Photo:
                    itemInfo = MediaItemInfo.loadPhotoMediaItemInfo(uuidEntity);
                    break;
                case Video:
                    itemInfo = MediaItemInfo.loadVideoMediaItemInfo(uuidEntity);
                    break;
                default:
                    itemInfo = MediaItemInfo.EMPTY;
                    break;
            }
        }

        if (!MediaItemInfo.EMPTY.equals(itemInfo)) {
            record = new BackupRecordInfo(uuidEntity, itemInfo, sourceStatus, index);
        } else {
            Timber.e("Missing file, %s", uri);
            record = BackupRecordInfo.END_BACKUP_RECORD_INFO;
        }
        return record;
    }

    /**
     * Wraps the contact file in a record with UuidEntity.EMPTY, which later marks it as the
     * contact upload. If the item cannot be loaded, it returns the end marker. The logged URI is
     * always Uri.EMPTY.
     */
    private BackupRecordInfo buildBackupRecordInfo(final Context context, final ContactInfo contactInfo, int index) {
        Uri uri = Uri.EMPTY;
        BackupRecordInfo record;

        MediaItemInfo itemInfo;
        BackupRecordInfo.SourceStatus sourceStatus = BackupRecordInfo.SourceStatus.Ready;

        itemInfo = MediaItemInfo.loadContactMediaItemInfo(context, contactInfo);

        if (!MediaItemInfo.EMPTY.equals(itemInfo)) {
            record = new BackupRecordInfo(UuidEntity.EMPTY, itemInfo, sourceStatus, index);
        } else {
            Timber.e("Missing file, %s", uri);
            record = BackupRecordInfo.END_BACKUP_RECORD_INFO;
        }
        return record;
    }

    /**
     * Runs inside mContactInfoTask on the executor, and names the contact file from a string
     * resource.
     */
    private ContactInfo buildContactInfo() {
        final Context c = getPscSession().getContext();
        return ContactUtility.buildContactInfo(c, c.getString(R.string.file_name_contacts));
    }

    /**
     * Blocks on the contact future only on the first call, then returns the cached value. An
     * ExecutionException caches ContactInfo.EMPTY.
     */
    private ContactInfo getContactInfo() throws InterruptedException {
        if (mContactInfo == null) {
            try {
                mContactInfo = mContactInfoTask.get();
            } catch (ExecutionException e) {
                mContactInfo = ContactInfo.EMPTY;
            }
        }
        return mContactInfo;
    }

    /**
     * True when at least one of the photo, video or contact options is enabled.
     */
    private boolean checkBackupSettings(StorageStatus storageStatus) {
        Timber.d("checkBackupSettings");
        return (storageStatus.isOptionEnablePhoto()
                || storageStatus.isOptionEnableVideo()
                || storageStatus.isOptionEnableContact());
    }

    /**
     * Returns the smaller of readSize and CHUNK_SIZE. For example, 2,451,424 gives 1,048,576, and
     * 354,272 gives 354,272. The narrowed value is always below 1 MiB, so the int conversion fits.
     */
    private static int getChunkSize(long readSize) {
        int chunkSize;
        if (readSize >= CHUNK_SIZE) {
            chunkSize = CHUNK_SIZE;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                chunkSize = Math.toIntExact(readSize);
            else
                chunkSize = (int) readSize;
        }
        return chunkSize;
    }

    /**
     * Ceiling division by CHUNK_SIZE. For example, 2,451,424 gives (2,451,424 + 1,048,575) /
     * 1,048,576 = 3, a size of exactly 1,048,576 gives 1, and 0 gives 0.
     */
    private static int calcFileChunks(long size) {

        long totalChunk = (size
                + CHUNK_SIZE - 1) / CHUNK_SIZE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            totalChunk = Math.toIntExact(totalChunk);
        else
            totalChunk = (int) totalChunk;

        return (int)totalChunk;
    }

    /**
     * InputStream.skip may return 0 before the end of the stream. In that case one byte is read to
     * tell a stall from EOF, and it counts as skipped. The result is less than count only when the
     * stream ends first, and it is 0 when count is 0 or less.
     */
    private static long skipFully(InputStream is, long count) throws IOException {
        long skipped = 0;
        while (skipped < count) {
            long n = is.skip(count - skipped);
            if (n <= 0) {
                if (is.read() < 0) {
                    break;
                }
                n = 1;
            }
            skipped += n;
        }
        return skipped;
    }

    /**
     * Reads exactly len bytes, as many reads as it takes; a stream that ends first throws.
     */
    static int readFully(InputStream is, byte[] b, int off, int len) throws IOException {
        // The return value always equals len, because any shortfall throws. A len of 0 returns 0
        // without reading.
        int total = 0;
        while (total < len) {
            int n = is.read(b, off + total, len - total);
            if (n < 0) {
                throw new EOFException("Stream ended before the chunk was read");
            }
            total += n;
        }
        return total;
    }

    /**
     * Posts transfer state and progress updates to the service connector on the main thread.
     */
    class BackupProgressIndicator {
        /**
         * Posts the Init state, the Backup transfer type and the storage status together in one
         * runnable, so the connector sees them as a single update.
         */
        void start() {
            // All of these methods post to the same main-thread handler, so updates reach the
            // service connector in the order they were called.
            mHandler.post(() -> {
                final IServiceConnector serviceConnector = getPscSession().getServiceConnector();
                //initiate service connector
                serviceConnector.setTransferType(TransferModel.TransferType.Backup);
                serviceConnector.setTransferState(TransferModel.TransferState.Init);
                serviceConnector.setStorageStatus(getStorageStatus());
            });
        }

        void buildScanHeader() {
            Timber.d("buildScanHeader");
            mHandler.post(() -> getPscSession().getServiceConnector().setTransferState(TransferModel.TransferState.BuildScanHeader));
        }

        void sendScanRequest() {
            Timber.d("sendScanRequest");
            mHandler.post(() -> getPscSession().getServiceConnector().setTransferState(TransferModel.TransferState.SendScanRequest));
        }

        void waitScanResult() {
            Timber.d("waitScanResult");
            mHandler.post(() -> getPscSession().getServiceConnector().setTransferState(TransferModel.TransferState.WaitScanResult));
        }

        void parseScanResponse() {
            Timber.d("parseScanResponse");
            mHandler.post(() -> getPscSession().getServiceConnector().setTransferState(TransferModel.TransferState.ParseScanResponse));
        }

        void scanPhoto() {
            Timber.d("scanPhoto");
            mHandler.post(() -> getPscSession().getServiceConnector().setTransferState(TransferModel.TransferState.ScanPhoto));
        }

        void scanVideo() {
            Timber.d("scanVideo");
            mHandler.post(() -> getPscSession().getServiceConnector().setTransferState(TransferModel.TransferState.ScanVideo));
        }

        void transfer() {
            Timber.d("transfer");
            mHandler.post(() -> getPscSession().getServiceConnector().setTransferState(TransferModel.TransferState.Transfer));
        }

        /**
         * Called from both onComplete and onCancelled, so the connector is notified on either
         * ending.
         */
        void close() {
            Timber.d("close");
            mHandler.post(() -> getPscSession().getServiceConnector().notifyTaskComplete());
        }

        /**
         * Posted only when the session has nothing pending and no contacts to send.
         */
        void noFileTransferNeeded() {
            mHandler.post(() -> getPscSession().getServiceConnector().setNoFileTransferNeeded());
        }

        /**
         * The photo and video totals and transferred bytes are separate values. The transferred
         * value is the completed-file total plus the current file's stored bytes.
         */
        void setTotalBytesPhoto(long total) {
            mHandler.post(() -> getPscSession().getServiceConnector().setBackupPhotoTotalBytes(total));
        }

        void setTransferredBytesPhoto(long transferredBytes) {
            mHandler.post(() -> getPscSession().getServiceConnector().setBackupPhotoTransferredBytes(transferredBytes));
        }

        void setTotalBytesVideo(long total) {
            mHandler.post(() -> getPscSession().getServiceConnector().setBackupVideoTotalBytes(total));
        }

        void setTransferredBytesVideo(long transferredBytes) {
            mHandler.post(() -> getPscSession().getServiceConnector().setBackupVideoTransferredBytes(transferredBytes));
        }
    }
}
