package com.alverio.qicoDirect.task.socket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.IServiceConnector;
import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.SQLiteDataBaseHelper;
import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.task.TransferModel;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Backs up MediaStore photos and videos to the drive tree chosen by the user, under "qico
 * direct/<phone name>/Media files/<year>". Progress goes to the service connector through the
 * main-thread handler.
 */
public class SocketTaskWrapperBackFileToQicoDrive extends SocketTaskWrapper implements Runnable {

    private final BackupProgressIndicator indicator = new BackupProgressIndicator();
    private final Handler mHandler;
    private final Pattern mPattern = Pattern.compile("(.*)(\\.[^.]*)");
    private final String mPhoneToken;
    @Inject
    BackupRepository mBackupRepository;
    /**
     * Three helpers over the same "MyList.db", one per table. MyTable holds the media list,
     * qicoReaderTable holds names of files already on the drive, and localPhoneLatestTable holds
     * the current MediaStore ids.
     */
    SQLiteDataBaseHelper mDBHelper1;
    SQLiteDataBaseHelper mDBHelper2;
    SQLiteDataBaseHelper mDBHelper3;
    /**
     * Holds "photos/videos" copied in the last run. close() splits this on "/" and reads both
     * halves, so it must keep that form; "0/0" covers a run that never copies.
     */
    String backupFileCount = "0/0";

    SocketTaskWrapperBackFileToQicoDrive(IPscSession session) {
        super(session, ITaskWrapper.TaskId.BackupFileToDrive, ITaskWrapper.TaskPriority.PriorityMedium);

        ((PscApplication) session.getApplication()).getApplicationComponent().inject(this);

        mHandler = session.getMainThreadHandler();
        mPhoneToken = session.getHost().getPhoneToken();

        mDBHelper1 = new SQLiteDataBaseHelper(getPscSession().getContext(), "MyList.db", null, 1, "MyTable");
        mDBHelper2 = new SQLiteDataBaseHelper(getPscSession().getContext(), "MyList.db", null, 1, "qicoReaderTable");
        mDBHelper3 = new SQLiteDataBaseHelper(getPscSession().getContext(), "MyList.db", null, 1, "localPhoneLatestTable");
    }

    @Override
    public void initTask() {
        super.initTask();

        Timber.d("START_BACKUP");
        // The peer is told a transfer starts before the indicator posts the Init state.
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStart();
        indicator.start();
    }

    @Override
    public void onComplete() {
        super.onComplete();

        // onComplete and onCancelled share the same teardown. They release peer resources, stop
        // the transfer, post "End", then close(), which shows the toast built from
        // backupFileCount.
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendClearUpResource();
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStop();
        indicator.setBackupProgressStatue("End");

        indicator.close();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();

        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendClearUpResource();
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStop();
        indicator.setBackupProgressStatue("End");

        indicator.close();
    }

    @Override
    public void run() {
        // The backup runs from taskEntry; this Runnable entry does nothing.
        return;
    }

    @Override
    public Object taskEntry() {
        indicator.setBackupProgressStatue("Start");

        DocumentFile qicoDriveDocumentFile = DocumentFile.fromTreeUri(getPscSession().getContext(),
                Uri.parse(PreferenceUtility.getQicoDriveDir(getPscSession().getContext())));
        // The drive layout is checked and qicoReaderTable filled first, then
        // localPhoneLatestTable. Only after both are filled is the copy list taken.
        checkBackupFolder(getPscSession().getContext(), qicoDriveDocumentFile);

        if (mDBHelper2.checkTable()) {
            Timber.d("checkBackupFolder done : %s", mDBHelper2.showAll().size());
        }


        checkWithLocalFile(getPscSession().getContext());

        if (mDBHelper3.checkTable()) {
            Timber.d("checkWithLocalFile done : %s", mDBHelper3.showAll().size());
        }


        try {
            backupFileCount = loadMediaStorePhotoId();
        } finally {
            // This runs whether the loop finishes, stops or throws. It resets the stop flag so the
            // next run does not stop at once, zeroes the progress, and empties both scratch tables
            // so the next run rebuilds them.
            PreferenceUtility.setBackupStopFlagForQicoReader(getPscSession().getContext(), false);
            indicator.setBackupProgressStatue("0/0,0/0,0");
            if (mDBHelper2.checkTable()) {
                mDBHelper2.deleteAll();
            }
            if (mDBHelper3.checkTable()) {
                mDBHelper3.deleteAll();
            }
        }
        return null;
    }

