/*
 * Scans the device's external MediaStore images and then its videos, each in ascending _ID order,
 * and writes one row per item through the SQLiteDataBaseHelper opened on "MyList.db". For every
 * item it picks a timestamp (date added, else date modified, else zero), derives a name from
 * FilenameUtility and a name-based UUID, builds the item's content URI, and stores these with a
 * "photo" or "video" type. A preference stop flag is re-read before every row and ends the loop in
 * progress. getPath is a separate lookup of one item's file path by URI.
 */
package com.alverio.qicoDirect;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.Settings;

import com.alverio.qicoDirect.database.SourceType;
import com.alverio.qicoDirect.task.socket.BackupUtility;
import com.alverio.qicoDirect.task.socket.FilenameUtility;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Does its whole scan in doInBackground on the AsyncTask worker thread and returns no result to
 * the UI thread.
 */
public class CreateBackupTableForQicoReader extends AsyncTask<Void, Void, Void> {
    /**
     * Used only for its application context: content resolver queries, the stop-flag preference
     * and the ANDROID_ID lookup.
     */
    private final PscApplication mApplication;
    /**
     * Package-private and null until doInBackground creates it; each run opens a new helper.
     */
    SQLiteDataBaseHelper mDBHelper;
    /**
     * The greedy first group splits a file name at its last dot, so "a.b.jpg" gives "a.b" and
     * ".jpg"; a name with no dot does not match at all. Both loops hand it to
     * FilenameUtility.buildName.
     */
    private final Pattern mPattern = Pattern.compile("(.*)(\\.[^.]*)");

    public CreateBackupTableForQicoReader(PscApplication mApplication) {
        this.mApplication = mApplication;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Timber.d("doInBackground");
        // Every addData call in both loops goes to this one helper, opened with version 1 and
        // table name "MyTable".
        mDBHelper = new SQLiteDataBaseHelper(mApplication.getApplicationContext(), "MyList.db",null,1,"MyTable");
        // DATA is the file path and only feeds the name builder; the stored location is the
        // content URI built later from _ID.
        final String[] projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED ,MediaStore.Images.Media.DATE_MODIFIED,MediaStore.Images.Media.SIZE,MediaStore.Images.Media.DATA };

