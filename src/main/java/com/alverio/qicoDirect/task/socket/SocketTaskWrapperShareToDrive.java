/*
 * Copies the photos, videos and other files listed in the share record table into a document tree
 * the user has picked, under qico direct / phone name / Share files / today's date. taskEntry
 * builds the record table and stops on any of four failing storage statuses. Otherwise runTaskLoop
 * pages through the records, resolves each one to a URI, makes sure the folder chain exists,
 * creates the destination file and streams the bytes into it. A stop flag kept in preferences is
 * polled between steps so a run can be halted from outside, and taskEntry resets it to false on
 * exit. Progress goes to the service connector through ShareProgressIndicator, which posts every
 * update to the main thread: initTask posts the start, runTaskLoop posts counts and then the
 * transfer state, and onComplete or onCancelled post completion after telling the storage monitor
 * to clean up and stop.
 */
package com.alverio.qicoDirect.task.socket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.IServiceConnector;
import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.database.ShareRecord;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.task.TransferModel;
import com.alverio.qicoDirect.utility.PreferenceUtility;
import com.alverio.qicoDirect.utility.StorageStatusUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedTransferQueue;

import javax.inject.Inject;

import timber.log.Timber;

public class SocketTaskWrapperShareToDrive extends SocketTaskWrapper {
    private static final int CHUNK_SIZE = 1024 * 1024;
    /**
     * Number of records requested per page in runTaskLoop, so a table of 2000 records is read as
     * pages starting at 0, 800 and 1600.
     */
    private static final int SEGMENT_SIZE = 800;
    /**
     * Every update it makes is posted through mHandler, so it needs mHandler to be set before any
     * task method runs.
     */
    private final ShareProgressIndicator indicator = new ShareProgressIndicator();
    private final Handler mHandler;
    /**
     * Filled in by the members injector during the constructor, which is why it can be used from
     * taskEntry without a null check.
     */
    @Inject
    MediaShareItemRepository mShareViewRepository;

