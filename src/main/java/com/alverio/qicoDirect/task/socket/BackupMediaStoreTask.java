/*
 * Builds the list of media to back up from Android's MediaStore, photos first and then videos,
 * each only when its option was enabled in the storage status. Each type takes two passes. The
 * first copies the ids of every non-empty item into a temporary id table in the repository. The
 * second reads that table back 800 ids at a time, queries MediaStore again for those ids and turns
 * each row into a SimpleUuidEntity with a stable UUID and an escaped file name. The id table is
 * cleared before and after each type, and build reports whether either type's id list was built.
 */
package com.alverio.qicoDirect.task.socket;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.database.BackupPhotoId;
import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.database.BackupVideoId;
import com.alverio.qicoDirect.database.SimpleUuidEntity;
import com.alverio.qicoDirect.database.SourceType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import timber.log.Timber;

public class BackupMediaStoreTask {
    /**
     * Splits a file name at its last dot into base and extension, the dot included: "a.b.jpg"
     * gives "a.b" and ".jpg". A name with no dot does not match.
     */
    private final Pattern mPattern = Pattern.compile("(.*)(\\.[^.]*)");
    /**
     * Batch size for every repository insert and the most ids put in one IN (...) selection, which
     * keeps each query and insert bounded.
     */
    private final int CHUNK_SIZE = 800;
    private final boolean mEnablePhoto;
    private final boolean mEnableVideo;
    private final BackupRepository mBackupRepository;
    private final ContentResolver mResolver;
    private final String mPhoneToken;
    private final SocketTaskWrapperBackup.BackupProgressIndicator mIndicator;

    /**
     * The photo and video flags are read once here, so later changes to storageStatus do not
     * affect a task that is already built.
     */
    public BackupMediaStoreTask(Context context, BackupRepository backupRepository, String phoneToken, StorageStatus storageStatus, SocketTaskWrapperBackup.BackupProgressIndicator indicator) {
        mPhoneToken = phoneToken;
        mBackupRepository = backupRepository;
        mResolver = context.getContentResolver();
        mIndicator = indicator;
        mEnablePhoto = storageStatus.isOptionEnablePhoto();
        mEnableVideo = storageStatus.isOptionEnableVideo();
    }

    /**
     * Returns true when the id list of at least one enabled type was built. Exceptions from the
     * repository or the queries propagate after the finally blocks have emptied the id table.
     */
    public boolean build() throws ExecutionException, InterruptedException {
        Timber.d("init scan db");
        long s = System.currentTimeMillis();

        boolean hasBackupSomething = false;

        if (mEnablePhoto) {
            //scan photo item count
            mIndicator.scanPhoto();

            // Clearing first keeps ids left over from an earlier run that did not finish out of
            // this scan.
            mBackupRepository.clearBackupPhotoIdList();
            try {
                // The second pass runs only when the repository reports that the id list was
                // built.
                if (loadMediaStorePhotoId(mResolver)) {
                    loadMediaStorePhoto(mResolver);
                    hasBackupSomething = true;
                }
            } finally {
                // In finally, so the temporary id table is emptied even when a query or an insert
                // throws.
                mBackupRepository.clearBackupPhotoIdList();
            }
        }

        if (mEnableVideo) {
            //scan video item count
            mIndicator.scanVideo();

            mBackupRepository.clearBackupVideoIdList();
            try {
                if (loadMediaStoreVideoId(mResolver)) {
                    loadMediaStoreVideo(mResolver);
                    hasBackupSomething = true;
                }
            } finally {
                mBackupRepository.clearBackupVideoIdList();
            }
        }

        Timber.d("elapsed, %s", (System.currentTimeMillis() - s));
        return hasBackupSomething;
    }

    // Stores the ids of all non-empty images in the repository, in chunks
    private boolean loadMediaStorePhotoId(final ContentResolver resolver) throws ExecutionException, InterruptedException {
        final String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE};

