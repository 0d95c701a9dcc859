/*
 * Runs the file-exist query of a backup in three steps. init makes an empty header file in the
 * cache folder. generateScanHeader refreshes the media records and writes an encrypted JSON
 * request for the enabled photo and video sources into that file. sendScanRequest streams the file
 * to the server and turns the reply code into a task result. The steps must run in this order,
 * since each reads the file the one before made and sendScanRequest takes the count
 * generateScanHeader returns; mHeaderBuilder carries the file and counts between them.
 */
package com.alverio.qicoDirect.task.socket;

import android.content.Context;
import android.os.SystemClock;
import android.util.JsonWriter;
import android.util.Pair;

import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.database.SourceType;
import com.alverio.qicoDirect.socket.SocketJson;
import com.alverio.qicoDirect.utility.ContactInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

@SuppressWarnings("DuplicatedCode")
class CompareRecord implements AutoCloseable {

    /**
     * Holds the header file and the total, changed and unchanged counts shared by every step and
     * reported by toString.
     */
    private final HeaderBuilderResult mHeaderBuilder = new HeaderBuilderResult();
    private final StorageStatus mStorageStatus;

    private final ScanHeaderFileBuilder mScanHeaderBuilder;
    private final ScanResponseCallback mScanResponseParser;

    private final String mTempHeaderFileName;

    private final Context mContext;
    private final String mPhoneToken;
    private final String mEncryptUuid;
    private final ContactInfo mContactInfo;
    private final BackupRepository mBackupRepository;


    /**
     * Set from the server reply only for codes 0 to 2; stays false when the reply is an error code
     * or the send fails.
     */
    private boolean mIsNeedBackupContacts = false;

    CompareRecord(Context context, String phoneToken, String encryptUuid, ContactInfo contactInfo, BackupRepository backupRepository, String tempHeaderFileName, ScanHeaderFileBuilder scanHeaderFileBuilder, StorageStatus storageStatus, ScanResponseCallback scanResponseCallback) {
        mContext = context;
        mPhoneToken = phoneToken;
        mEncryptUuid = encryptUuid;
        mContactInfo = contactInfo;
        mBackupRepository = backupRepository;

        mStorageStatus = storageStatus;

        mTempHeaderFileName = tempHeaderFileName;
        mScanHeaderBuilder = scanHeaderFileBuilder;
        mScanResponseParser = scanResponseCallback;
    }

    /**
     * Returns Internal when the file cannot be created, otherwise None. A file left by an earlier
     * run is deleted first, because createNewFile returns false for an existing file and would
     * make init fail.
     */
    TaskResultCode init(Context context) {

        File cacheFolder = context.getCacheDir();

        mHeaderBuilder.setHeaderFile(new File(cacheFolder, mTempHeaderFileName));

        if (mHeaderBuilder.getHeaderFile().exists()) {
            deleteTempFile("delete temp file fail.");
        }

        try {

            if (!mHeaderBuilder.getHeaderFile().createNewFile()) {

                Timber.d("create temp file fail.");

                return TaskResultCode.Internal;
            }

        } catch (IOException e) {
            Timber.d(e);

            return TaskResultCode.Internal;
        }

        return TaskResultCode.None;
    }

