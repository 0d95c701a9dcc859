/*
 * Downloads files from a PC over a socket connection into a folder under the public Downloads
 * directory. taskEntry opens a ServerConnection, then runTaskLoop fetches the file list;
 * FetchFileCallback stores that list in the repository in batches, and the loop reads it back in
 * pages and streams each file into a newly created local file, checking the received byte count
 * against the listed size. Per-file status and progress go to the repository and the service
 * connector as posts on mHandler. mTotalTransferred adds up the bytes of finished files so each
 * file's callback can report a running total. initTask runs first and onComplete or onCancelled
 * runs last: they send start and stop messages to the storage monitor, open and close the progress
 * indicator, and the closing calls show a notification with the total and transferred counts.
 */
package com.alverio.qicoDirect.task.socket;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Pair;

import com.alverio.qicoDirect.IHost;
import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.IServiceConnector;
import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.database.FetchFileEntity;
import com.alverio.qicoDirect.database.FetchFileRepository;
import com.alverio.qicoDirect.database.FetchStatus;
import com.alverio.qicoDirect.socket.SocketJson;
import com.alverio.qicoDirect.socket.SocketKey;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.task.TransferModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedTransferQueue;

import javax.inject.Inject;

import lombok.SneakyThrows;
import timber.log.Timber;

public class SocketTaskWrapperGetPcFile extends SocketTaskWrapper {
    /**
     * One value serves as both the batch size for inserting list entries and the page size for
     * reading them back, so changing it changes both.
     */
    private static final int CHUNK_SIZE = 800;

    /**
     * Supplies the counts for the closing notification. init runs only inside runTaskLoop, so if
     * the connection fails, both counts stay at their initial 0.
     */
    private final TransferFileManager mTransferFileManager = new TransferFileManager();
    private final FetchFileCallback mFetchFileCallback = new FetchFileCallback();

    /**
     * Package-visible so the injector can assign it directly; it must be set before initTask
     * clears the repository, which is why the constructor injects.
     */
    @Inject
    FetchFileRepository mFetchFileRepository;

    private final Handler mHandler;
    private final LinkedTransferQueue<Uri> mScannerQueue = new LinkedTransferQueue<>();

    private final GetPcFileProgressIndicator indicator;

    /**
     * Sum of the sizes of files that were fully received and acknowledged. Example: after files of
     * 100 and 250 bytes it holds 350, and 40 bytes into a third file the indicator shows 390.
     */
    private long mTotalTransferred = 0L;

    private ServerConnection mServerConnection;

    SocketTaskWrapperGetPcFile(IPscSession pscSession) {
        super(pscSession, ITaskWrapper.TaskId.GetPcFile, ITaskWrapper.TaskPriority.PriorityMedium);

        ((PscApplication) pscSession.getApplication())
                .getApplicationComponent()
                .inject(this);

        mHandler = pscSession.getMainThreadHandler();
        this.indicator = new GetPcFileProgressIndicator();
    }

    @Override
    public void initTask() {
        super.initTask();

        Timber.d("START_GET_PC_FILE");

        // Clearing the repository drops any list left from an earlier run, so the counts read
        // later cover only this run.
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStart();
        mFetchFileRepository.clearFetchFileEntityList();

        indicator.start();
    }

    @Override
    public void onComplete() {
        super.onComplete();

        // onCancelled repeats the same teardown, so both exit paths release resources, stop the
        // transfer and report the counts.
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendClearUpResource();
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStop();

        getPscSession().getHost().getUserNotification().showNotificationForTransferFileFromPcToPhone(
            mTransferFileManager.getTotalCount(),
            mTransferFileManager.getTransferredCount()
        );

        indicator.close();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();

        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendClearUpResource();
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendFileTransferStop();

        getPscSession().getHost().getUserNotification().showNotificationForTransferFileFromPcToPhone(
            mTransferFileManager.getTotalCount(),
            mTransferFileManager.getTransferredCount()
        );

        indicator.close();
    }

    private static String getFolderName(Context context) {
        return context.getString(R.string.text_folder_name);
    }