        // try-with-resources closes the cursor even if a row throws; a null cursor skips the
        // images, but the video scan below still runs.
        try (Cursor queriedCursor = mApplication.getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Images.Media._ID + " ASC")) {
            if (queriedCursor != null) {
                // Column indexes are resolved once before the loop rather than on every row.
                int columnIndexId = queriedCursor.getColumnIndex(MediaStore.Images.Media._ID);
                int columnIndexDateAdded = queriedCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                int columnIndexDateModified = queriedCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                int columnIndexSize = queriedCursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                int columnIndexData = queriedCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // moveToFirst returns false on an empty result, so no row is read and nothing is
                // added.
                for (boolean result = queriedCursor.moveToFirst(); result ; result = queriedCursor.moveToNext()) {
                    // Re-read on every row, so a stop requested mid-scan takes effect at the next
                    // item; rows already added stay in the table.
                    if (PreferenceUtility.getBackupStopFlagForQicoReader(mApplication.getApplicationContext())) {
                        break;
                    }
                    String name, dateTime, type;
                    long localId, sizeLong, dateAddedLong, dateModifiedLong, dateLong;
                    localId = queriedCursor.getLong(columnIndexId);
                    dateAddedLong = queriedCursor.getLong(columnIndexDateAdded);
                    dateModifiedLong = queriedCursor.getLong(columnIndexDateModified);
                    sizeLong = queriedCursor.getLong(columnIndexSize);
                    String pathString = queriedCursor.getString(columnIndexData);
                    // The name is built before dateLong; createPhotoUuidEntity repeats the same
                    // date fallback internally.
                    name = createPhotoUuidEntity(localId, dateAddedLong, dateModifiedLong, sizeLong, pathString);


                    // MediaStore dates are in seconds, so they are scaled to milliseconds: 1,500
                    // becomes 1,500,000. Zero or negative falls back to the modified date, and if
                    // that is also not positive, 0 is used, which formats as the epoch start in
                    // the device time zone.
                    if (dateAddedLong > 0) {
                        dateLong = dateAddedLong * 1000;
                    } else if (dateModifiedLong > 0) {
                        dateLong = dateModifiedLong * 1000;
                    } else {
                        dateLong = 0;
                    }

                    // For id 42 this is the images content URI with "/42" appended; its string
                    // form is what gets stored.
                    Uri img_uri_store = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localId);
                    type= "photo";
                    // Uses the default locale and time zone; format(Object) treats the boxed long
                    // as milliseconds, giving a twelve-character two-digit-year, 24-hour string.
                    SimpleDateFormat simples = new SimpleDateFormat("yyMMddHHmmss");
                    dateTime = simples.format(dateLong);

                    // Each row holds the MediaStore id, the derived name, the formatted date, the
                    // URI string and the type.
                    mDBHelper.addData(localId, name,dateTime,String.valueOf(img_uri_store),type);
                }
            }
        }

        final String[] projectionVideo = new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_ADDED ,MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA};

        try (Cursor queriedCursorVideo = mApplication.getApplicationContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projectionVideo, null,
                null, MediaStore.Video.Media._ID + " ASC")) {
            if (queriedCursorVideo != null) {
                int columnIndexId = queriedCursorVideo.getColumnIndex(MediaStore.Video.Media._ID);
                int columnIndexDateAdded = queriedCursorVideo.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                int columnIndexDateModified = queriedCursorVideo.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
                int columnIndexSize = queriedCursorVideo.getColumnIndex(MediaStore.Video.Media.SIZE);
                int columnIndexData = queriedCursorVideo.getColumnIndex(MediaStore.Video.Media.DATA);
                // Same structure as the image loop; if the stop flag is still set, the video scan
                // also ends at its first row.
                for (boolean result = queriedCursorVideo.moveToFirst(); result ; result = queriedCursorVideo.moveToNext()) {
                    if (PreferenceUtility.getBackupStopFlagForQicoReader(mApplication.getApplicationContext())) {
                        break;
                    }
                    String type;
                    long localId, dateAddedLong, dateModifiedLong, sizeLong,dateLong;
                    localId = queriedCursorVideo.getLong(columnIndexId);
                    dateAddedLong = queriedCursorVideo.getLong(columnIndexDateAdded);
                    dateModifiedLong = queriedCursorVideo.getLong(columnIndexDateModified);
                    sizeLong = queriedCursorVideo.getLong(columnIndexSize);
                    String pathString = queriedCursorVideo.getString(columnIndexData);

                    if (dateAddedLong > 0) {
                        dateLong = dateAddedLong * 1000;
                    } else if (dateModifiedLong > 0) {
                        dateLong = dateModifiedLong * 1000;
                    } else {
                        dateLong = 0;
                    }
                    // name-based UUID derived from the media id, date, size and device id
                    String fileNameUsed = FilenameUtility.buildVideoNameFromData(localId, pathString);
                    // ANDROID_ID is read again for every video. nameUUIDFromBytes yields a version
                    // 3 (MD5) UUID over the platform-default-charset bytes, so identical inputs
                    // always give the same UUID string.
                    String idUuid = UUID.nameUUIDFromBytes(BackupUtility.getIdString(localId, dateLong, sizeLong, Settings.Secure.getString(mApplication.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID), SourceType.Video).getBytes()).toString();
                    // The pattern lets buildName split fileNameUsed at its last extension.
                    String name = FilenameUtility.buildName(mPattern, fileNameUsed, idUuid);


                    Uri img_uri_store = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, localId);
                    type= "video";
                    SimpleDateFormat simples = new SimpleDateFormat("yyMMddHHmmss");
                    String dateTime = simples.format(dateLong);

                    mDBHelper.addData(localId, name,dateTime,String.valueOf(img_uri_store),type);
                }
            }
        }

        // Logs the size of showAll's result once both passes have finished.
        Timber.d("doInBackground done : %s", mDBHelper.showAll().size());
        return null;
    }

    /**
     * Returns the DATA column of the first row for uri, or null when the query yields no cursor or
     * no rows.
     */
    public String getPath(Uri uri, Context context) {
        String result = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) {
            return null;
        } else {
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow raises IllegalArgumentException if the returned cursor has
                // no DATA column.
                int column_idx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                result = cursor.getString(column_idx);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Photo counterpart of the inline video naming: same date fallback, but it uses
     * buildPhotoNameFromData and passes SourceType.Photo where the video loop passes
     * SourceType.Video.
     */
    private String createPhotoUuidEntity(long localId, long dateAddedLong, long dateModifiedLong, long sizeLong, String pathString) {
        String name;
        long dateLong;
        if (dateAddedLong > 0) {
            dateLong = dateAddedLong * 1000;
        } else if (dateModifiedLong > 0) {
            dateLong = dateModifiedLong * 1000;
        } else {
            dateLong = 0;
        }
        // name-based UUID derived from the media id, date, size and device id
        String fileNameUsed = FilenameUtility.buildPhotoNameFromData(localId, pathString);
        // ANDROID_ID is looked up on every call, once per photo row.
        String idUuid = UUID.nameUUIDFromBytes(BackupUtility.getIdString(localId, dateLong, sizeLong, Settings.Secure.getString(mApplication.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID), SourceType.Photo).getBytes()).toString();
        name = FilenameUtility.buildName(mPattern, fileNameUsed, idUuid);
        return name;
    }
}
