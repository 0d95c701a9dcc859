/*
 * Gives the rest of the app access to the fetch-file DAO while keeping database work off the
 * caller's thread. Each operation is wrapped in an AsyncTask and run on one shared single-thread
 * executor, so writes and reads run one at a time in submission order. Writes return at once.
 * Reads make the caller block until the background task has stored its result; that task then
 * submits a FutureTask that hands the stored value back. The progress LiveData skips the executor
 * and comes straight from the DAO.
 */
package com.alverio.qicoDirect.database;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FetchFileRepository {

    private final FetchFileDaoAccess mDaoAccess;

    /**
     * With a single thread, tasks run strictly one after another in submission order, so a read
     * issued after an insert, update or clear sees its effect. Read tasks also rely on this to
     * queue their FutureTask behind themselves.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    @Inject
    public FetchFileRepository(Application application) {
        // Obtains the shared database instance and keeps only its fetch-file DAO.
        BackupDatabase db = BackupDatabase.getInstance(application.getApplicationContext());
        this.mDaoAccess = db.fetchFileDaoAccess();
    }

    /**
     * Not routed through the executor; the DAO's LiveData re-queries by itself when the progress
     * table changes.
     */
    public LiveData<ProgressDownload> loadFetchFileEntityProgressData() {
        return mDaoAccess.loadFetchFileEntityProgressData();
    }

    /**
     * Returns immediately; the insert happens later on the executor thread.
     */
    public void insertFetchFileEntityList(List<FetchFileEntity> fetchFileEntityList) {
        new InsertFetchFileEntityListTask(mDaoAccess, fetchFileEntityList).executeOnExecutor(mExecutorService);
    }

    public void clearFetchFileEntityList() {
        new ClearFetchFileEntityListTask(mDaoAccess).executeOnExecutor(mExecutorService);
    }

    public int readFetchFileEntityCount() throws ExecutionException, InterruptedException {
        ReadFetchFileEntityCountTask task = new ReadFetchFileEntityCountTask(mDaoAccess, mExecutorService);
        task.executeOnExecutor(mExecutorService);
        return task.fetchCount();
    }

    /**
     * Blocks until the page has been read and returns it, empty when no rows match; for example
     * offset 0 with limit 50 returns the first 50 rows by id.
     */
    public List<FetchFileEntity> readFetchFileEntityList(int offset, int limit) throws ExecutionException, InterruptedException {
        ReadFetchFileEntityListTask task = new ReadFetchFileEntityListTask(mDaoAccess, mExecutorService, offset, limit);
        task.executeOnExecutor(mExecutorService);
        return task.fetchCount();
    }

    /**
     * The entity's id is read when the task runs, not at this call, and only the id is used.
     */
    public void updateFetchFileStatus(FetchFileEntity fetchFileEntity, FetchStatus fetchStatus) {
        new UpdateFetchFileEntityStatusTask(mDaoAccess, fetchFileEntity, fetchStatus).executeOnExecutor(mExecutorService);
    }

    public void updateFetchFileSize(FetchFileEntity fetchFileEntity, long size) {
        new UpdateFetchFileEntitySizeTask(mDaoAccess, fetchFileEntity, size).executeOnExecutor(mExecutorService);
    }

    /**
     * Blocks like the other reads and returns the sum of the size column over all rows.
     */
    public long readFetchFileTotalBytes() throws InterruptedException, ExecutionException {
        ReadFetchFileTotalBytesTask task = new ReadFetchFileTotalBytesTask(mDaoAccess, mExecutorService);
        task.executeOnExecutor(mExecutorService);
        return task.fetchValue();
    }

    /**
     * Reads the total on the executor thread, then publishes it through mFutureTask so the calling
     * thread can wait for it.
     */
    private static class ReadFetchFileTotalBytesTask extends AsyncTask<Void, Void, Void> {
        private final FetchFileDaoAccess mDaoAccess;
        private final ExecutorService mExecutorService;
        /**
         * Written by doInBackground and read by the FutureTask's callable, which both run on the
         * same executor thread in that order.
         */
        private long mTotalBytes = 0L;

        /**
         * Does no work of its own and only returns the stored total; it completes only after it
         * has run on the executor, which is what the caller waits for.
         */
        private final FutureTask<Long> mFutureTask = new FutureTask<>(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return mTotalBytes;
            }
        });

        ReadFetchFileTotalBytesTask(FetchFileDaoAccess daoAccess, ExecutorService executorService) {
            this.mDaoAccess = daoAccess;
            this.mExecutorService = executorService;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mTotalBytes = mDaoAccess.readFetchFileTotalBytes();
            // The future only completes after the value has been read, so callers blocking on it get the result
            mExecutorService.submit(mFutureTask);
            return null;
        }

        /**
         * If the waiting thread is interrupted, a future that has not run yet is cancelled so it
         * never completes later, and the interrupt is rethrown; an ExecutionException passes
         * straight through.
         */
        long fetchValue() throws InterruptedException, ExecutionException {
            try {
                return mFutureTask.get();
            } catch (InterruptedException e) {
                if (!(mFutureTask.isDone() || mFutureTask.isCancelled())) {
                    mFutureTask.cancel(true);
                }
                throw e;
            }
        }
    }

    private static class UpdateFetchFileEntitySizeTask extends AsyncTask<Void, Void, Void> {
        private final FetchFileDaoAccess mDaoAccess;
        private final FetchFileEntity mFetchFileEntity;
        private final long mSize;

        UpdateFetchFileEntitySizeTask(FetchFileDaoAccess daoAccess, FetchFileEntity fetchFileEntity, long size) {
            this.mDaoAccess = daoAccess;
            this.mFetchFileEntity = fetchFileEntity;
            this.mSize = size;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Sets transferredSize for the row whose id the entity holds when this task runs.
            mDaoAccess.updateFetchFileEntitySize(mFetchFileEntity.getId(), this.mSize);
            return null;
        }
    }

    private static class UpdateFetchFileEntityStatusTask extends AsyncTask<Void, Void, Void> {
        private final FetchFileDaoAccess mDaoAccess;
        private final FetchFileEntity mFetchFileEntity;
        private final FetchStatus mFetchStatus;

        UpdateFetchFileEntityStatusTask(FetchFileDaoAccess daoAccess, FetchFileEntity fetchFileEntity, FetchStatus fetchStatus) {
            this.mDaoAccess = daoAccess;
            this.mFetchFileEntity = fetchFileEntity;
            this.mFetchStatus = fetchStatus;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mDaoAccess.updateFetchFileEntityStatus(mFetchFileEntity.getId(), mFetchStatus);
            return null;
        }
    }

    /**
     * Uses the same publish-then-wait pattern as the total-bytes task, applied to one page of
     * rows.
     */
    private static class ReadFetchFileEntityListTask extends AsyncTask<Void, Void, Void> {
        private final FetchFileDaoAccess mDaoAccess;
        private final ExecutorService mExecutorService;
        private final int mOffset;
        private final int mCount;

        /**
         * Filled once in doInBackground and returned to the caller as it is.
         */
        private final List<FetchFileEntity> mList = new LinkedList<>();

        private final FutureTask<List<FetchFileEntity>> mFutureTask = new FutureTask<>(new Callable<List<FetchFileEntity>>() {
            @Override
            public List<FetchFileEntity> call() {
                return mList;
            }
        });

        ReadFetchFileEntityListTask(FetchFileDaoAccess daoAccess, ExecutorService executorService, int offset, int count) {
            this.mDaoAccess = daoAccess;
            this.mExecutorService = executorService;
            this.mOffset = offset;
            this.mCount = count;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<FetchFileEntity> fetchFileEntityList = mDaoAccess.readFetchFileEntityList(this.mOffset, this.mCount);
            // A null or empty page leaves mList empty, so the caller gets an empty list rather
            // than null.
            if (fetchFileEntityList != null && !fetchFileEntityList.isEmpty()) {
                this.mList.addAll(fetchFileEntityList);
            }
            mExecutorService.submit(mFutureTask);
            return null;
        }

        List<FetchFileEntity> fetchCount() throws ExecutionException, InterruptedException {
            List<FetchFileEntity> result;
            try {
                result = mFutureTask.get();
            } catch (ExecutionException | InterruptedException e) {
                if (!(mFutureTask.isDone() || mFutureTask.isCancelled())) {
                    mFutureTask.cancel(true);
                }
                throw e;
            }
            return result;
        }
    }

    private static class ReadFetchFileEntityCountTask extends AsyncTask<Void, Void, Void> {
        private final FetchFileDaoAccess mDaoAccess;
        private final ExecutorService mExecutorService;
        /**
         * Stays 0 until doInBackground stores the DAO's count.
         */
        private int mCount = 0;

        private final FutureTask<Integer> mFutureTask = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() {
                return mCount;
            }
        });

        ReadFetchFileEntityCountTask(FetchFileDaoAccess daoAccess, ExecutorService executorService) {
            this.mDaoAccess = daoAccess;
            this.mExecutorService = executorService;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            this.mCount = mDaoAccess.readFetchFileEntityCount();
            // Queued behind this task on the single executor thread, so the future returns mCount
            // only after the count has been stored.
            mExecutorService.submit(mFutureTask);
            return null;
        }

        int fetchCount() throws InterruptedException, ExecutionException {
            int result;
            try {
                result = mFutureTask.get();
            } catch (ExecutionException | InterruptedException e) {
                if (!(mFutureTask.isDone() || mFutureTask.isCancelled())) {
                    mFutureTask.cancel(true);
                }
                throw e;
            }
            return result;
        }
    }

    private static class ClearFetchFileEntityListTask extends AsyncTask<Void, Void, Void> {
        private final FetchFileDaoAccess mDaoAccess;

        ClearFetchFileEntityListTask(FetchFileDaoAccess daoAccess) {
            this.mDaoAccess = daoAccess;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Removes all rows; tasks queued after it run against the emptied table.
            mDaoAccess.clearFetchFileTable();
            return null;
        }
    }

    private static class InsertFetchFileEntityListTask extends AsyncTask<Void, Void, Void> {
        private final FetchFileDaoAccess mDaoAccess;
        private final List<FetchFileEntity> mFetchFileEntityList;

        InsertFetchFileEntityListTask(FetchFileDaoAccess daoAccess, List<FetchFileEntity> fetchFileEntityList) {
            this.mDaoAccess = daoAccess;
            this.mFetchFileEntityList = fetchFileEntityList;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The DAO inserts the whole list as one batch in one transaction.
            this.mDaoAccess.insertFetchFileEntity(mFetchFileEntityList);
            return null;
        }
    }
}