    /**
     * Copies each pending entry to the drive and returns "photos/videos" copied. For example, 3
     * photos and 2 videos give "3/2". Both counters start at 1, so the copied count is counter -
     * 1.
     */
    private String loadMediaStorePhotoId() {
        Timber.d("loadMediaStorePhotoId");
        Context context = getPscSession().getContext();

        DocumentFile qicoDriveDocumentFile = DocumentFile.fromTreeUri(context, Uri.parse(PreferenceUtility.getQicoDriveDir(context)));

        ArrayList<HashMap<String, String>> uriFromInitBackupFileList;
        int backupFileCount = 0;
        // A stored flag of 0 selects the full comparison; anything else goes to the "2" queries.
        // The flag is the Date string saved by copyFile, so it must parse as a long, or this
        // throws NumberFormatException.
        long lastTimeFlag = Long.parseLong(PreferenceUtility.getLastTimeFlag(context));
        Timber.d("[Dana] lastTimeFlag = %s", lastTimeFlag);

        int photoNumber;
        int videoNumber;
        if (lastTimeFlag == 0) {
            uriFromInitBackupFileList = mDBHelper1.compareTable();
            backupFileCount = uriFromInitBackupFileList.size();
            photoNumber = mDBHelper1.getPhotoNumber().size();
            videoNumber = mDBHelper1.getVideoNumber().size();
        } else {
            uriFromInitBackupFileList = mDBHelper1.compareTable2(Long.toString(lastTimeFlag));
            backupFileCount = uriFromInitBackupFileList.size();
            photoNumber = mDBHelper1.getPhotoNumber2(Long.toString(lastTimeFlag)).size();
            videoNumber = mDBHelper1.getVideoNumber2(Long.toString(lastTimeFlag)).size();
        }

        Timber.d("[Dana] photoNumber = %d, videoNumber= %d", photoNumber, videoNumber);


        int photo = 1;
        int video = 1;
        String fileName;
        Timber.d("[Dana] need to backup file number = %d", backupFileCount);

        // The progress format is "photosDone/photoTotal,videosDone/videoTotal,total", e.g.
        // "0/5,0/3,8" at the start.
        indicator.setBackupProgressStatue("0/" + photoNumber + "," + "0/" + videoNumber
                + "," + backupFileCount);


        for (int i = 0; i < uriFromInitBackupFileList.size(); i++) {
            // The stop flag is read before each file, so a stop takes effect between files, never
            // during a copy.
            if (PreferenceUtility.getBackupStopFlagForQicoReader(context)) {
                break;
            }

            // Fields are cut out of HashMap.toString(). This relies on the order MediaId,
            // FileType, FileName, Uri, Date at comma positions 0-4, and on no value holding a
            // comma.
            fileName = uriFromInitBackupFileList.get(i).toString().split(",")[2].split("FileName=")[1];
            String thumbUriString = uriFromInitBackupFileList.get(i).toString().split(",")[3].split("Uri=")[1];

            // The folder name is "20" plus the first four characters of Date; a Date starting
            // "2305" gives "202305".
            String yearOfTime = "20" + uriFromInitBackupFileList.get(i).toString().split(",")[4].split("Date=")[1].replace("}", "").substring(0, 4);
            String dateOfTime = uriFromInitBackupFileList.get(i).toString().split(",")[4].split("Date=")[1].replace("}", "");

            DocumentFile destDocumentFile = null;
            // "qico direct", the phone folder and "Media files" must already exist, since findFile
            // returns null otherwise. The year folder is created on first use.
            if (qicoDriveDocumentFile.findFile("qico direct").findFile(getPhoneName(context)).findFile("Media files").findFile(yearOfTime) == null) {
                destDocumentFile = qicoDriveDocumentFile.findFile("qico direct").findFile(getPhoneName(context)).findFile("Media files").createDirectory(yearOfTime)
                        .createFile(getMimeType(Uri.parse(thumbUriString), context), fileName);

            } else {
                destDocumentFile = qicoDriveDocumentFile.findFile("qico direct").findFile(getPhoneName(context)).findFile("Media files").findFile(yearOfTime)
                        .createFile(getMimeType(Uri.parse(thumbUriString), context), fileName);
            }

            // On a full copy this also saves the entry's Date as the last-time flag, which the
            // next run passes to the "2" queries.
            copyFile(Uri.parse(thumbUriString),
                    destDocumentFile.getUri(), context,
                    uriFromInitBackupFileList.get(i).toString().split(",")[0].replace("{MediaId=", ""), dateOfTime);

            // Only FileType "photo" counts as a photo; any other value counts as a video. The
            // post-increment puts this file in the shown count.
            if (uriFromInitBackupFileList.get(i).toString().split(",")[1].split("FileType=")[1].equals("photo")) {
                Timber.d("photo");
                indicator.setBackupProgressStatue(photo++ + "/" + photoNumber + "," + (video - 1)
                        + "/" + videoNumber + "," + backupFileCount);
            } else {
                Timber.d("video");
                indicator.setBackupProgressStatue((photo - 1) + "/" + photoNumber + "," + video++
                        + "/" + videoNumber + "," + backupFileCount);
            }
        }
        return (photo - 1) + "/" + (video - 1);
    }

