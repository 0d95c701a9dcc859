/*
 * Writes the clipboard text held by the task into a new text file inside a document tree chosen in
 * preferences, and reports progress through the session's service connector. taskEntry runs
 * runTaskLoop with a count of 1. runTaskLoop resolves the tree URI, calls checkShareFolder to
 * build "qico direct/<phone name>/Share files", then creates a yyyyMMdd day folder and a
 * time-stamped file and writes the string into it. A stop flag kept in preferences is polled
 * between steps and during folder scans, and taskEntry clears it afterwards. Every progress update
 * goes through ShareProgressIndicator, which posts it to the main-thread handler; initTask starts
 * the indicator and onComplete or onCancelled closes it.
 */
package com.alverio.qicoDirect.task.socket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.documentfile.provider.DocumentFile;

import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.IServiceConnector;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.task.TransferModel;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.LinkedTransferQueue;

import timber.log.Timber;

public class SocketTaskWrapperShareClipboardToQicoDrive extends SocketTaskWrapper {
    /**
     * Step added to the loop counter after each write; with a total of 1, one step of 800 moves
     * the counter past the total, so the loop ends after a single file.
     */
    private static final int SEGMENT_SIZE = 800;
    private final ShareProgressIndicator indicator = new ShareProgressIndicator();
    private final Handler mHandler;
    private final LinkedTransferQueue<ByteBuffer> mBufferPool = new LinkedTransferQueue<>();
    /**
     * Written verbatim as the file body, encoded by String.getBytes with the platform default
     * charset.
     */
    private final String mData;

    SocketTaskWrapperShareClipboardToQicoDrive(IPscSession pscSession, String data) {
        super(pscSession, ITaskWrapper.TaskId.ShareClipboardToDrive, ITaskWrapper.TaskPriority.PriorityHigh);
        final int CHUNK_SIZE = 1024 * 1024;
        mData = data;
        for (int i = 0; i < 8; i++) {
            ByteBuffer b = ByteBuffer.wrap(new byte[CHUNK_SIZE]);
            LinkedTransferQueue<ByteBuffer> queue = new LinkedTransferQueue<>();
            queue.add(b);
        }
        // Every indicator update is posted to this handler, so the connector calls run on the main
        // thread in the order they were posted.
        mHandler = pscSession.getMainThreadHandler();
    }

    @Override
    public void initTask() {
        super.initTask();
        Timber.d("START_SHARE_CLIPBOARD");
        // Posts the Share type and Init state before any progress value is posted.
        indicator.start();
    }

    @Override
    public void onComplete() {
        super.onComplete();
        indicator.close();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        indicator.close();
    }

    @Override
    public Object taskEntry() {
        try {
            // A count of 1 means one file is written per run of this task.
            TaskResultCode result = runTaskLoop(1);
            switch (result) {
                case None:
                    break;
                case Network:
                    break;
                case Manual:
                    break;
                case Server:
                    break;
                case Internal:
                    break;
            }
        } catch (Exception e) {
            // Any exception, including an InterruptedException from the loop, is only logged; the
            // task still returns null.
            Timber.d(e);
        } finally {
            // The loop exits as soon as this flag is set, so resetting it here keeps a stop
            // request from this run from ending the next run before it writes anything.
            PreferenceUtility.setBackupStopFlagForQicoReader(getPscSession().getContext(), false);
            indicator.setTransferredBytes(0);
        }
        return null;
    }

