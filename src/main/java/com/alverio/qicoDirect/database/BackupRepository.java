/*
 * Serializes all backup database work through one single-thread executor, so DAO calls run one at
 * a time in submission order. Most methods submit a task and block on get(), so a DAO failure
 * reaches the caller wrapped in ExecutionException. updateBackupSize, insertServerUuidEntityList
 * and both clear…IdList methods return without waiting. Because the queue is shared, any later
 * call still runs only after those tasks finish. List reads turn a null DAO result into an empty
 * list. The two LiveData methods bypass the executor.
 */
package com.alverio.qicoDirect.database;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * Callers injected from the same component share this instance, and with it the single executor
 * queue that orders all database work.
 */
@Singleton
public class BackupRepository {
    private final BackupDaoAccess mDaoAccess;
    /**
     * One worker thread runs tasks strictly in the order they are submitted. Methods that wait
     * with get() therefore also wait for every task queued before theirs.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    @Inject
    public BackupRepository(Application application) {
        // The DAO comes from the database built for the application context, not for any
        // shorter-lived context.
        mDaoAccess = BackupDatabase.getInstance(application.getApplicationContext()).daoAccess();
    }

    public void insertUuidEntityList(List<SimpleUuidEntity> cachedList) throws ExecutionException, InterruptedException {
        // Blocks the calling thread until the insert finishes. An exception from the DAO arrives
        // wrapped in ExecutionException.
        mExecutorService.submit(() -> mDaoAccess.insertUuidEntity(cachedList)).get();
    }

    public int readSimpleUuidListCountOfType(SourceType sourceType) throws ExecutionException, InterruptedException {
        return mExecutorService.submit(() -> mDaoAccess.getSimpleUuidListCountOfType(sourceType)).get();
    }

    public int readUuidListCountOfNotSent() throws ExecutionException, InterruptedException {
        return mExecutorService.submit(mDaoAccess::readUuidListCountOfNotSent).get();
    }

    public List<SimpleUuidEntity> readSimpleUuidListOfType(SourceType sourceType, int position, int count) throws ExecutionException, InterruptedException {
        // The explicit type argument selects submit(Callable) so the Future carries the list type.
        // position and count are passed to the DAO unchanged.
        return mExecutorService.<List<SimpleUuidEntity>>submit(() -> {
            List<SimpleUuidEntity> list = mDaoAccess.loadSimpleUuidListOfType(sourceType, position, count);
            // A null result becomes a fresh empty list, so callers can loop over the result
            // without a null check.
            if (list != null) {
                return list;
            } else {
                return new ArrayList<>();
            }
        }).get();
    }

    public List<UuidEntity> readPhotoUuidList(int position, int count) throws ExecutionException, InterruptedException {
        return mExecutorService.<List<UuidEntity>>submit(() -> {
            List<UuidEntity> list = mDaoAccess.loadPhotoUuidList(position, count);
            if (list != null) {
                return list;
            } else {
                return new ArrayList<>();
            }
        }).get();
    }

    public List<UuidEntity> readVideoUuidList(int position, int count) throws ExecutionException, InterruptedException {
        return mExecutorService.<List<UuidEntity>>submit(() -> {
            List<UuidEntity> list = mDaoAccess.loadVideoUuidList(position, count);
            if (list != null) {
                return list;
            } else {
                return new ArrayList<>();
            }
        }).get();
    }

    public int readPhotoPending() {
        try {
            // Unlike the other reads, failures here are logged and swallowed. The 0 returned below
            // therefore means either nothing is pending or the query failed.
            return mExecutorService.submit(mDaoAccess::readPhotoPending).get();
        } catch (ExecutionException | InterruptedException e) {
            Timber.d(e);
        }
        return 0;
    }

    public int readVideoPending() {
        try {
            return mExecutorService.submit(mDaoAccess::readVideoPending).get();
        } catch (ExecutionException | InterruptedException e) {
            Timber.d(e);
        }
        return 0;
    }

    public void clearServerUuidRecordList() throws ExecutionException, InterruptedException {
        // Both clears run inside one task, so no other queued database work can run between them.
        mExecutorService.submit(() -> {
            mDaoAccess.clearServerUuidRecordList();
            mDaoAccess.clearBackupStatusEntityList();
        }).get();
    }

    /**
     * Runs six DAO queries in one task, so the figures come from a single uninterrupted turn of
     * the executor.
     */
    public BackupInfo readBackupInfo() throws ExecutionException, InterruptedException {
        return mExecutorService.submit(() -> {
            BackupInfo backupInfo = new BackupInfo();

            int photoPending = mDaoAccess.readPendingCountOfType(SourceType.Photo);
            int videoPending = mDaoAccess.readPendingCountOfType(SourceType.Video);

            int photoCompleted = mDaoAccess.readCompleteCountOfType((SourceType.Photo));
            int videoCompleted = mDaoAccess.readCompleteCountOfType((SourceType.Video));

            long photoTotalBytes = mDaoAccess.readBackupTotalBytesOfType(SourceType.Photo);
            long videoTotalBytes = mDaoAccess.readBackupTotalBytesOfType(SourceType.Video);

            // Totals are derived as pending plus completed. For example, 4 pending and 6 completed
            // photos give a photoTotal of 10.
            backupInfo.setPhotoTotal(photoPending + photoCompleted);
            backupInfo.setVideoTotal(videoPending + videoCompleted);

            backupInfo.setPhotoPending(photoPending);
            backupInfo.setPhotoCompleted(photoCompleted);
            backupInfo.setVideoPending(videoPending);
            backupInfo.setVideoCompleted(videoCompleted);
            backupInfo.setPhotoTotalBytes(photoTotalBytes);
            backupInfo.setVideoTotalBytes(videoTotalBytes);

            return backupInfo;
        }).get();
    }