    /**
     * Records every image and video id now in MediaStore into localPhoneLatestTable, with
     * placeholder text in the other columns.
     */
    private void checkWithLocalFile(Context context) {
        Timber.d("checkWithLocalFile");
        final String[] imgProjection = new String[]{MediaStore.Images.Media._ID};
        final String[] vidProjection = new String[]{MediaStore.Video.Media._ID};
        Cursor imageCursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgProjection, null, null, null);

        if (imageCursor != null) {
            try {
                int idColumn = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
                for (boolean c = imageCursor.moveToFirst(); c; c = imageCursor.moveToNext()) {
                    long id = imageCursor.getLong(idColumn);

                    // If the table is missing, rows are skipped without notice.
                    if (mDBHelper3.checkTable()) {
                        mDBHelper3.addData(id, "empty file name", "empty date", "empty uri", "empty fileType");
                    }
                }
            } finally {
                imageCursor.close();
            }
        }

        Cursor videoCursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vidProjection, null, null, null);

        if (videoCursor != null) {
            try {
                // Images and Video _ID are both BaseColumns._ID ("_id"), so this index is right
                // for the video cursor.
                int idColumn = videoCursor.getColumnIndex(MediaStore.Images.Media._ID);
                for (boolean c = videoCursor.moveToFirst(); c; c = videoCursor.moveToNext()) {
                    long id = videoCursor.getLong(idColumn);

                    if (mDBHelper3.checkTable()) {
                        mDBHelper3.addData(id, "empty file name", "empty date", "empty uri", "empty fileType");
                    }
                }
            } finally {
                videoCursor.close();
            }
        }
    }


    /**
     * Copies the source, opened by its filesystem path, into the new destination document. The
     * last-time flag moves only after the whole file is written and flushed. With no path, the
     * empty destination just created is deleted and the entry is dropped from MyTable. On
     * IOException the flag stays where it was.
     */
    private void copyFile(Uri uri1, Uri uri2, Context context, String mediaId, String date) {
        Timber.d("copyFile, destUri = %s", uri2.toString());
        try {
            byte[] b = new byte[1];

            String path = getPath(uri1, context);
            if (path != null) {
                File f1 = new File(path);

                BufferedInputStream in = new BufferedInputStream(new FileInputStream(f1));
                BufferedOutputStream out = new BufferedOutputStream(context.getContentResolver().openOutputStream(uri2));
                long length;
                length = f1.length();
                Timber.d("copy %d bytes to file", length);
                while (in.read(b) != -1) {
                    out.write(b);
                }
                out.flush();
                PreferenceUtility.setLastTimeFlag(context, date);
                in.close();
                out.close();
            } else {

                Timber.d("source file %s not exist", uri1);
                DocumentsContract.deleteDocument(context.getContentResolver(), uri2);
                mDBHelper1.deleteByIdEZ(mediaId);
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("using: java UseFileStream src des");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the DATA column, the file path, of the first row. Returns null if the query gives a
     * null cursor or no rows.
     */
    public String getPath(Uri uri, Context context) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * Returns the SIZE column as text, so checkBackupFolder compares sizes as strings. Returns
     * null with no rows.
     */
    public String getSize(Uri contentUri, Context context) {
        String[] projection = {MediaStore.Images.Media.SIZE};
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            cursor.moveToFirst();
            String size = cursor.getString(column_index);
            cursor.close();
            return size;
        }
        return null;
    }

    /**
     * Content URIs ask the resolver; other URIs map the lowercased file extension. Either way the
     * result may be null.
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

    private void checkBackupFolder(Context context, DocumentFile qicoDriveFolder) {
        Timber.d("checkBackupFolder: %s", qicoDriveFolder);
        boolean qicoFolderEnable = false;
        boolean phoneFolderEnable = false;
        boolean backupFolderEnable = false;
        DocumentFile[] files = qicoDriveFolder.listFiles();
        for (DocumentFile file1 : files) {
            if (PreferenceUtility.getBackupStopFlagForQicoReader(context)) {
                Timber.d("[Dana] getBackupStopFlagForQicoReader = true");
                break;
            }
            if (file1.isDirectory() && Objects.equals(file1.getName(), "qico direct")) {
                Timber.d("[Dana] qicoReader folder exist");
                qicoFolderEnable = true;

                if ((file1.listFiles().length != 0)) {
                    for (DocumentFile file2 : file1.listFiles()) {
                        if (PreferenceUtility.getBackupStopFlagForQicoReader(context)) {
                            break;
                        }
                        if (file2.isDirectory() && Objects.equals(file2.getName(), getPhoneName(context))) {
                            Timber.d("[Dana] phone folder exist");
                            phoneFolderEnable = true;

                            if ((file2.listFiles().length != 0)) {
                                for (DocumentFile file3 : file2.listFiles()) {
                                    if (PreferenceUtility.getBackupStopFlagForQicoReader(context)) {
                                        break;
                                    }
                                    if (file3.isDirectory() && Objects.equals(file3.getName(), "Media files")) {
                                        Timber.d("[Dana] Backup folder exist");
                                        backupFolderEnable = true;

                                        for (DocumentFile file4 : file3.listFiles()) {
                                            for (DocumentFile file5 : file4.listFiles()) {
                                                Timber.d("[Dana] %s", file5.getName());
//check qico file's length
                                                Timber.d("[Dana] check size");
                                                ArrayList<HashMap<String, String>> uriFromInitBackupFileList = mDBHelper1.searchByFileName(file5.getName());

                                                Timber.d("[Dana] uriFromInitBackupFileList : %s", uriFromInitBackupFileList.toString());
                                                String itemUri = null;

                                                if (!uriFromInitBackupFileList.toString().equals("[]")) {
                                                    itemUri = uriFromInitBackupFileList.toString().substring(6).replace("}]", "");
                                                    String uriSize = getSize(Uri.parse(itemUri), context);
                                                    Timber.d("[Dana] origin size = %s", uriSize);

                                                    String qicoSize = getSize(file5.getUri(), context);
                                                    Timber.d("[Dana] backup size = %s", qicoSize);
                                                    if (uriSize != null && uriSize.equals(qicoSize)) {
                                                        Timber.d("[Dana] already backup");
                                                        if (mDBHelper2.checkTable()) {
                                                            // The id is 0 because only the file name is recorded
                                                            // here.
                                                            mDBHelper2.addData(0, file5.getName(), "empty date", "empty uri", "empty fileType");
                                                        } else {
                                                            Timber.d("[Dana] qicoReaderTable not exist");
                                                        }

                                                    } else {
                                                        Timber.d("[Dana] backup again");
                                                        file5.delete();
                                                    }
                                                } else {
                                                    Timber.d("redundant file");
                                                }
                                            }
                                        }
                                        // A ".nomedia" file keeps Android media scanners from
                                        // indexing the backup copies.
                                        if (file2.findFile("Media files").findFile(".nomedia") == null) {
                                            file2.findFile("Media files").createFile("noMedia/noMedia", ".nomedia");
                                        }

                                    }
                                }
                                // No "Media files" was found among the phone folder's children.
                                if (!backupFolderEnable) {
                                    file2.createDirectory("Media files");
                                    file2.findFile("Media files").createFile("noMedia/noMedia", ".nomedia");
                                }
                            } else {
                                file2.createDirectory("Media files");
                                file2.findFile("Media files").createFile("noMedia/noMedia", ".nomedia");
                            }
                        }
                    }

                    // "qico direct" has children, but none is a folder for this phone name.
                    if (!phoneFolderEnable) {
                        Timber.d("[Dana] phone folder not exist");
                        file1.createDirectory(getPhoneName(context));
                        file1.findFile(getPhoneName(context)).createDirectory("Media files");
                        file1.findFile(getPhoneName(context)).findFile("Media files").createFile("noMedia/noMedia", ".nomedia");
                    }
                } else {
                    Timber.d("[Dana] phone folder not exist");
                    file1.createDirectory(getPhoneName(context));
                    file1.findFile(getPhoneName(context)).createDirectory("Media files");
                    file1.findFile(getPhoneName(context)).findFile("Media files").createFile("noMedia/noMedia", ".nomedia");
                }
            }
        }

        // If "qico direct" is missing, nothing is created at the drive root; the user is only told
        // to replug.
        if (!qicoFolderEnable) {
            if (qicoDriveFolder.findFile("qico direct") == null) {
                Timber.d("[Dana] qico folder not exist");
                Toast.makeText(getPscSession().getContext(), "Can't detect SD card, please replug qico reader", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The Bluetooth adapter name names the per-phone folder. "unknown device" is used when the
     * service or adapter is absent or Bluetooth is off, so one phone can map to two folders
     * depending on Bluetooth state.
     */
    private String getPhoneName(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return "unknown device";
        }
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return "unknown device";
        }

        return bluetoothAdapter.getName();
    }

    /**
     * Every update is posted to the main-thread handler, so calls from the task thread reach the
     * service connector in call order on the main thread.
     */
    class BackupProgressIndicator {

        void start() {
            Timber.d("start");
            mHandler.post(() -> {
                IServiceConnector serviceConnector = getPscSession().getServiceConnector();

                serviceConnector.setTransferType(TransferModel.TransferType.Backup);
                serviceConnector.setTransferState(TransferModel.TransferState.Init);
                serviceConnector.setStorageStatus(getStorageStatus());
            });
        }

        void close() {
            Timber.d("close");
            mHandler.post(() -> {
                getPscSession().getServiceConnector().notifyTaskComplete();
                // backupFileCount is read when this post runs, not when close() is called.
                Toast.makeText(getPscSession().getContext(), "Backup " + backupFileCount.split("/")[0] + " photo and " + backupFileCount.split("/")[1] + " video.", Toast.LENGTH_SHORT).show();

            });

        }

        void setTotalBytesPhoto(long totalBytes) {
            mHandler.post(()
                    -> getPscSession().getServiceConnector().setBackupPhotoTotalBytes(totalBytes));
        }

        void setTransferredBytesPhoto(long bytesSent) {
            mHandler.post(()
                    -> getPscSession().getServiceConnector().setBackupPhotoTransferredBytes(bytesSent));
        }

        void setBackupProgressStatue(String bytesSent) {
            Timber.d("setBackupProgressStatue");
            mHandler.post(()
                    -> getPscSession().getServiceConnector().setBackupProgressStatue(bytesSent));
        }

        void setTotalBytesVideo(long totalBytes) {
            mHandler.post(()
                    -> getPscSession().getServiceConnector().setBackupVideoTotalBytes(totalBytes));
        }

        void setTransferredBytesVideo(long bytesSent) {
            mHandler.post(()
                    -> getPscSession().getServiceConnector().setBackupVideoTransferredBytes(bytesSent));
        }
    }
}