    private TaskResultCode runTaskLoop(int totalCount) throws InterruptedException {
        Context context;
        context = getPscSession().getContext();
        Timber.d("total count, %s", totalCount);

        enableInterrupt();
        TaskResultCode result = TaskResultCode.None;
        // The total uses the same unit as newTransferredBytes, a count of files written, so after
        // the single write the indicator shows 1 of 1.
        indicator.setTotalBytes(totalCount);
        // Trace for totalCount 1: i is 0, so the body runs once and adds 800, and the condition
        // then fails. The stop flag is also checked here before every pass.
        for (int i = 0, newTransferredBytes = 0; i < totalCount && !PreferenceUtility.getBackupStopFlagForQicoReader(context); ) {

            if (PreferenceUtility.getBackupStopFlagForQicoReader(context)) {
                break;
            }

            DocumentFile qicoFolder = DocumentFile.fromTreeUri(context, Uri.parse(PreferenceUtility.getQicoDriveDir(context)));
            // checkShareFolder returns early when the stop flag is set, which is why the flag is
            // checked again right after it.
            checkShareFolder(context, qicoFolder);
            if (PreferenceUtility.getBackupStopFlagForQicoReader(context)) {
                break;
            }

            LocalDate localDate = LocalDate.now();
            // yyyyMMdd yields an eight-digit name for the day folder.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
            Timber.d("[Morgan] %s", localDate.format(formatter));

            long instant = System.currentTimeMillis();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentDateAndTime = dateFormat.format(new Date(instant));
            Timber.d("[Morgan] %s", currentDateAndTime);
            // Splitting at the space keeps the HH:mm:ss part; dropping the colons turns 09:05:07
            // into 090507, so the file is named 090507_copyText.
            String[] time = currentDateAndTime.split(" ");
            String clockTime = time[1].replace(":", "");

            DocumentFile file;
            // Reuses the day folder when present, otherwise creates it. Each branch walks the
            // chain again from the tree root and needs "qico direct/<phone name>/Share files" to
            // exist, which checkShareFolder set up just before.
            if (qicoFolder.findFile("qico direct").findFile(getPhoneName(context)).findFile("Share files").findFile(localDate.format(formatter)) == null) {
                file = qicoFolder.findFile("qico direct").findFile(getPhoneName(context)).findFile("Share files").createDirectory(localDate.format(formatter)).createFile("text/plain", clockTime + "_copyText");
            } else {
                file = qicoFolder.findFile("qico direct").findFile(getPhoneName(context)).findFile("Share files").findFile(localDate.format(formatter)).createFile("text/plain", clockTime + "_copyText");
            }

            // try-with-resources closes the stream after the write, including when the write
            // throws.
            try (OutputStream outputStream = context.getContentResolver().openOutputStream(file.getUri())) {
                outputStream.write(mData.getBytes());
            } catch (IOException e) {
                // A failed write is logged and ends the loop with an internal result, so progress
                // does not advance.
                Timber.d(e);
                result = TaskResultCode.Internal;
                break;
            }

            // Counts files written, not bytes, and posts that count as transferred progress.
            newTransferredBytes++;
            indicator.setTransferredBytes(newTransferredBytes);
            i += SEGMENT_SIZE;
        }
        // Posted after the last progress value, so the Transfer state reaches the connector after
        // it.
        indicator.transfer();
        return result;
    }

