/*
 * Collects the server's UUID entries from a scan response and writes them to the backup repository
 * in batches of 800. When the scan completes, it flushes whatever is left and asks the repository
 * to update its UUID entities from the server records. The progress indicator moves to its parse
 * stage on the first entry only. onComplete must follow the last onItemUuid, or buffered entries
 * are never written.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.database.ServerUuidRecord;
import com.alverio.qicoDirect.socket.SocketJson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

class ScanResponseCallback implements IScanResponseCallback {

    private static final int CHUNK_SIZE = 800;

    private final BackupRepository mBackupRepository;
    private final List<ServerUuidRecord> mServerUuidEntityList = new ArrayList<>();
    private final SocketTaskWrapperBackup.BackupProgressIndicator mIndicator;

    /**
     * Set by the first onItemUuid, so parseScanResponse fires once per instance.
     */
    private boolean mIndicatorFlag = false;

    ScanResponseCallback(BackupRepository backupRepository,
                         SocketTaskWrapperBackup.BackupProgressIndicator indicator) {
        mBackupRepository = backupRepository;
        mIndicator = indicator;
    }

    @Override
    public void onWaitResponse() {
        mIndicator.waitScanResult();
    }

    @Override
    public void onItemUuid(SocketJson.FileExistQuery.ResponseHeader.Uuid uuid) {
        if (!mIndicatorFlag) {
            mIndicatorFlag = true;

            mIndicator.parseScanResponse();
        }

        UUID parsedUuid;

        // A malformed UUID string makes fromString throw IllegalArgumentException; it is not
        // caught here, so that entry is dropped and the exception reaches the caller.
        parsedUuid = UUID.fromString(uuid.getUuid());

        mServerUuidEntityList.add(new ServerUuidRecord(parsedUuid, uuid.getSize()));

        if (mServerUuidEntityList.size() >= CHUNK_SIZE) {
            List<ServerUuidRecord> entityList;

            // The repository gets a copy because the buffer is cleared right after and reused. For
            // example, the 800th entry triggers an insert of 800 records and the buffer starts
            // again from 0.
            entityList = new ArrayList<>(mServerUuidEntityList);
            mServerUuidEntityList.clear();

            mBackupRepository.insertServerUuidEntityList(entityList);
        }
    }

    @Override
    public void onComplete() throws ExecutionException, InterruptedException {
        if (!mServerUuidEntityList.isEmpty()) {
            List<ServerUuidRecord> entityList;

            entityList = new ArrayList<>(mServerUuidEntityList);
            mServerUuidEntityList.clear();

            mBackupRepository.insertServerUuidEntityList(entityList);
        }

        mBackupRepository.updateUuidEntityFromServerUuidEntity();
    }
}