    /**
     * The injector runs inside the constructor, so the repository is available as soon as the
     * object exists; the main-thread handler comes from the session.
     */
    SocketTaskWrapperShareToDrive(IPscSession pscSession) {
        super(pscSession, ITaskWrapper.TaskId.ShareToDrive, ITaskWrapper.TaskPriority.PriorityMedium);
        ((PscApplication) pscSession.getApplication()).getApplicationComponent().inject(this);
        int threadCount = 8;
        // prepare a pool of byte buffer for data processing
        for (int i = 0; i < threadCount; i++) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[CHUNK_SIZE]);
            final LinkedTransferQueue<ByteBuffer> queue = new LinkedTransferQueue<>();
            queue.add(byteBuffer);
        }
        mHandler = pscSession.getMainThreadHandler();
    }

    /**
     * Tells the storage monitor that a file transfer is starting, then posts the Share type and
     * Init state for display.
     */
    @Override
    public void initTask() {
        super.initTask();
        Timber.d("START_SHARE_TO_DRIVE");
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStart();
        indicator.start();
    }

    /**
     * Sends the storage monitor a clean-up and a stop message, then posts a task-complete
     * notification; onCancelled does the same steps in the same order.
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
     * Returns null on every path. A failure to build the record table ends the task before any
     * storage check or copy.
     */
    @Override
    public Object taskEntry() throws InterruptedException {
        try {
            int totalCount;

            try {
                totalCount = mShareViewRepository.buildShareRecordTable();
            } catch (ExecutionException e) {
                Timber.d(e);
                return null;
            }

            // Only these four statuses end the task here; any other status from the storage check
            // lets the copy loop run.
            switch (StorageStatusUtility.checkBackupCondition(getStorageStatus())) {
                case STATUS_BACKUP_NO_SDCARD:
                case STATUS_BACKUP_NO_DATABASE:
                case STATUS_BACKUP_NO_STORAGE:
                case STATUS_BACKUP_NO_CAPACITY:
                    return null;
            }
            TaskResultCode code = runTaskLoop(totalCount);
            switch (code) {
                case Complete:
                    break;
                case Network:
                    break;
                case Manual:
                    break;
            }
        } finally {
            // Runs on every exit, including the early returns and an interruption, so the record
            // list is emptied, the stop flag is cleared so the next run is not halted at once, and
            // the shown transferred count drops back to 0.
            mShareViewRepository.clearShareRecordList();
            PreferenceUtility.setBackupStopFlagForQicoReader(this.getPscSession().getContext(), false);
            indicator.setTransferredBytes(0);
        }
        return null;
    }

    /**
     * Walks the record table page by page and copies each record, counting only copies whose
     * destination file still exists afterwards.
     */
    private TaskResultCode runTaskLoop(int totalCount) throws InterruptedException {
        Context context = this.getPscSession().getContext();
        Timber.d("total count, %s", totalCount);

        enableInterrupt();
        int successCount = 0;
        TaskResultCode result = TaskResultCode.None;

        // The progress total and the transferred value are record counts, not byte counts: with
        // 1200 records the total is 1200 and each kept copy raises the transferred value by one.
        indicator.setTotalBytes(totalCount);

        for (int i = 0; i < totalCount; i += SEGMENT_SIZE) {
            if (PreferenceUtility.getBackupStopFlagForQicoReader(context)) {
                break;
            }
            try {
                // Requested with the running offset i and SEGMENT_SIZE; a failure to read any page
                // ends the whole loop through the catch below.
                List<ShareRecord> shareRecordList = mShareViewRepository.readShareRecordList(i, SEGMENT_SIZE);
                for (ShareRecord shareRecord : shareRecordList) {
                    // This break leaves only the inner loop; the outer loop then sees the same
                    // flag at its next check and stops too.
                    if (PreferenceUtility.getBackupStopFlagForQicoReader(context)) {
                        break;
                    }
                    // Stays empty if the source type matches none of the three cases, and the name
                    // lookup below then queries the empty URI.
                    Uri uri = Uri.EMPTY;
                    switch (shareRecord.getSourceType()) {
                        case Photo:
                            uri = ContentUris.withAppendedId(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    shareRecord.getMediaId());
                            break;
                        case Video:
                            uri = ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    shareRecord.getMediaId());
                            break;
                        case Others:
                            // Records from outside the media store keep their own URI as a string.
                            uri = Uri.parse(shareRecord.getUriString());
                            break;
                    }
                    String fileName = getFileName(context, uri);
                    // A record whose name cannot be read is skipped without creating a file and
                    // without counting.
                    if (fileName == null) {
                        continue;
                    }
                    // The destination tree is read again from preferences for every record.
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(context, Uri.parse(PreferenceUtility.getQicoDriveDir(context)));
                    // checkShareFolder can return early when the stop flag is set, leaving folders
                    // missing, so the flag is checked again before the folders are used.
                    checkShareFolder(context, pickedDir);
                    if (PreferenceUtility.getBackupStopFlagForQicoReader(context)) {
                        break;
                    }
                    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                    // Taken once per record, so a run that crosses midnight puts later files into
                    // a second date folder.
                    String date = LocalDate.now().format(dateFormatter);
                    Timber.d("[Robin] %s", date);
                    DocumentFile documentFile;
                    // Each requireNonNull throws NullPointerException when a folder in the chain
                    // is missing, and a missing phone folder fails in the same way at the next
                    // findFile; nothing in this method catches it.
                    DocumentFile shareDir = Objects.requireNonNull(Objects.requireNonNull(pickedDir.findFile("qico direct"))
                            .findFile(getPhoneName(context)).findFile("Share files"));
                    // The date folder is created on the first file of the day and reused for the
                    // rest.
                    if (shareDir.findFile(date) == null) {
                        DocumentFile phoneShareDir = Objects.requireNonNull(Objects.requireNonNull(pickedDir.findFile("qico direct"))
                                .findFile(getPhoneName(context)).findFile("Share files"));
                        documentFile = Objects.requireNonNull(phoneShareDir.createDirectory(date)
                                .createFile(getMimeType(uri, context), fileName));
                    } else {
                        DocumentFile phoneShareDir = Objects.requireNonNull(Objects.requireNonNull(pickedDir.findFile("qico direct"))
                                .findFile(getPhoneName(context)).findFile("Share files"));
                        documentFile = Objects.requireNonNull(phoneShareDir.findFile(date)
                                .createFile(getMimeType(uri, context), fileName));
                    }
                    // copyFile catches its own errors and deletes the destination on failure, so
                    // the count advances only when the copied file remains.
                    copyFile(uri, documentFile.getUri(), context);
                    if (documentFile.exists()) {
                        successCount++;
                        indicator.setTransferredBytes(successCount);
                    }
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
                break;
            }
        }
        // Posted once, after the loop ends, so the Transfer state follows the last count update in
        // the main thread's queue.
        indicator.transfer();
        return result;
    }

    /**
     * Returns the size column of the first row as text, or null when there is no cursor, no row or
     * a null size.
     */
    public static String getSize(Context context, Uri uri) {
        String result = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int colIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(colIdx)) {
                    result = cursor.getString(colIdx);
                }
            }
        }
        return result;
    }

    /**
     * Reads the source through the content resolver and copies in 1 KiB blocks. Errors are
     * logged, not rethrown, and the destination is then deleted. The input stream is closed
     * before the output stream.
     */
    private void copyFile(Uri inUri, Uri outUri, Context context) {
        Timber.d("copyFile, destUri = %s", outUri.toString());
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // A failure to open either stream lands in the catch below, which deletes the
            // destination so the caller's exists check fails.
            bufferedInputStream = new BufferedInputStream(context.getContentResolver().openInputStream(inUri));
            bufferedOutputStream = new BufferedOutputStream(context.getContentResolver().openOutputStream(outUri));
            int OneK = 1024;
            byte[] buffer = new byte[OneK];
            // read returns -1 at end of stream, and only length bytes are written each time, so a
            // 2500-byte source is written as 1024, 1024 and then 452 bytes.
            int length = bufferedInputStream.read(buffer);
            while (length != -1) {
                bufferedOutputStream.write(buffer, 0, length);
                length = bufferedInputStream.read(buffer);
            }
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
            DocumentFile outFile = DocumentFile.fromSingleUri(context, outUri);
            if (outFile != null) {
                outFile.delete();
            }
        }
        finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    // Closing the buffered output stream flushes its last buffered bytes, so the
                    // copy is only complete after this call; an error here is only logged, and the
                    // destination is then left in place.
                    bufferedOutputStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no row.
     */
    public String getPath(Uri uri, Context context) {
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            // getColumnIndexOrThrow throws IllegalArgumentException when the DATA column is
            // absent, instead of returning -1.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.getString(column_index);
        }
    }

    /**
     * Returns the display name from the first row of the query, or null when there is no cursor
     * or no row.
     */
    public String getFileName(Context context, Uri uri) {
        Timber.d("[Robin] %s", uri.toString());
        try (Cursor mCursor = context.getContentResolver()
                .query(uri, null, null,
                        null, null)) {
            if (mCursor == null || !mCursor.moveToFirst()) return null;
            int indexedname = mCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            return mCursor.getString(indexedname);
        }
    }

    /**
     * Content URIs ask the resolver for the type; any other URI maps its extension, lowercased, so
     * a URI ending in .JPG is looked up as jpg. Either branch can return null when the type is
     * unknown.
     */
    public String getMimeType(Uri uri, Context context) {
        String mimeType;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Makes sure the chain qico direct / phone name / Share files, with a .nomedia file inside
     * Share files, exists under directory. Android's media scanner skips folders that hold
     * .nomedia, so the copies stay out of media scans. Each level is either built whole when its
     * parent is empty or searched for its one expected child. The stop flag is checked once per
     * top-level entry and makes the method return with the chain possibly unfinished.
     */
    private void checkShareFolder(Context context, DocumentFile directory) {
        DocumentFile[] files = directory.listFiles();
        boolean qicoDirectFolderExist = false;
        boolean phoneFolderExist = false;
        boolean shareFilesExist = false;
        for (DocumentFile file : files) {
            if (PreferenceUtility.getBackupStopFlagForQicoReader(context)) {
                return;
            }
            if (file.isDirectory() && Objects.equals(file.getName(), "qico direct")) {
                Timber.d("[Robin] qicoReader folder exist");
                qicoDirectFolderExist = true;
                // An empty qico direct folder gets the whole phone subtree built at once.
                if (file.listFiles().length == 0) {
                    Timber.d("[Robin] phone folder not exist");
                    file.createDirectory(getPhoneName(context));
                    file.findFile(getPhoneName(context)).createDirectory("Share files");
                    file.findFile(getPhoneName(context)).findFile("Share files")
                            .createFile("noMedia/noMedia", ".nomedia");
                }
                else {
                    for (DocumentFile directoryFile : file.listFiles()) {
                        if (directoryFile.isDirectory() && Objects.equals(directoryFile.getName(), getPhoneName(context))) {
                            Timber.d("[Robin] phone folder exist");
                            phoneFolderExist = true;
                            if (directoryFile.listFiles().length == 0) {
                                directoryFile.createDirectory("Share files");
                                directoryFile.findFile("Share files")
                                        .createFile("noMedia/noMedia", ".nomedia");
                            }
                            else {
                                for (DocumentFile phoneSubFile : directoryFile.listFiles()) {
                                    if (phoneSubFile.isDirectory() && Objects.equals(phoneSubFile.getName(), "Share files")) {
                                        Timber.d("[Robin] Share folder exist");
                                        shareFilesExist = true;
                                        // A Share files folder that already exists still gets
                                        // .nomedia added if it lacks one.
                                        if (directoryFile.findFile("Share files").findFile(".nomedia") == null)
                                        {
                                            directoryFile.findFile("Share files")
                                                .createFile("noMedia/noMedia", ".nomedia");
                                        }
                                    }
                                }
                                // The phone folder has other content but no Share files folder, so
                                // only that level and its .nomedia are added.
                                if (!shareFilesExist) {
                                    directoryFile.createDirectory("Share files");
                                    directoryFile.findFile("Share files")
                                        .createFile("noMedia/noMedia", ".nomedia");
                                }
                            }
                        }
                    }
                    // qico direct has other content but no folder for this phone.
                    if (!phoneFolderExist) {
                        Timber.d("[Robin] phone folder not exist");
                        file.createDirectory(getPhoneName(context));
                        file.findFile(getPhoneName(context)).createDirectory("Share files");
                        file.findFile(getPhoneName(context)).findFile("Share files")
                                .createFile("noMedia/noMedia", ".nomedia");
                    }
                }
            }
        }
        if (!qicoDirectFolderExist) {
            // Runs only when the scan found no qico direct directory and findFile finds nothing by
            // that name either; the whole chain is then created from the top.
            if (directory.findFile("qico direct") == null) {
                Timber.d("[Robin] qico folder not exist");
                directory.createDirectory("qico direct");
                directory.findFile("qico direct").createDirectory(getPhoneName(context));
                directory.findFile("qico direct").findFile(getPhoneName(context)).createDirectory("Share files");
                directory.findFile("qico direct").findFile(getPhoneName(context)).findFile("Share files")
                        .createFile("noMedia/noMedia", ".nomedia");
            }
        }
    }

    /**
     * The result names the per-phone folder. Bluetooth off, no adapter or no Bluetooth service all
     * give "unknown device", so a phone whose Bluetooth state changes between runs writes into two
     * different folders.
     */
    private String getPhoneName(Context context) {
        BluetoothAdapter myDevice;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            myDevice = bluetoothManager.getAdapter();
            if (myDevice != null && myDevice.isEnabled()) {
                return myDevice.getName();
            }
            else {
                return "unknown device";
            }
        }
        else {
            return "unknown device";
        }
    }

    /**
     * Each method posts a lambda to the main-thread handler, so updates reach the service
     * connector in call order on the main thread, with the values taken when the method was
     * called.
     */
    private class ShareProgressIndicator {
        void start() {
            mHandler.post(() -> {
                IServiceConnector serviceConnector = getPscSession().getServiceConnector();
                // The transfer type is set before the Init state within the same posted step.
                serviceConnector.setTransferType(TransferModel.TransferType.Share);
                serviceConnector.setTransferState(TransferModel.TransferState.Init);
            });
        }

        void transfer() {
            mHandler.post(() -> getPscSession().getServiceConnector().setTransferState(TransferModel.TransferState.Transfer));
        }

        void close() {
            Timber.d("close");
            mHandler.post(() -> getPscSession().getServiceConnector().notifyTaskComplete());
        }

        void setTotalBytes(long totalBytes) {
            mHandler.post(() -> getPscSession().getServiceConnector().setShareTotalBytes(totalBytes));
        }

        void setTransferredBytes(long bytes) {
            mHandler.post(() -> getPscSession().getServiceConnector().setShareTransferredBytes(bytes));
        }
    }
}