    /**
     * Queries the URI with no projection and returns the OpenableColumns.SIZE value of the first
     * row as a string, or null when there is no cursor, no row, or a null size.
     */
    public static String getSize(Context context, Uri uri) {
        String fileSize = null;

        try (Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null, null)) {
            if (returnCursor != null && returnCursor.moveToFirst()) {
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                if (!returnCursor.isNull(sizeIndex)) {
                    fileSize = returnCursor.getString(sizeIndex);
                }
            }
        }
        return fileSize;
    }

    /**
     * Returns the MediaStore DATA column of the first row, or null when the query gives no cursor;
     * getColumnIndexOrThrow throws when the column is absent, and the finally block still closes
     * the cursor.
     */
    public String getPath(Uri uri, Context context) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        String s;
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            s = cursor.getString(column_index);
        } finally {
            cursor.close();
        }
        return s;
    }

    // Makes sure "qico direct/<phone name>/Share files" exists and holds a .nomedia marker.
    private void checkShareFolder(Context context, DocumentFile qicoFolder) {
        boolean qicoExist = false;
        boolean phoneExist = false;
        boolean shareFolderExist = false;

        // Only the root's direct entries are scanned; a stop request returns at once and skips any
        // creation still pending.
        for (DocumentFile documentFile : qicoFolder.listFiles()) {
            if (PreferenceUtility.getBackupStopFlagForQicoReader(context)) {
                return;
            }

            if (documentFile.isDirectory()) {
                if (Objects.equals(documentFile.getName(), "qico direct")) {
                    Timber.d("[Morgan] qicoReader folder exist");
                    qicoExist = true;

                    // An empty "qico direct" gets the whole chain: phone folder, Share files and
                    // the .nomedia marker.
                    if (documentFile.listFiles().length == 0) {
                        Timber.d("[Morgan] phone folder not exist");
                        documentFile.createDirectory(getPhoneName(context));
                        documentFile.findFile(getPhoneName(context)).createDirectory("Share files");
                        documentFile.findFile(getPhoneName(context)).findFile("Share files").createFile("noMedia/noMedia", ".nomedia");
                    } else {
                        // Inside the phone folder the same pattern repeats: an empty folder gets
                        // Share files directly; otherwise an existing Share files folder gets a
                        // .nomedia marker when it lacks one, and a missing one is created.
                        for (DocumentFile document : documentFile.listFiles()) {
                            if (document.isDirectory() && Objects.equals(document.getName(), getPhoneName(context))) {
                                Timber.d("[Morgan] phone folder exist");
                                phoneExist = true;

                                if (document.listFiles().length == 0) {
                                    document.createDirectory("Share files");
                                    document.findFile("Share files").createFile("noMedia/noMedia", ".nomedia");
                                } else {
                                    for (DocumentFile doc : document.listFiles()) {
                                        if (doc.isDirectory() && Objects.equals(doc.getName(), "Share files")) {
                                            Timber.d("[Morgan] Share folder exist");
                                            shareFolderExist = true;

                                            if (document.findFile("Share files").findFile(".nomedia") == null) {
                                                document.findFile("Share files").createFile("noMedia/noMedia", ".nomedia");
                                            }
                                        }
                                    }

                                    if (!shareFolderExist) {
                                        document.createDirectory("Share files");
                                        document.findFile("Share files").createFile("noMedia/noMedia", ".nomedia");
                                    }
                                }
                            }
                        }

                        // No directory matched the phone name, so its chain is created here.
                        if (!phoneExist) {
                            Timber.d("[Morgan] phone folder not exist");
                            documentFile.createDirectory(getPhoneName(context));
                            documentFile.findFile(getPhoneName(context)).createDirectory("Share files");
                            documentFile.findFile(getPhoneName(context)).findFile("Share files").createFile("noMedia/noMedia", ".nomedia");
                        }
                    }
                }
            }
        }

        if (!qicoExist) {
            // qicoExist is false only when no directory named "qico direct" was seen; if a
            // non-directory entry has that name, findFile finds it and nothing is created.
            if (qicoFolder.findFile("qico direct") == null) {
                Timber.d("[Morgan] qico folder not exist");
                qicoFolder.createDirectory("qico direct");
                qicoFolder.findFile("qico direct").createDirectory(getPhoneName(context));
                qicoFolder.findFile("qico direct").findFile(getPhoneName(context)).createDirectory("Share files");
                qicoFolder.findFile("qico direct").findFile(getPhoneName(context)).findFile("Share files").createFile("noMedia/noMedia", ".nomedia");
            }
        }
    }

    /**
     * The Bluetooth adapter name becomes the folder name. Without a Bluetooth service or adapter, or
     * with the adapter off, it falls back to "unknown device", so the same phone can write into two
     * different folders.
     */
    private String getPhoneName(Context context) {
        String phoneName = "unknown device";

        BluetoothManager bluetoothManager = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (null == bluetoothManager) {
            return phoneName;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (null == bluetoothAdapter || false == bluetoothAdapter.isEnabled()) {
            return phoneName;
        }

        phoneName = bluetoothAdapter.getName();
        return phoneName;
    }

    /**
     * Holds no state of its own; each method posts one connector call to mHandler, and values are
     * captured when the call is posted.
     */
    private class ShareProgressIndicator {
        void start() {
            mHandler.post(() -> {
                IServiceConnector connector = getPscSession().getServiceConnector();
                connector.setTransferType(TransferModel.TransferType.Share);
                connector.setTransferState(TransferModel.TransferState.Init);
            });
        }

        void transfer() {
            mHandler.post(() -> {
                getPscSession().getServiceConnector().setTransferState(TransferModel.TransferState.Transfer);
            });
        }

        void close() {
            // Logs at once, while notifyTaskComplete runs later on the main thread.
            Timber.d("close");
            mHandler.post(() -> {
                getPscSession().getServiceConnector().notifyTaskComplete();
            });
        }

        void setTotalBytes(long totalBytes) {
            mHandler.post(() -> {
                getPscSession().getServiceConnector().setShareTotalBytes(totalBytes);
            });
        }

        void setTransferredBytes(long transferredBytes) {
            mHandler.post(() -> {
                getPscSession().getServiceConnector().setShareTransferredBytes(transferredBytes);
            });
        }
    }
}