    /**
     * Always returns null: on connect failure, after the loop, and even when the loop reports an
     * error, because the result code of runTaskLoop is discarded. Connect exceptions are only
     * logged and count as a failed connect.
     */
    @Override
    public Object taskEntry() throws InterruptedException, UnknownHostException {
        IHost host = getPscSession().getHost();

        boolean connectResult = false;

        try {
            InetSocketAddress serverAddress = getServerAddress();
            byte[] sharedSecret = SocketKey.getInstance().getSharedSecret();

            mServerConnection = new ServerConnection(serverAddress, host.getEncryptUuid(), sharedSecret);

            try {
                connectResult = mServerConnection.connect();
            } catch (IoTimeoutException e) {
                Timber.d(e);
            } catch (IOException e) {
                Timber.d(e);
            }

            if (!connectResult) {
                Timber.d("Unable to connect");
                return null;
            }

            host.getUserNotification().showNotificationForTransferFileGetPcFile();

            runTaskLoop();
        } finally {
            if (mServerConnection != null) {
                mServerConnection.close();
                mServerConnection = null;
            }

            mFetchFileRepository.clearFetchFileEntityList();
        }

        return null;
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from the connection calls propagate without
     * being declared; they reach taskEntry, whose finally block still cleans up.
     */
    @SneakyThrows
    private TaskResultCode runTaskLoop() throws InterruptedException {
        ServerConnection.PcFile pcFileRequest = mServerConnection.getPcFile();

        // 取得PC端的檔案清單
        TaskResultCode resultCode = pcFileRequest.fetchFileList(mFetchFileCallback);

        // A failed list fetch returns its code before the folder is created or the indicator
        // enters the transfer state.
        if (resultCode != TaskResultCode.None) {
            return resultCode;
        }

        int fileNameListTotalCount;

        try {
            fileNameListTotalCount = mFetchFileRepository.readFetchFileEntityCount();
        } catch (ExecutionException e) {
            Timber.d(e);
            return TaskResultCode.Internal;
        }

        Timber.d("File list count, %s", fileNameListTotalCount);

        Context applicationContext = getPscSession().getApplication().getApplicationContext();
        File publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        File folder = new File(publicDirectory, getFolderName(applicationContext));
        // The result of mkdirs is only logged; if the folder is missing, createDownloadFile fails
        // later and the task ends with Internal.
        if (!folder.exists() && folder.mkdirs()) {
            Timber.d("Create Folder Success");
        }

        // init transfer file counters
        mTransferFileManager.init(fileNameListTotalCount);

        long totalBytes;
        try {
            totalBytes = mFetchFileRepository.readFetchFileTotalBytes();
        } catch (ExecutionException e) {
            return TaskResultCode.Internal;
        }

        indicator.setFetchFileTotalBytes(totalBytes);

        indicator.transfer();

        // index steps by CHUNK_SIZE and is passed as the offset with CHUNK_SIZE as the count. For
        // 2000 entries, the offsets are 0, 800 and 1600.
        for (int index = 0; index < fileNameListTotalCount; index += CHUNK_SIZE) {

            // A break inside the inner loop leaves only the current page, so this check is what
            // ends the outer loop after a non-None code.
            if (resultCode != TaskResultCode.None) {
                break;
            }

            List<FetchFileEntity> fetchFileEntityList;
            try {
                fetchFileEntityList = mFetchFileRepository.readFetchFileEntityList(index, CHUNK_SIZE);
            } catch (ExecutionException e) {
                Timber.d(e);
                return TaskResultCode.Internal;
            }

            for (FetchFileEntity fetchFileEntity : fetchFileEntityList) {

                Timber.d("start get pc file, %s", fetchFileEntity.getName());

                PcSendFileInfo pcSendFileInfo = new PcSendFileInfo(fetchFileEntity);

                // Resolving the name first keeps an existing download from being overwritten, by
                // adding a counter to the name.
                String originalFileName = pcSendFileInfo.getResolveFileName(applicationContext);

                File file;
                try {
                    // A null return (name outside the folder, or the file could not be deleted or
                    // created) and an IOException both end the whole task with Internal.
                    file = createDownloadFile(folder, originalFileName);
                } catch (IOException e) {
                    Timber.d("Unable to create file");
                    return TaskResultCode.Internal;
                }

                if (file == null) {
                    Timber.d("Unable to create file");
                    return TaskResultCode.Internal;
                }

                // The callback captures the total of earlier files now, before this file's bytes
                // are added.
                FetchFileStatusCallback fetchFileStatusCallback =
                    new FetchFileStatusCallback(fetchFileEntity, mTotalTransferred);

                Timber.d("file: %s", file);

                // The try-with-resources blocks close the channel and stream after each file,
                // including on every break.
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {

                    try (FileChannel fileChannel = fileOutputStream.getChannel()) {
                        Pair<TaskResultCode, Long> fileResult =
                            pcFileRequest.receiveFile(fetchFileEntity, fileChannel, fetchFileStatusCallback);

                        resultCode = fileResult.first;

                        if (resultCode != TaskResultCode.None) {
                            Timber.d("break code, %s", resultCode);
                            break;
                        }

                        // A null byte count leaves resultCode at None, so only the rest of this
                        // page is skipped and the outer loop goes on to the next page.
                        if (fileResult.second == null) {
                            break;
                        }

                        long transferredFileBytes = fileResult.second;

                        // Fewer bytes than the listed size: the partial file is deleted, marked
                        // Interrupt, and treated as Manual, which still sends transfer-complete
                        // unless isForceStop is true.
                        if (transferredFileBytes != fetchFileEntity.getSize()) {
                            Timber.d("Server transfer interrupted, %s/%s",
                                transferredFileBytes, fetchFileEntity.getSize());

                            if (file.exists()) {
                                Timber.d("delete incomplete file, %s, %s", originalFileName, file.delete());
                            }

                            fetchFileStatusCallback.updateFetchFileStatus(FetchStatus.Interrupt);

                            resultCode = TaskResultCode.Manual;
                            break;
                        }

                        // The Complete status is posted before the server is told, but the
                        // counters grow only after notifyServerFileComplete returns None.
                        fetchFileStatusCallback.updateFetchFileStatus(FetchStatus.Complete);

                        resultCode = pcFileRequest.notifyServerFileComplete(fetchFileEntity);
                        if (resultCode != TaskResultCode.None) {
                            break;
                        }

                        mTransferFileManager.increaseTransferredCount();
                        mTotalTransferred += fetchFileEntity.getSize();
                    }
                } catch (IOException ioException) {
                    Timber.d(ioException);
                    return TaskResultCode.Internal;
                }
            }
        }

        // Network and force-stopped Manual skip the completion message and return their code.
        // Every other code, None included, sends it with the total count as JSON, e.g.
        // {"Total":2000}, and returns that call's result.
        boolean notifyComplete = true;
        switch (resultCode) {
            case Network:
                notifyComplete = false;
                break;
            case Manual:
                if (isForceStop()) {
                    notifyComplete = false;
                }
                break;
        }

        return notifyComplete
            ? pcFileRequest.notifyTransferComplete(
            applicationContext.getString(R.string.toast_title_copy_from_pc_complete_notification),
            "{\"Total\":" + fileNameListTotalCount + "}"
        ) : resultCode;
    }

    /**
     * Comparing canonical paths rejects names such as "../x" that resolve outside dir. Appending
     * the separator keeps a sibling like "Folder2" from passing the prefix test for "Folder". An
     * existing file at the path is deleted and recreated. Any failure returns null.
     */
    private File createDownloadFile(File dir, String name) throws IOException {
        File file = new File(dir, name);

        String dirPath = dir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(dirPath + File.separator)) {
            Timber.d("file name outside folder.");
            return null;
        }

        if (file.exists()) {
            if (!file.delete()) {
                Timber.d("delete file fail.");
                return null;
            }
        }

        if (!file.createNewFile()) {
            Timber.d("create file fail.");
            return null;
        }

        return file;
    }

