/*
 * Wraps the mixed-share database for the share screen, covering selection state, share entities,
 * share records and the media store id tables. Most work goes through one single-thread executor,
 * so submitted tasks run one at a time in submission order. Writes are submitted without waiting,
 * while reads block the caller on the Future until their turn comes, so a read sees every write
 * queued before it. Methods that return LiveData, and readMediaShareItemEx, skip the executor and
 * call the DAO directly.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.alverio.qicoDirect.BackupFileService;
import com.alverio.qicoDirect.database.ShareRecord;
import com.alverio.qicoDirect.database.ShareStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class MediaShareItemRepository {
    private final Application mApplication;

    private final MixedShareViewDaoAccess mDaoAccess;
    /**
     * The only worker thread for queued work; because it runs one task at a time, a
     * fire-and-forget write such as setItemChecked always completes before a later blocking read
     * such as readGroupSelectItemList starts.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    @Inject
    public MediaShareItemRepository(@NonNull Application application) {
        mApplication = application;

        // The DAO comes from the database singleton for the application context, not from
        // injection.
        mDaoAccess = MixedShareViewDatabase.getInstance(
                application.getApplicationContext()).daoAccess();
    }

    LiveData<SelectionStatus> loadAllSelectionStatus() {
        return mDaoAccess.loadAllSelectionStatus();
    }

    /**
     * Runs on the calling thread outside the queue, so it can run before writes that are still
     * waiting in the executor.
     */
    List<MediaShareItemEx> readMediaShareItemEx(int offset, int limit){
        return mDaoAccess.readMediaShareItemExList(offset, limit);
    }
    int readMediaShareItemCount() throws ExecutionException, InterruptedException{
        // Blocks until the count query has run after all earlier queued tasks; a failure inside
        // the query surfaces as ExecutionException.
        return mExecutorService.submit(mDaoAccess::readMediaShareItemCount).get();
    }

    int readGroupCount() throws ExecutionException, InterruptedException{
        return mExecutorService.submit(mDaoAccess::readGroupCount).get();
    }

    List<GroupData> readGroupItemListRange(long rangeStart, long rangeEnd) throws ExecutionException, InterruptedException{
        return mExecutorService.submit(()->mDaoAccess.readGroupItemListRange(rangeStart, rangeEnd)).get();
    }

    GroupData locateGroupDataFromPaddingPosition(int position) throws ExecutionException, InterruptedException {
        return mExecutorService.submit(()->mDaoAccess.locateGroupDataFromPaddingPosition(position)).get();
    }

    LiveData<SelectItem> loadSelectItem(long id) {
        return mDaoAccess.loadSelectItem(id);
    }

    void setItemChecked(long id, boolean isChecked) {
        // Checking inserts a SelectItem for the id and unchecking deletes it; the caller waits for
        // neither.
        mExecutorService.submit(() -> {
            if (isChecked) {
                mDaoAccess.insertSelectItem(new SelectItem(id));
            } else {
                mDaoAccess.deleteSelectItem(id);
            }
        });
    }

    LiveData<List<GroupSelectItem>> loadGroupSelectItemList() {
        return mDaoAccess.loadGroupSelectItemList();
    }

    List<GroupSelectItem> readGroupSelectItemList(long rangeStart, long rangeEnd) throws ExecutionException, InterruptedException{
        return mExecutorService.submit(()->mDaoAccess.readGroupSelectItemList(rangeStart, rangeEnd)).get();
    }

    LiveData<GroupSelectItem> loadGroupSelectItem(long headerId) {
        return mDaoAccess.loadGroupSelectItem(headerId);
    }

    void setGroupChecked(long headerId, boolean isChecked) {
        // Applies to the whole day group in a single queued task, so no other queued write can
        // land partway through it.
        mExecutorService.submit(() -> {
            if (isChecked) {
                mDaoAccess.insertSelectItemOfDay(headerId);
            } else {
                mDaoAccess.deleteSelectItemOfDay(headerId);
            }
        });
    }

    LiveData<Boolean> buildShareTask(Application application) {
        MutableLiveData<Boolean> buildShareTaskResultLiveData = new MutableLiveData<>();

        // Runs the task on the same executor, so it starts only after earlier queued selection
        // writes have finished; the returned LiveData receives true once the share task is created
        // and the service started, or false if either step throws.
        new BuildShareTaskAsyncTask(application,
                mDaoAccess,
                buildShareTaskResultLiveData).executeOnExecutor(mExecutorService);

        return buildShareTaskResultLiveData;
    }

    void cancelShareTask() {
        mExecutorService.submit(mDaoAccess::clearSelectItem);
    }

    public void clearShareEntity() {
        mExecutorService.submit(mDaoAccess::clearShareEntityTable);
    }

    public void insertIntentShareEntity(@NonNull List<Uri> uriList) {
        // File sizes are read on the calling thread before anything is queued.
        ContentResolver contentResolver = mApplication.getApplicationContext().getContentResolver();

        final List<IntentShareEntity> entityList = new ArrayList<>();

        for (Uri uri : uriList) {
            ParcelFileDescriptor parcelFileDescriptor = null;
            long fileSize = 0;

            try {
                parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
                if (parcelFileDescriptor != null) {
                    fileSize = parcelFileDescriptor.getStatSize();
                }
            } catch (FileNotFoundException e) {
                // A failed open leaves the size at zero, but the URI is still added to the list.
                e.printStackTrace();
            } finally {
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        Timber.d(e);
                    }
                }
            }

            // getStatSize returns -1 when the size is unknown; that value is stored as 0, so
            // stored sizes are never negative.
            if (fileSize < 0) {
                fileSize = 0;
            }

            entityList.add(new IntentShareEntity(uri, fileSize));
        }

        // The finished list goes to a single queued insert, so all URIs are written together.
        mExecutorService.submit(() -> mDaoAccess.insertIntentShareEntity(entityList));
    }

    public void clearIntentShareEntity() {
        mExecutorService.submit(mDaoAccess::clearIntentShareTask);
    }

    public int buildShareRecordTable() throws ExecutionException, InterruptedException {
        return mExecutorService.submit(() -> {
            // All steps run as one queued task, so no other queued work interleaves: records are
            // rebuilt from scratch from both entity tables, each source table is emptied right
            // after it is copied, and the returned count covers only the records just built.
            mDaoAccess.clearShareRecordTable();

            mDaoAccess.buildShareRecordFromShareEntity();
            mDaoAccess.clearShareEntityTable();

            mDaoAccess.buildShareRecordFromIntentShareEntity();
            mDaoAccess.clearIntentShareTask();

            return mDaoAccess.readShareRecordCount();
        }).get();
    }

    public List<ShareRecord> readShareRecordList(int offset, int limit) throws ExecutionException, InterruptedException {
        return mExecutorService.<List<ShareRecord>>submit(() -> {
            List<ShareRecord> shareRecordList = mDaoAccess.readShareRecordList(offset, limit);

            // A null result from the DAO comes back as an empty list, so callers can iterate
            // without a null check.
            if (shareRecordList != null) {
                return shareRecordList;
            } else {
                return new ArrayList<>();
            }

        }).get();
    }

    public void clearShareRecordList() {
        mExecutorService.submit(mDaoAccess::clearShareRecordTable);
    }

    public void updateShareRecordStatus(ShareRecord record, ShareStatus status) {
        // The record id is read when the task runs, and the caller does not learn whether the
        // update succeeded.
        mExecutorService.submit(() -> mDaoAccess.updateShareRecord(record.getId(), status));
    }

    public void updateShareRecordSize(ShareRecord record, long totalBytes) {
        mExecutorService.submit(() -> mDaoAccess.updateShareRecordSize(record.getId(), totalBytes));
    }

    public long readShareTotalBytes() throws InterruptedException, ExecutionException {
        // Blocks until the sum is read, after any record-size updates queued earlier have been
        // applied.
        return mExecutorService.submit(mDaoAccess::readShareRecordTotalBytes).get();
    }

    void insertMediaStoreEntityList(List<MediaStoreEntity> entityList) {
        mExecutorService.submit(() -> mDaoAccess.insertMediaStoreEntity(entityList));
    }

    public LiveData<ProgressShareRecord> loadShareRecordProgressData() {
        return mDaoAccess.loadShareRecordProgressData();
    }

    void clearMediaStoreEntity() {
        mExecutorService.submit(mDaoAccess::clearMediaStoreEntity);
    }

    void buildWorkMediaShareItem() {
        mExecutorService.submit(mDaoAccess::buildWorkMediaShareItem);
    }

    /**
     * Waits for the rebuild, so the sync ends (and the list reloads) only once the tables are done.
     */
    void syncMainTable() {
        try {
            mExecutorService.submit(mDaoAccess::syncMainTable).get();
        } catch (ExecutionException | InterruptedException e) {
            Timber.d(e);
        }
    }

    void insertMediaStorePhotoIdList(List<MediaStorePhotoId> entityList) {
        mExecutorService.submit(() -> mDaoAccess.insertMediaStorePhotoIdList(entityList));
    }

    void clearMediaStorePhotoId() {
        mExecutorService.submit(mDaoAccess::clearMediaStorePhotoId);
    }

    void loadMediaStorePhotoIds() {
        // Queued without waiting; a later readMediaStorePhotoIdCount still runs after it because
        // the executor runs tasks in order.
        mExecutorService.submit(mDaoAccess::syncMediaStorePhotoIds);
    }

    int readMediaStorePhotoIdCount() throws ExecutionException, InterruptedException {
        return mExecutorService.submit(mDaoAccess::readMediaStorePhotoIdCount).get();
    }

    List<MediaStorePhotoId> readMediaStorePhotoIdList(int offset, int limit) throws ExecutionException, InterruptedException {
        return mExecutorService.<List<MediaStorePhotoId>>submit(() -> {
            List<MediaStorePhotoId> mediaStorePhotoIdList = mDaoAccess.readMediaStorePhotoIdList(offset, limit);

            if (mediaStorePhotoIdList != null) {
                return mediaStorePhotoIdList;
            } else {
                return new ArrayList<>();
            }
        }).get();
    }

    void insertMediaStoreVideoIdList(List<MediaStoreVideoId> entityList) {
        mExecutorService.submit(() -> mDaoAccess.insertMediaStoreVideoIdList(entityList));
    }

    void clearMediaStoreVideoId() {
        mExecutorService.submit(mDaoAccess::clearMediaStoreVideoId);
    }

    void loadMediaStoreVideoIds() {
        // The video id sync is queued the same way, ahead of any later video id reads.
        mExecutorService.submit(mDaoAccess::syncMediaStoreVideoIds);
    }

    int readMediaStoreVideoIdCount() throws ExecutionException, InterruptedException {
        return mExecutorService.submit(mDaoAccess::readMediaStoreVideoIdCount).get();
    }

    List<MediaStoreVideoId> readMediaStoreVideoIdList(int offset, int limit) throws ExecutionException, InterruptedException {
        return mExecutorService.<List<MediaStoreVideoId>>submit(() -> {
            List<MediaStoreVideoId> mediaStoreVideoIdList = mDaoAccess.readMediaStoreVideoIdList(offset, limit);

            if (mediaStoreVideoIdList != null) {
                return mediaStoreVideoIdList;
            } else {
                return new ArrayList<>();
            }
        }).get();
    }

    /**
     * Static, so it holds only the objects passed in and keeps no reference to the repository.
     */
    private static class BuildShareTaskAsyncTask extends AsyncTask<Void, Void, Void> {
        private final Application mApplication;
        private final MixedShareViewDaoAccess mDaoAccess;
        private final MutableLiveData<Boolean> mBuildShareTaskResultLiveData;

        private BuildShareTaskAsyncTask(Application application,
                                        MixedShareViewDaoAccess daoAccess,
                                        MutableLiveData<Boolean> liveData) {
            mApplication = application;
            mDaoAccess = daoAccess;
            mBuildShareTaskResultLiveData = liveData;
        }

        @Override
        protected Void doInBackground(Void... empty) {
            try {
                // Any RuntimeException from creating the task or starting the service posts false
                // and is rethrown, so true is posted only when both steps finish.
                mDaoAccess.createShareTask();

                Intent intent = new Intent(mApplication, BackupFileService.class);
                intent.setAction("com.alverio.psc.action_share_db");
                mApplication.startService(intent);
            } catch (RuntimeException e) {
                mBuildShareTaskResultLiveData.postValue(false);
                throw e;
            }

            // Uses postValue because this runs on the executor thread; observers receive the value
            // on the main thread.
            mBuildShareTaskResultLiveData.postValue(true);
            return null;
        }
    }
}