    public void updateBackupStatus(UuidEntity entity, BackupStatus backupStatus) throws ExecutionException, InterruptedException {
        // Only the entity's id reaches the DAO. A null entity throws inside the task and comes
        // back from get() as ExecutionException.
        mExecutorService.submit(() -> mDaoAccess.updateBackupStatus(entity.getId(), backupStatus)).get();
    }

    public void updateBackupSize(UuidEntity entity, long backupSize) {
        // Not waited on. Any failure, including a null entity, stays in the discarded Future and
        // is never reported to the caller.
        mExecutorService.submit(() -> mDaoAccess.updateBackupSize(entity.getId(), backupSize));
    }

    public LiveData<ProgressBackupPhoto> loadPhotoBackupRecordProgressData() {
        // Returned straight from the DAO on the caller's thread, without going through the
        // executor.
        return mDaoAccess.loadPhotoBackupRecordProgressData();
    }

    public LiveData<ProgressBackupVideo> loadVideoBackupRecordProgressData() {
        return mDaoAccess.loadVideoBackupRecordProgressData();
    }

    public void insertServerUuidEntityList(List<ServerUuidRecord> cachedList) {
        // Not waited on. A blocking call submitted afterwards, such as
        // updateUuidEntityFromServerUuidEntity, still runs only after this insert because the
        // executor has a single thread.
        mExecutorService.submit(() -> mDaoAccess.insertServerUuidRecordList(cachedList));
    }

    public void updateUuidEntityFromServerUuidEntity() throws ExecutionException, InterruptedException {
        // Runs the DAO's buildBackupStatusEntityList and blocks until it completes.
        mExecutorService.submit(mDaoAccess::buildBackupStatusEntityList).get();
    }

    public void insertBackupPhotoIdList(List<BackupPhotoId> list) throws ExecutionException, InterruptedException {
        mExecutorService.submit(() -> mDaoAccess.insertBackupPhotoId(list)).get();
    }

    public boolean buildBackupPhotoIdList() throws ExecutionException, InterruptedException {
        // Returns the boolean the DAO produces, after blocking until the build task completes.
        return mExecutorService.submit(mDaoAccess::buildBackupPhotoIdList).get();
    }

    public int readBackupPhotoIdCount() throws ExecutionException, InterruptedException {
        return mExecutorService.submit(mDaoAccess::readBackupPhotoIdCount).get();
    }

    public List<BackupPhotoId> readBackupPhotoIdList(int offset, int count) throws ExecutionException, InterruptedException {
        return mExecutorService.<List<BackupPhotoId>>submit(() -> {
            List<BackupPhotoId> list = mDaoAccess.readBackupPhotoIdList(offset, count);
            if (list != null) {
                return list;
            } else {
                return new ArrayList<>();
            }
        }).get();
    }

    public void clearBackupPhotoIdList() {
        // Queued without waiting, so the clear may still be pending when this method returns.
        mExecutorService.submit(mDaoAccess::clearBackupPhotoId);
    }

    public void insertBackupVideoIdList(List<BackupVideoId> list) throws ExecutionException, InterruptedException {
        mExecutorService.submit(() -> mDaoAccess.insertBackupVideoId(list)).get();
    }

    public boolean buildBackupVideoIdList() throws ExecutionException, InterruptedException {
        return mExecutorService.submit(mDaoAccess::buildBackupVideoIdList).get();
    }

    public int readBackupVideoIdCount() throws ExecutionException, InterruptedException {
        return mExecutorService.submit(mDaoAccess::readBackupVideoIdCount).get();
    }

    public List<BackupVideoId> readBackupVideoIdList(int offset, int count) throws ExecutionException, InterruptedException {
        return mExecutorService.<List<BackupVideoId>>submit(() -> {
            List<BackupVideoId> list = mDaoAccess.readBackupVideoIdList(offset, count);
            if (list != null) {
                return list;
            } else {
                return new ArrayList<>();
            }
        }).get();
    }

    public void clearBackupVideoIdList() {
        // Queued without waiting, like clearBackupPhotoIdList.
        mExecutorService.submit(mDaoAccess::clearBackupVideoId);
    }
}