    /**
     * Returns None with the count of files written on success, Manual with a null count on
     * interruption or a runtime exception while writing, and Internal with a null count otherwise.
     */
    Pair<TaskResultCode, Integer> generateScanHeader(IEncryptCipher encryptCipher, SocketTaskWrapperBackup.BackupProgressIndicator backupProgressIndicator) throws InterruptedException {

        try {

            // The server UUID records are emptied before the media store task runs; an
            // ExecutionException from either step returns Internal without touching the header
            // file.
            mBackupRepository.clearServerUuidRecordList();

            new BackupMediaStoreTask(mContext, mBackupRepository, mPhoneToken, mStorageStatus, backupProgressIndicator).build();

        } catch (ExecutionException e) {
            Timber.d(e);
            return new Pair<>(TaskResultCode.Internal, null);
        }

        backupProgressIndicator.buildScanHeader();

        try (FileOutputStream fileOutputStream = new FileOutputStream(mHeaderBuilder.getHeaderFile())) {

            // JSON text goes through the writer into the encoder, which encrypts it with the given
            // cipher before the bytes reach the file.
            try (EncoderOutputStream encoderOutputStream = new EncoderOutputStream(fileOutputStream, encryptCipher)) {

                try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(encoderOutputStream)) {

                    // Stays 0 when neither photo nor video is enabled, in which case only the
                    // header and info objects are written.
                    int fileCount = 0;

                    try (JsonWriter writer = new JsonWriter(outputStreamWriter)) {

                        SocketJson.FileExistQuery.RequestHeader.writeObject(writer, Long.toString(SystemClock.uptimeMillis()));

                        SocketJson.FileExistQuery.RequestHeader.Info.writeObject(writer, mEncryptUuid, true, mContactInfo.isValidMd5(), mContactInfo.getMd5());

                        if (mStorageStatus.isOptionEnablePhoto()) {

                            fileCount += mScanHeaderBuilder.createHeaderFile(SourceType.Photo, writer);

                        }

                        if (mStorageStatus.isOptionEnableVideo()) {

                            fileCount += mScanHeaderBuilder.createHeaderFile(SourceType.Video, writer);

                        }

                        // Info is closed before the outer header, the reverse of the order they
                        // were opened, so the JSON nests correctly.
                        SocketJson.FileExistQuery.RequestHeader.Info.completeObject(writer);
                        SocketJson.FileExistQuery.RequestHeader.completeObject(writer);

                        writer.flush();
                    }

                    // Leaving the try-with-resources has closed the JsonWriter and with it every
                    // writer and stream it wraps, so whatever the encoder emits on close is in the
                    // file before its encrypted byte count is compared with the file length.
                    long headerFileSize = encoderOutputStream.getEncryptedSize();

                    Timber.d("%s, %s", headerFileSize, mHeaderBuilder.getHeaderFile().length());

                    // When the counts differ, for example 4096 counted but 4080 on disk, the file
                    // is deleted and not sent.
                    if (headerFileSize != mHeaderBuilder.getHeaderFile().length()) {

                        deleteTempFile("length mismatched");

                        return new Pair<>(TaskResultCode.Internal, null);
                    }

                    return new Pair<>(TaskResultCode.None, fileCount);
                }
            }

        } catch (RuntimeException | InterruptedException e) {

            Timber.d(e);

            deleteTempFile("interrupt");

            return new Pair<>(TaskResultCode.Manual, null);

        } catch (Throwable tr) {

            Timber.d(tr);

            deleteTempFile("exception");

            return new Pair<>(TaskResultCode.Internal, null);
        }

    }

    /**
     * Any failure result from the send is returned unchanged, and a missing reply header gives
     * Internal. Codes -2 and -1 report a client error and end the task as Complete. Codes 0 to 2
     * fill in the counts and return None, and any other code gives Internal. An IOException on the
     * header file also gives Internal.
     */
    TaskResultCode sendScanRequest(ServerConnection.Backup backup, int fileCount) throws InterruptedException {

        try (FileInputStream fileInputStream = new FileInputStream(mHeaderBuilder.getHeaderFile());
             FileChannel fileChannel = fileInputStream.getChannel()) {

            Pair<TaskResultCode, SocketJson.FileExistQuery.ResponseHeader> result = backup.sendScanFile(fileChannel, mHeaderBuilder.getHeaderFile().length(), mScanResponseParser);

            if (result.first != TaskResultCode.None) {
                return result.first;
            }

            if (result.second == null) {
                Timber.e("header null");
                return TaskResultCode.Internal;
            }

            SocketJson.FileExistQuery.ResponseHeader scanResponseHeader = result.second;

            int code = scanResponseHeader.getCode();

            switch (code) {

                // folder not found or inaccessible
                case -2: {
                    Timber.e("CODE_FOLDER_NOT_FOUND_OR_INACCESSIBLE, %s", scanResponseHeader.getMessage());
                    backup.sendClientErrorReport(2);
                    return TaskResultCode.Complete;
                }

                // server side error
                case -1: {
                    Timber.e("CODE_ERROR , %s", scanResponseHeader.getMessage());
                    backup.sendClientErrorReport(0);
                    return TaskResultCode.Complete;
                }

                // no / partial / full difference
                case 0:
                case 1:
                case 2: {

                    mIsNeedBackupContacts = scanResponseHeader.isNeedBackupContacts();

                    // The total is always the number of files written into the header, whatever
                    // the code.
                    mHeaderBuilder.setTotal(fileCount);

                    switch (scanResponseHeader.getCode()) {
                        case 0: {
                            Timber.d("CODE_CONTENT_NO_DIFFERENT, %d", fileCount);
                            // Code 0 means nothing changed, so unchanged equals the total and
                            // changed is not set.
                            mHeaderBuilder.setUnchanged(fileCount);
                            break;
                        }

                        case 1: {
                            Timber.d("CODE_CONTENT_PARTIALLY_DIFFERENT");

                            int changed;

                            try {
                                changed = mBackupRepository.readUuidListCountOfNotSent();
                            } catch (ExecutionException e) {
                                Timber.e(e);
                                return TaskResultCode.Internal;
                            }

                            // Unchanged is what remains after the entries not yet sent, e.g.
                            // fileCount 10 with 3 not sent gives changed 3 and unchanged 7.
                            int noChange = fileCount - changed;

                            mHeaderBuilder.setChanged(changed);
                            mHeaderBuilder.setUnchanged(noChange);
                            Timber.d("CODE_CONTENT_PARTIALLY_DIFFERENT, no change %d, changed %d", noChange, changed);
                            break;
                        }

                        case 2: {
                            Timber.d("CODE_CONTENT_ALL_DIFFERENT, %d", fileCount);
                            // Code 2 means every file is changed; unchanged is not set.
                            mHeaderBuilder.setChanged(fileCount);
                            break;
                        }
                    }

                    // These per-type counts are only logged, yet a failure reading either still
                    // turns the result into Internal.
                    if (mStorageStatus.isOptionEnablePhoto()) {

                        int photo_count;

                        try {
                            photo_count = mBackupRepository.readSimpleUuidListCountOfType(SourceType.Photo);
                        } catch (ExecutionException e) {
                            Timber.e(e);
                            return TaskResultCode.Internal;
                        }

                        Timber.d("--- phone total photo count, %s", photo_count);
                    }

                    if (mStorageStatus.isOptionEnableVideo()) {

                        int video_count;

                        try {
                            video_count = mBackupRepository.readSimpleUuidListCountOfType(SourceType.Video);
                        } catch (ExecutionException e) {
                            Timber.e(e);
                            return TaskResultCode.Internal;
                        }

                        Timber.d("--- phone total video count, %s", video_count);
                    }

                    return TaskResultCode.None;
                }

                default: {
                    return TaskResultCode.Internal;
                }
            }

        } catch (IOException e) {
            Timber.d(e);
            return TaskResultCode.Internal;
        }

    }

    /**
     * The message is logged only when the delete fails.
     */
    private void deleteTempFile(String s) {
        if (!mHeaderBuilder.getHeaderFile().delete()) {
            Timber.d("delete temp file, %s", s);
        }
    }

    /**
     * Does nothing, so after a successful run the header file stays in the cache folder until the
     * next init deletes it.
     */
    @Override
    public void close() {
        // ignore
    }

    @Override
    public String toString() {
        return "CompareRecord{" +
                "mTotal=" + mHeaderBuilder.getTotal() +
                ", mUnchanged=" + mHeaderBuilder.getUnchanged() +
                ", mChanged=" + mHeaderBuilder.getChanged() +
                '}';
    }
}