    /**
     * Buffers list entries and inserts a copy each time the buffer reaches CHUNK_SIZE, then clears
     * it. onComplete inserts the remainder, so for 1700 entries the inserts are 800, 800 and 100.
     * Without onComplete, the last partial batch is never stored.
     */
    private class FetchFileCallback implements FetchFileListResponse.IFetchFileCallback {
        private final List<FetchFileEntity> fetchFileEntityList = new LinkedList<>();

        FetchFileCallback() {

        }

        @Override
        public void onFileInfo(SocketJson.GetFileList.ResponseHeader.FileInfo fileInfo) {
            FetchFileEntity fetchFileEntity = new FetchFileEntity(fileInfo.getUuid(),
                fileInfo.getName(),
                fileInfo.getSize(),
                fileInfo.getDate(),
                fileInfo.getFileType());

            fetchFileEntityList.add(fetchFileEntity);

            if (fetchFileEntityList.size() >= CHUNK_SIZE) {
                List<FetchFileEntity> temp = new ArrayList<>(fetchFileEntityList);

                mFetchFileRepository.insertFetchFileEntityList(temp);

                fetchFileEntityList.clear();
            }
        }

        @Override
        public void onComplete() {
            if (!fetchFileEntityList.isEmpty()) {
                List<FetchFileEntity> temp = new ArrayList<>(fetchFileEntityList);

                mFetchFileRepository.insertFetchFileEntityList(temp);

                fetchFileEntityList.clear();
            }
        }
    }