        // Ids are buffered and flushed in full chunks. For example, 1,700 ids give inserts of 800
        // and 800 inside the loop, then 100 after it.
        List<BackupPhotoId> reader = new ArrayList<>(CHUNK_SIZE);
        Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                MediaStore.Images.ImageColumns.SIZE + " > 0",
                null, null);

        // A null cursor is treated as no rows, and the build step below still runs.
        if (cursor != null) {
            try {
                final int COLUMN_INDEX_MEDIAID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                    long media_id = cursor.getLong(COLUMN_INDEX_MEDIAID);

                    reader.add(new BackupPhotoId(media_id));
                    if (reader.size() >= CHUNK_SIZE) {
                        mBackupRepository.insertBackupPhotoIdList(reader);
                        // A new list is created rather than clearing the old one, so the list
                        // already passed to the repository is left unchanged.
                        reader = new ArrayList<>(CHUNK_SIZE);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Flushes the last partial chunk.
        if (!reader.isEmpty()) {
            mBackupRepository.insertBackupPhotoIdList(reader);
        }
        return mBackupRepository.buildBackupPhotoIdList();
    }

    /**
     * Pages through the id table and writes one SimpleUuidEntity per MediaStore row still
     * matching. With 1,700 ids the pages start at offsets 0, 800 and 1600 with limits 800, 800 and
     * 100, and last_count drops 1700, 900, 100, 0.
     */
    private void loadMediaStorePhoto(final ContentResolver resolver) throws ExecutionException, InterruptedException {
        List<SimpleUuidEntity> reader = new ArrayList<>(CHUNK_SIZE);
        final String[] proj = {
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA};

        int last_count = mBackupRepository.readBackupPhotoIdCount();
        int cur_offset = 0;

        while (last_count > 0) {
            int limit = Math.min(last_count, CHUNK_SIZE);
            final List<BackupPhotoId> listPhotoId = mBackupRepository.readBackupPhotoIdList(cur_offset, limit);
            // The size is taken here because the loop below removes each entry from listPhotoId as
            // it goes.
            final int resultSize = listPhotoId.size();

            // Size > 0 is tested again, so items emptied since the id pass are dropped. Ids 5, 9
            // and 12 give "... _id IN (5,9,12)".
            StringBuilder append = new StringBuilder(MediaStore.Images.ImageColumns.SIZE + "> 0 AND " + MediaStore.Images.ImageColumns._ID + " IN (");

            for (Iterator<BackupPhotoId> iterator = listPhotoId.iterator(); iterator.hasNext(); ) {
                BackupPhotoId next = iterator.next();
                append.append(next.getMediaId());
                iterator.remove();
                if (iterator.hasNext()) {
                    append.append(',');
                }
            }
            append.append(')');

            Cursor cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                    append.toString(),
                    null, null);

            if (cursor != null) {
                try {
                    final int COLUMN_INDEX_MEDIAID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    final int COLUMN_INDEX_DATEADDED = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                    final int COLUMN_INDEX_DATEMODIFIED = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                    final int COLUMN_INDEX_SIZE = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                    final int COLUMN_INDEX_DATA = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                    // Ids no longer present in MediaStore return no row, so fewer entities than
                    // ids can be written.
                    for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                        long media_id = cursor.getLong(COLUMN_INDEX_MEDIAID);
                        long dateAdded = cursor.getLong(COLUMN_INDEX_DATEADDED);
                        long dateModified = cursor.getLong(COLUMN_INDEX_DATEMODIFIED);
                        long size = cursor.getLong(COLUMN_INDEX_SIZE);
                        String data = cursor.getString(COLUMN_INDEX_DATA);

                        reader.add(createPhotoUuidEntity(media_id, dateAdded, dateModified, size, data));

                        // reader lives across pages, so one insert can hold rows from two
                        // consecutive pages.
                        if (reader.size() >= CHUNK_SIZE) {
                            Timber.d("remains, %s", last_count);
                            mBackupRepository.insertUuidEntityList(reader);
                            reader = new ArrayList<>(CHUNK_SIZE);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            // The count falls by the rows actually read, while the offset always advances by a
            // full chunk.
            last_count -= resultSize;
            cur_offset += CHUNK_SIZE;
        }
        // Flushes whatever is left after the last page.
        if (!reader.isEmpty()) {
            Timber.d("remains, %s", last_count);
            mBackupRepository.insertUuidEntityList(reader);
        }
    }

    /**
     * MediaStore dates are in seconds. DATE_ADDED is preferred, DATE_MODIFIED is the fallback and
     * 0 is used when neither is positive: 1,000 s becomes 1,000,000 ms. The UUID is a name-based
     * (MD5) UUID of the id string, so the same media id, date, size, phone token and type always
     * give the same UUID, and a change in size or date gives a new one.
     */
    private SimpleUuidEntity createPhotoUuidEntity(long mediaId, long dateAdded, long dateModified, long size, String data) {
        long dateMillis = 0;
        if (dateAdded > 0) {
            dateMillis = dateAdded * 1000L;
        } else if (dateModified > 0) {
            dateMillis = dateModified * 1000L;
        }

        String name = FilenameUtility.buildPhotoNameFromData(mediaId, data);
        String idString = BackupUtility.getIdString(mediaId, dateMillis, size, mPhoneToken, SourceType.Photo);
        // getBytes uses the platform default charset.
        UUID uuid = UUID.nameUUIDFromBytes(idString.getBytes());
        String uuidString = uuid.toString();
        // The escaped name is built from the derived name and the UUID string, using mPattern to
        // split off the extension.
        String escapedFilename = FilenameUtility.buildName(mPattern, name, uuidString);

        return new SimpleUuidEntity(mediaId, dateMillis, size, SourceType.Photo, uuid, escapedFilename);
    }

    /**
     * Same id pass as for photos, but over the video collection and into the video id table.
     */
    private boolean loadMediaStoreVideoId(final ContentResolver resolver) throws ExecutionException, InterruptedException {
        final String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE};

        List<BackupVideoId> reader = new ArrayList<>(CHUNK_SIZE);
        Cursor cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
                MediaStore.Images.ImageColumns.SIZE + " >0 ", null, null);

        if (cursor != null) {
            try {
                final int COLUMN_INDEX_MEDIAID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                    long media_id = cursor.getLong(COLUMN_INDEX_MEDIAID);

                    reader.add(new BackupVideoId(media_id));
                    if (reader.size() >= CHUNK_SIZE) {
                        mBackupRepository.insertBackupVideoIdList(reader);
                        reader = new ArrayList<>(CHUNK_SIZE);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        if (!reader.isEmpty()) {
            mBackupRepository.insertBackupVideoIdList(reader);
        }
        return mBackupRepository.buildBackupVideoIdList();
    }

    /**
     * Same paging as for photos, but the loop runs on the offset up to the original count while
     * remain_count sets each limit. 1,700 ids give offsets 0, 800 and 1600 with limits 800, 800
     * and 100.
     */
    private void loadMediaStoreVideo(final ContentResolver resolver) throws ExecutionException, InterruptedException {
        List<SimpleUuidEntity> reader = new ArrayList<>(CHUNK_SIZE);
        final String[] proj = {
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA};

        int last_count = mBackupRepository.readBackupVideoIdCount();
        int remain_count = last_count;

        for (int cur_offset = 0; cur_offset < last_count; cur_offset += CHUNK_SIZE) {
            int limit = Math.min(remain_count, CHUNK_SIZE);
            // The size is kept before the loop below empties the list through iterator.remove.
            final List<BackupVideoId> listPhotoId = mBackupRepository.readBackupVideoIdList(cur_offset, limit);
            final int resultSize = listPhotoId.size();

            StringBuilder append = new StringBuilder(MediaStore.Video.VideoColumns.SIZE + " >0 AND " + MediaStore.Video.VideoColumns._ID + " IN (");

            for (Iterator<BackupVideoId> iterator = listPhotoId.iterator(); iterator.hasNext(); ) {
                BackupVideoId next = iterator.next();
                append.append(next.getMediaId());
                iterator.remove();
                if (iterator.hasNext()) {
                    append.append(',');
                }
            }
            append.append(')');

            Cursor cursor = resolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
                    append.toString(),
                    null, null);

            if (cursor != null) {
                try {
                    final int COLUMN_INDEX_MEDIAID = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                    final int COLUMN_INDEX_DATEADDED = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                    final int COLUMN_INDEX_DATEMODIFIED = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
                    final int COLUMN_INDEX_SIZE = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                    final int COLUMN_INDEX_DATA = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

                    for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
                        long media_id = cursor.getLong(COLUMN_INDEX_MEDIAID);
                        long dateAdded = cursor.getLong(COLUMN_INDEX_DATEADDED);
                        long dateModified = cursor.getLong(COLUMN_INDEX_DATEMODIFIED);
                        long size = cursor.getLong(COLUMN_INDEX_SIZE);
                        String data = cursor.getString(COLUMN_INDEX_DATA);

                        // Same date rule as createPhotoUuidEntity: DATE_ADDED in seconds, else
                        // DATE_MODIFIED, else 0, converted to milliseconds.
                        long dateMillis = 0;
                        if (dateAdded > 0) {
                            dateMillis = dateAdded * 1000L;
                        } else if (dateModified > 0) {
                            dateMillis = dateModified * 1000L;
                        }

                        String name = FilenameUtility.buildVideoNameFromData(media_id, data);
                        // Name-based UUID over media id, date, size, phone token and Video type,
                        // stable across runs for unchanged items.
                        String idString = BackupUtility.getIdString(media_id, dateMillis, size, mPhoneToken, SourceType.Video);
                        UUID uuid = UUID.nameUUIDFromBytes(idString.getBytes());
                        String uuidString = uuid.toString();
                        String escapedFilename = FilenameUtility.buildName(mPattern, name, uuidString);

                        reader.add(new SimpleUuidEntity(media_id, dateMillis, size, SourceType.Video, uuid, escapedFilename));

                        // reader persists across pages and is flushed whenever it reaches a full
                        // chunk.
                        if (reader.size() >= CHUNK_SIZE) {
                            mBackupRepository.insertUuidEntityList(reader);
                            reader = new ArrayList<>(CHUNK_SIZE);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            // Reduces the next page's limit by the ids this page actually returned.
            remain_count -= resultSize;
        }
        // Final flush of a partial chunk.
        if (!reader.isEmpty()) {
            mBackupRepository.insertUuidEntityList(reader);
        }
    }
}
