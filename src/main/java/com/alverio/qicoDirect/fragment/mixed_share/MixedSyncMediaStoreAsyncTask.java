/*
 * Copies photo and video records from MediaStore into the repository on a background thread and
 * reports progress to MediaSyncViewModel. It first snapshots every image and video _ID into ID
 * tables. It then re-reads those IDs in windows of 800, queries each window's dates and size, and
 * writes MediaStoreEntity rows in batches before the repository builds and syncs its main table.
 * Photo rows are built inline. Each video row goes to a thread pool that reads its duration, and
 * the results are drained through a completion service into the same buffer.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.database.SourceType;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

/**
 * As with any AsyncTask, an instance runs once: doInBackground does all of the repository work,
 * and onPostExecute only updates the preference flag and the view-model stage.
 */
public class MixedSyncMediaStoreAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Shared write buffer of pending entities, filled by the photo loop and by appendData.
     * Whenever it reaches CHUNK_SIZE it is inserted and replaced, so no more than 800 entities
     * wait in memory before an insert.
     */
    private List<MediaStoreEntity> mMediaStoreEntityList;
    private final MediaShareItemRepository mMediaShareItemRepository;
    private final PscApplication mApplication;
    private final MediaSyncViewModel mMediaViewModel;

    /**
     * Snapshot of the init preference taken at construction; onPostExecute uses it so the
     * preference is written only when it was unset.
     */
    private final boolean mInitFlag;
    private final boolean mEnablePhoto;
    private final boolean mEnableVideo;
    private final ContentResolver mResolver;
    private final TimeZone mTimeZone;
    /**
     * Batch size for ID inserts, ID reads, IN-clause length and entity inserts; fixed at 800 in
     * the constructor.
     */
    private final int CHUNK_SIZE;
    /**
     * Runs the video duration tasks on the pool and queues their futures in completion order, so
     * finished results can be taken without waiting on earlier submissions.
     */
    private final ExecutorCompletionService<MediaStoreEntity> mEntityCompletionService;
    /**
     * Number of video tasks submitted; flushCompleteData waits until mTotalCounter, the number of
     * futures consumed including failed ones, catches up with it.
     */
    private int mTotalCount = 0;
    private int mTotalCounter = 0;
    /**
     * Running counts of appended results per source type, pushed to the view model as progress.
     */
    private int mPhotoProgress = 0;
    private int mVideoProgress = 0;

    /**
     * Zero-filled EXIF date value that parsePhotoDateTaken treats as "no date".
     */
    private static final String EMPTY_DATETIME_PHOTO = "0000:00:00 00:00:00";

    public MixedSyncMediaStoreAsyncTask(PscApplication application,
                                        MediaShareItemRepository mediaShareItemRepository,
                                        ShareViewModule.ShareViewModelProvider viewModelProvider,
                                        boolean photoEnable,
                                        boolean videoEnable) {
        mMediaShareItemRepository = mediaShareItemRepository;
        mApplication = application;
        final Context context = application.getApplicationContext();
        mResolver = context.getContentResolver();
        // Read here, before the task runs, so onPostExecute sees the value from the start of the
        // sync.
        mInitFlag = PreferenceUtility.checkMediaInitFlag(context);
        CHUNK_SIZE = 800;
        final Calendar calender = Calendar.getInstance();
        mTimeZone = calender.getTimeZone();
        SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyyMMdd'T'hhmmss.SSS'Z'", Locale.getDefault());
        gmtFormat.setTimeZone(mTimeZone);

        mMediaViewModel = viewModelProvider.get(MediaSyncViewModel.class);

        LinkedBlockingQueue<Future<MediaStoreEntity>> linkedBlockingQueue = new LinkedBlockingQueue<>();
        // A cached pool reuses idle threads and otherwise starts new ones, so an 800-row video
        // window can run many metadata reads at once.
        ExecutorService mExecutorService = Executors.newCachedThreadPool();
        mEnablePhoto = photoEnable;
        mEnableVideo = videoEnable;
        // The unbounded queue receives each future as its task completes; pushCompleteData polls
        // it and flushCompleteData takes from it.
        mEntityCompletionService = new ExecutorCompletionService<>(mExecutorService, linkedBlockingQueue);
        mMediaStoreEntityList = new ArrayList<>(CHUNK_SIZE);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Timber.d("init db");
        final long start = System.currentTimeMillis();

        // Each run re-inserts all entities, so it starts from an empty entity table. Each ID table
        // is cleared even when its media type is disabled, so a disabled type leaves no IDs from
        // an earlier run.
        mMediaShareItemRepository.clearMediaStoreEntity();
        mMediaShareItemRepository.clearMediaStorePhotoId();
        if (mEnablePhoto) {
            loadMediaStorePhotoId(mResolver);
        }
        mMediaShareItemRepository.clearMediaStoreVideoId();
        if (mEnableVideo) {
            loadMediaStoreVideoId(mResolver);
        }

        // Counts come from the freshly loaded ID tables; a failed or interrupted read leaves the
        // count at 0, and that 0 becomes the published total.
        int photoCount = 0;
        int videoCount = 0;
        if (mEnablePhoto) {
            try {
                photoCount = mMediaShareItemRepository.readMediaStorePhotoIdCount();
            } catch (ExecutionException | InterruptedException e) {
                Timber.d(e);
            }
        }
        if (mEnableVideo) {
            try {
                videoCount = mMediaShareItemRepository.readMediaStoreVideoIdCount();
            } catch (ExecutionException | InterruptedException e) {
                Timber.d(e);
            }
        }
        Timber.d("Photo, %s, video, %s", photoCount, videoCount);

        // Totals are published before loading starts, so they reach the view model ahead of any
        // progress value.
        if (mEnablePhoto) {
            mMediaViewModel.setSyncPhotoTotal(photoCount);
        }
        if (mEnableVideo) {
            mMediaViewModel.setSyncVideoTotal(videoCount);
        }

        // Photos go first and flush their own leftovers; videos only submit tasks here, and their
        // results are collected afterwards by flushCompleteData.
        if (mEnablePhoto) {
            try {
                loadMediaStorePhoto(mResolver);
            } catch (ExecutionException | InterruptedException e) {
                Timber.d(e);
            }
        }
        if (mEnableVideo) {
            try {
                loadMediaStoreVideo(mResolver);
            } catch (ExecutionException | InterruptedException e) {
                Timber.d(e);
            }
        }
        // The finally block builds work items and syncs the main table even if the wait is
        // interrupted, so whatever entities were inserted are still used; it then empties the
        // entity table again.
        try {
            flushCompleteData();
        } catch (InterruptedException e) {
            Timber.d(e);
        } finally {
            mMediaShareItemRepository.buildWorkMediaShareItem();
            mMediaShareItemRepository.syncMainTable();
            Timber.d("elapsed, %s", (System.currentTimeMillis() - start));

            mMediaShareItemRepository.clearMediaStoreEntity();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        final Context context = mApplication.getApplicationContext();
        if (!mInitFlag) {
            PreferenceUtility.setMediaInitFlag(context, true);
        }
        // Runs after every pass, because doInBackground logs its exceptions instead of propagating
        // them.
        mMediaViewModel.resetMediaSyncStage();
    }

    /**
     * Copies every image _ID, highest first, into the photo ID table in inserts of up to 800, then
     * calls loadMediaStorePhotoIds; a null cursor skips the inserts but still makes that call.
     */
    private void loadMediaStorePhotoId(ContentResolver resolver) {
        final String[] projectionPhotos = {MediaStore.Images.Media._ID};
        final Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projectionPhotos,
                null,
                null,
                MediaStore.Images.Media._ID + " DESC");

        if (cursor != null) {
            try {
                int indexMediaId = cursor.getColumnIndex(MediaStore.Images.Media._ID);

                List<MediaStorePhotoId> mediaStorePhotoIdList = new ArrayList<>(CHUNK_SIZE);
                boolean hasNext = cursor.moveToFirst();
                while (hasNext) {
                    long mediaId = cursor.getLong(indexMediaId);
                    mediaStorePhotoIdList.add(new MediaStorePhotoId(mediaId));
                    // Example: 1,700 IDs give inserts of 800 and 800 here, plus 100 from the
                    // remainder check after the loop.
                    if (mediaStorePhotoIdList.size() >= CHUNK_SIZE) {
                        mMediaShareItemRepository.insertMediaStorePhotoIdList(mediaStorePhotoIdList);
                        mediaStorePhotoIdList = new ArrayList<>(CHUNK_SIZE);
                    }
                    hasNext = cursor.moveToNext();
                }
                if (!mediaStorePhotoIdList.isEmpty()) {
                    mMediaShareItemRepository.insertMediaStorePhotoIdList(mediaStorePhotoIdList);
                }

            } finally {
                cursor.close();
            }
        }

        mMediaShareItemRepository.loadMediaStorePhotoIds();
    }

    /**
     * Walks the stored photo IDs in windows of CHUNK_SIZE, fetches date and size for each window
     * with one IN query, and builds every entity on this thread with duration 0 into the shared
     * buffer.
     */
    private void loadMediaStorePhoto(ContentResolver resolver) throws ExecutionException, InterruptedException {

        final int photoCount = mMediaShareItemRepository.readMediaStorePhotoIdCount();
        Timber.d("Photo photoCount: %s", photoCount);
        // Offsets advance by 800: with 2,000 IDs the windows start at 0, 800 and 1600.
        for (int i = 0; i < photoCount; i += CHUNK_SIZE) {
            List<MediaStorePhotoId> mediaIdList = mMediaShareItemRepository.readMediaStorePhotoIdList(i, CHUNK_SIZE);

            // Builds a selection such as "_id IN (42,17,5)" by appending the window's long IDs
            // directly, with a comma between each pair.
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append(MediaStore.Images.Media._ID);
            queryBuilder.append(" IN (");
            Iterator<MediaStorePhotoId> iterator = mediaIdList.iterator();
            while (iterator.hasNext()) {
                MediaStorePhotoId photoId = iterator.next();
                queryBuilder.append(photoId.getMediaId());
                if (iterator.hasNext()) {
                    queryBuilder.append(',');
                }
            }
            queryBuilder.append(')');
            final String selectQuery = queryBuilder.toString();

            String[] projectionPhoto = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.SIZE};

            final long timeMargin = 1000;
            final Cursor cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projectionPhoto,
                    selectQuery,
                    null,
                    null);

            if (cursor != null) {
                try {
                    int indexPhotoId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int indexDateAdded = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                    int indexDateModified = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                    int indexSize = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

                    boolean hasNext = cursor.moveToFirst();
                    while (hasNext) {
                        long mediaId = cursor.getLong(indexPhotoId);
                        long dateAdded = cursor.getLong(indexDateAdded);
                        long dateModified = cursor.getLong(indexDateModified);
                        long size = cursor.getLong(indexSize);
                        long dateTaken = 0;
                        // MediaStore keeps DATE_ADDED and DATE_MODIFIED in seconds. The date taken
                        // is the first non-zero of the two times 1000, so 1,600,000,000 becomes
                        // 1,600,000,000,000 ms; if both are 0 it stays 0.
                        if (dateAdded != 0) {
                            dateTaken = dateAdded * timeMargin;
                        } else if (dateModified != 0) {
                            dateTaken = dateModified * timeMargin;
                        }
                        MediaStoreEntity entity = new MediaStoreEntity(mediaId, dateTaken, dateAdded, dateModified, size, 0, SourceType.Photo);
                        mMediaStoreEntityList.add(entity);

                        if (mMediaStoreEntityList.size() >= CHUNK_SIZE) {
                            mMediaShareItemRepository.insertMediaStoreEntityList(mMediaStoreEntityList);
                            mMediaStoreEntityList = new ArrayList<>(CHUNK_SIZE);
                        }
                        hasNext = cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // Flushes the remainder, for example 100 entities after 1,700 photos, and replaces the
        // list so video results start in an empty buffer.
        if (!mMediaStoreEntityList.isEmpty()) {
            mMediaShareItemRepository.insertMediaStoreEntityList(mMediaStoreEntityList);
            mMediaStoreEntityList = new ArrayList<>(CHUNK_SIZE);
        }

        // Photo rows bypass the completion service, so photo progress jumps straight to the full
        // count here.
        mMediaViewModel.setSyncPhotoProgress(photoCount);
    }

    /**
     * Mirrors loadMediaStorePhotoId for video _IDs: it fills the video ID table in 800-row
     * inserts, then calls loadMediaStoreVideoIds.
     */
    private void loadMediaStoreVideoId(ContentResolver resolver) {
        final String[] projectionPhotos = {MediaStore.Video.Media._ID};
        final Cursor cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projectionPhotos,
                null,
                null,
                MediaStore.Video.Media._ID + " DESC");

        if (cursor != null) {
            try {
                int indexMediaId = cursor.getColumnIndex(MediaStore.Video.Media._ID);

                List<MediaStoreVideoId> mediaStoreVideoIdList = new ArrayList<>(CHUNK_SIZE);
                boolean hasNext = cursor.moveToFirst();
                while (hasNext) {
                    long mediaId = cursor.getLong(indexMediaId);
                    mediaStoreVideoIdList.add(new MediaStoreVideoId(mediaId));
                    if (mediaStoreVideoIdList.size() >= CHUNK_SIZE) {
                        mMediaShareItemRepository.insertMediaStoreVideoIdList(mediaStoreVideoIdList);
                        mediaStoreVideoIdList = new ArrayList<>(CHUNK_SIZE);
                    }
                    hasNext = cursor.moveToNext();
                }
                if (!mediaStoreVideoIdList.isEmpty()) {
                    mMediaShareItemRepository.insertMediaStoreVideoIdList(mediaStoreVideoIdList);
                }

            } finally {
                cursor.close();
            }
        }

        mMediaShareItemRepository.loadMediaStoreVideoIds();
    }

    /**
     * Submits one task per video row in each 800-ID window and inserts nothing directly. Results
     * reach the buffer through pushCompleteData after each submit and through flushCompleteData
     * once every window is done.
     */
    private void loadMediaStoreVideo(ContentResolver resolver) throws ExecutionException, InterruptedException {
        final int videoCount = mMediaShareItemRepository.readMediaStoreVideoIdCount();
        // Only video rows pass through the completion service, so each submitted video row is
        // counted. flushCompleteData blocks until this many results have been appended.
        Timber.d("Video videoCount: %s", videoCount);
        for (int i = 0; i < videoCount; i += CHUNK_SIZE) {
            List<MediaStoreVideoId> mediaIdList = mMediaShareItemRepository.readMediaStoreVideoIdList(i, CHUNK_SIZE);

            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append(MediaStore.Video.Media._ID);
            queryBuilder.append(" IN (");
            Iterator<MediaStoreVideoId> iterator = mediaIdList.iterator();
            while (iterator.hasNext()) {
                MediaStoreVideoId videoId = iterator.next();
                queryBuilder.append(videoId.getMediaId());
                if (iterator.hasNext()) {
                    queryBuilder.append(',');
                }
            }
            queryBuilder.append(')');
            final String selectQuery = queryBuilder.toString();

            String[] projectionVideo = {MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.SIZE};

            final long timeMargin = 1000;
            final Cursor cursor = resolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projectionVideo,
                    selectQuery,
                    null,
                    null);

            if (cursor != null) {
                try {
                    int indexPhotoId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int indexDateAdded = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                    int indexDateModified = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                    int indexSize = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

                    boolean hasNext = cursor.moveToFirst();
                    while (hasNext) {
                        // The row values are held in final locals because the task runs later on a
                        // pool thread, after the cursor has moved on or been closed.
                        final long mediaId = cursor.getLong(indexPhotoId);
                        final long dateAdded = cursor.getLong(indexDateAdded);
                        final long dateModified = cursor.getLong(indexDateModified);
                        final long size = cursor.getLong(indexSize);

                        // Video duration is read off the calling thread; results are collected via the completion service
                        mEntityCompletionService.submit(() -> {
                            long duration = 0;
                            try {
                                // Any failure while opening or reading the content URI is logged
                                // and leaves duration at 0, so the task still returns an entity.
                                final Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId);
                                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                                try {
                                    mediaMetadataRetriever.setDataSource(mApplication.getApplicationContext(), uri);
                                    // The duration key yields milliseconds as a decimal string, so
                                    // "12345" becomes 12345; a missing or empty value keeps 0.
                                    String durationMeta = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    if (durationMeta != null && !durationMeta.isEmpty()) {
                                        duration = Long.parseLong(durationMeta);
                                    }
                                } finally {
                                    // Frees the retriever's native resources even when
                                    // setDataSource throws.
                                    mediaMetadataRetriever.release();
                                }
                            } catch (Exception e) {
                                Timber.d(e);
                            }
                            long dateTaken = 0;
                            if (dateAdded != 0) {
                                dateTaken = dateAdded * 1000;
                            } else if (dateModified != 0) {
                                dateTaken = dateModified * 1000;
                            }
                            return new MediaStoreEntity(mediaId, dateTaken, dateAdded, dateModified, size, duration, SourceType.Video);
                        });
                        // Counted after each submit so flushCompleteData knows how many futures to
                        // wait for; pushCompleteData then appends whatever has already finished.
                        ++mTotalCount;
                        pushCompleteData();

                        hasNext = cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Tries the EXIF tags DATETIME, DATETIME_ORIGINAL and DATETIME_DIGITIZED in that order and
     * returns the first that parses, in epoch ms using the device time zone. Null, empty and
     * zero-filled values are skipped, and a parse error falls through to the next tag. It returns
     * 0 if the stream can't be opened or no tag parses.
     */
    private long parsePhotoDateTaken(ContentResolver resolver, Uri uri) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(mTimeZone);
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in != null) {
                ExifInterface exifInterface = new ExifInterface(in);

                String strDateTimeTag = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                if (strDateTimeTag != null && !strDateTimeTag.isEmpty() && !EMPTY_DATETIME_PHOTO.equals(strDateTimeTag)) {
                    try {
                        Date dateParsed = formatter.parse(strDateTimeTag);
                        if (dateParsed != null) {
                            return dateParsed.getTime();
                        }
                    } catch (ParseException parseException) {
                        Timber.d(parseException);
                    }
                }
                String strDateTimeOriginalTag = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                if (strDateTimeOriginalTag != null && !strDateTimeOriginalTag.isEmpty() && !EMPTY_DATETIME_PHOTO.equals(strDateTimeOriginalTag)) {
                    try {
                        Date dateParsed = formatter.parse(strDateTimeOriginalTag);
                        if (dateParsed != null) {
                            return dateParsed.getTime();
                        }
                    } catch (ParseException parseException) {
                        Timber.d(parseException);
                    }
                }
                String strDateTimeDigitizedTag = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                if (strDateTimeDigitizedTag != null && !strDateTimeDigitizedTag.isEmpty() && !EMPTY_DATETIME_PHOTO.equals(strDateTimeDigitizedTag)) {
                    try {
                        Date dateParsed = formatter.parse(strDateTimeDigitizedTag);
                        if (dateParsed != null) {
                            return dateParsed.getTime();
                        }
                    } catch (ParseException parseException) {
                        Timber.d(parseException);
                    }
                }
            }
        } catch (IOException e) {
            Timber.d(e);
        }
        return 0;
    }

    /**
     * Non-blocking drain: poll returns null as soon as no finished future is waiting, so only
     * results that are already complete are appended.
     */
    private void pushCompleteData() throws InterruptedException {
        Future<MediaStoreEntity> completeTask = mEntityCompletionService.poll();
        while (completeTask != null) {
            appendData(completeTask);
            completeTask = mEntityCompletionService.poll();
        }
    }

    /**
     * Blocking drain that runs after all submissions: take waits for each remaining future, then
     * whatever is left in the buffer is inserted. For example, 5 submitted and 3 already consumed
     * means two more takes.
     */
    private void flushCompleteData() throws InterruptedException {
        while (mTotalCounter < mTotalCount) {
            Future<MediaStoreEntity> completeTask = mEntityCompletionService.take();
            appendData(completeTask);
        }
        if (!mMediaStoreEntityList.isEmpty())
            mMediaShareItemRepository.insertMediaStoreEntityList(mMediaStoreEntityList);
    }

    private void appendData(Future<MediaStoreEntity> completeTask) throws InterruptedException {
        MediaStoreEntity mediaStoreMediaId = null;
        try {
            // get doesn't wait, because the future came off the completion queue. A task that
            // threw still counts as consumed but adds no entity, so the flush loop still ends.
            mediaStoreMediaId = completeTask.get();
        } catch (ExecutionException e) {
            Timber.d("skip --");
            ++mTotalCounter;
            return;
        }
        mMediaStoreEntityList.add(mediaStoreMediaId);
        ++mTotalCounter;
        // Inserts and replaces the buffer at 800, the same threshold the photo loop applies to
        // this list.
        if (mMediaStoreEntityList.size() >= CHUNK_SIZE) {
            mMediaShareItemRepository.insertMediaStoreEntityList(mMediaStoreEntityList);
            mMediaStoreEntityList = new ArrayList<>(CHUNK_SIZE);
        }
        // Progress counts only entities that were appended successfully, kept separately per
        // source type.
        switch (mediaStoreMediaId.getSourceType()) {
            case Photo:
                ++mPhotoProgress;
                mMediaViewModel.setSyncPhotoProgress(mPhotoProgress);
                break;
            case Video:
                ++mVideoProgress;
                mMediaViewModel.setSyncVideoProgress(mVideoProgress);
                break;
        }
    }
}