    /**
     * Picks a local name that doesn't collide with an existing file, and caches it after the first
     * call through the resolved flag.
     */
    static class PcSendFileInfo {
        private String originalFileName;
        private String resolvedFileName;
        private boolean resolved;

        PcSendFileInfo(FetchFileEntity fetchFileEntity) {
            this.originalFileName = fetchFileEntity.getName();
            this.resolvedFileName = fetchFileEntity.getName();
            this.resolved = false;
        }

        String getResolveFileName(Context context) {
            if (resolved) {
                return resolvedFileName;
            }

            File publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File folder = new File(publicDirectory, getFolderName(context));

            File file = new File(folder, originalFileName);

            if (file.exists()) {
                Timber.d("File exist, rename file");

                resolvedFileName = originalFileName;

                // Splits at the last dot: "a.txt" exists, so "a(1).txt", "a(2).txt" and so on are
                // tried until one is free. Without a dot, "README" becomes "README(1)". With a
                // leading dot, ".cfg" becomes "(1).cfg".
                int index = originalFileName.lastIndexOf('.');
                String extension = "";
                String name = resolvedFileName;
                if (index != -1) {
                    name = originalFileName.substring(0, index);
                    extension = originalFileName.substring(index);
                }

                int count = 0;
                do {
                    count++;
                    resolvedFileName = name + "(" + count + ")" + extension;
                    file = new File(folder, resolvedFileName);
                } while (file.exists());
            }

            resolved = true;

            return resolvedFileName;
        }
    }

    /**
     * Plain counters with no synchronization. init resets the transferred count, and the lifecycle
     * callbacks read both counts.
     */
    private static final class TransferFileManager {
        private int mTotalCount = 0;
        private int mTransferredCount = 0;

        void init(int totalCount) {
            this.mTotalCount = totalCount;
            this.mTransferredCount = 0;
        }

        void increaseTransferredCount() {
            mTransferredCount += 1;
        }

        int getTotalCount() {
            return mTotalCount;
        }

        int getTransferredCount() {
            return mTransferredCount;
        }
    }

    /**
     * Adds size to the base captured at creation, so size is read as the bytes received so far for
     * this file. Both updates are posted together so the repository and the indicator see the same
     * value.
     */
    private final class FetchFileStatusCallback implements FetchFile.IFetchFileStatusCallback {
        private final FetchFileEntity mFetchFileEntity;
        private final long mTotalTransferredBytes;

        private FetchFileStatusCallback(FetchFileEntity fetchFileEntity, long totalTransferredBytes) {
            this.mFetchFileEntity = fetchFileEntity;
            this.mTotalTransferredBytes = totalTransferredBytes;
        }

        @Override
        public void onReceive(long size) {
            mHandler.post(() -> {
                mFetchFileRepository.updateFetchFileSize(mFetchFileEntity, size);
                indicator.setFetchFileTransferredBytes(mTotalTransferredBytes + size);
            });
        }

        void updateFetchFileStatus(FetchStatus fetchStatus) {
            mHandler.post(() -> mFetchFileRepository.updateFetchFileStatus(mFetchFileEntity, fetchStatus));
        }
    }

    /**
     * Every call is posted to mHandler, so the connector receives init, total bytes, transfer,
     * progress and completion in the order the task issued them.
     */
    private class GetPcFileProgressIndicator {
        void start() {
            mHandler.post(() -> {
                IServiceConnector serviceConnector = getPscSession().getServiceConnector();
                serviceConnector.setTransferType(TransferModel.TransferType.Download);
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

        void setFetchFileTotalBytes(long totalBytes) {
            mHandler.post(() -> getPscSession().getServiceConnector().setFetchFileTotalBytes(totalBytes));
        }

        void setFetchFileTransferredBytes(long size) {
            mHandler.post(() -> getPscSession().getServiceConnector().setFetchFileTransferredBytes(size));
        }
    }
}
