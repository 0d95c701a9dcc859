/*
 * Watches MediaStore change notifications and records each new photo or video stored under
 * /storage/emulated/ as a row in a local SQLite table. onChange first resolves the item's file
 * path with getDataColumn. It then splits the notified URI to choose between photo and video, and
 * queries that item's id, dates, size and path. From these and the device's ANDROID_ID it derives
 * a name built around a name-based UUID. A row is added only when none exists yet for that media
 * id, and only per-item URIs pass the segment check, so collection-level notifications are
 * ignored.
 */
package com.alverio.qicoDirect;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;

import com.alverio.qicoDirect.database.SourceType;
import com.alverio.qicoDirect.task.socket.BackupUtility;
import com.alverio.qicoDirect.task.socket.FilenameUtility;

import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.regex.Pattern;

import timber.log.Timber;

public class MediaContentObserver extends ContentObserver {

    SQLiteDataBaseHelper mDBHelper;
    /**
     * The greedy first group takes everything up to the last dot and leaves only the final
     * extension to the second; for "a.b.jpg" the groups are "a.b" and ".jpg". The pattern is
     * handed to FilenameUtility.buildName for both photos and videos.
     */
    private final Pattern mPattern = Pattern.compile("(.*)(\\.[^.]*)");

    String DB_NAME = "MyList.db";
    String TABLE_NAME = "MyTable";
    int DB_VERSION = 1;

    private final Context mContext;
    MediaContentObserver(Context context) {
        // new Handler() binds to the looper of the constructing thread, so onChange runs on that
        // thread, and construction throws on a thread without a Looper.
        super(new Handler());
        mContext = context;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        String mediaType = "";
        Timber.d("onChange, ACTION_TASK_LOCAL_SYNC, uri: " + uri.toString() + ", self: " + selfChange);
        Timber.d("authority: " + uri.getAuthority() + ", " + uri.getPath());

        Timber.d("[Robin] path = %s", getDataColumn(mContext, uri, null, null));
        // getDataColumn gives the first row's DATA path, or null when the query yields no row; a
        // null path or one outside /storage/emulated/ ends the handling here.
        if (getDataColumn(mContext, uri, null, null) != null && getDataColumn(mContext, uri, null, null).contains("/storage/emulated/")){
            // A fresh helper is built on every accepted change, not kept between calls.
            mDBHelper = new SQLiteDataBaseHelper(mContext, DB_NAME, null, DB_VERSION, TABLE_NAME);
            String[] list = uri.toString().split("/");
            if(list.length == 7) {
                if (list[4].equals("images")) {
                    mediaType = "photo";
                } else {
                    mediaType = "video";
                }

                String[] photoProjection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_ADDED,
                        MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.SIZE,
                        MediaStore.Images.ImageColumns.DATA};
                String[] videoProjection =  {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATE_ADDED,
                        MediaStore.Video.VideoColumns.DATE_MODIFIED,
                        MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DATA};

                if(mediaType.equals("photo")) {
                    Cursor cursor = mContext.getContentResolver().query(uri, photoProjection, null, null, null);
                    if(cursor != null) {
                        try {
                            // Only the first row is read, the single item a per-item URI
                            // describes.
                            if (cursor.moveToFirst()) {
                                final int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                                final int dateAddedColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
                                final int dateModifiedColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                                final int sizeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
                                final int dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

                                long id = cursor.getLong(idColumn);
                                long dateAdded = cursor.getLong(dateAddedColumn);
                                long dateModified = cursor.getLong(dateModifiedColumn);
                                long size = cursor.getLong(sizeColumn);
                                String data = cursor.getString(dataColumn);

                                // createPhotoUuidEntity repeats the timestamp choice below on its
                                // own.
                                String photoUuid = createPhotoUuidEntity(id, dateAdded, dateModified, size, data);

                                long timestamp = 0;
                                // DATE_ADDED and DATE_MODIFIED are in seconds and are scaled to
                                // milliseconds; DATE_ADDED wins when positive, otherwise
                                // DATE_MODIFIED, otherwise 0. Example: dateAdded 0 and
                                // dateModified 1700 give 1700000 ms.
                                if (dateAdded > 0) {
                                    timestamp = dateAdded * 1000;
                                } else if (dateModified > 0) {
                                    timestamp = dateModified * 1000;
                                }

                                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("yyMMddHHmmss");
                                // SimpleDateFormat.format accepts a Number as epoch milliseconds
                                // and yields a 12-digit yyMMddHHmmss string in the device's time
                                // zone; a timestamp of 0 formats the epoch itself.
                                String dateChange = simpleDateFormat.format(timestamp);

                                // Rows are looked up by the media id as a string, so a later
                                // notification for an id already stored leaves that row unchanged.
                                if(mDBHelper.searchByMediaId(String.valueOf(id)) == null){
                                    Timber.d("[Robin] add new record");
                                    mDBHelper.addData(id, photoUuid, dateChange, uri.toString(), mediaType);
                                }
                                else{
                                    Timber.d("[Robin] record exist");
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                else{
                    Cursor cursor = mContext.getContentResolver().query(uri, videoProjection, null, null, null);
                    if(cursor != null){
                        try {
                            if (cursor.moveToFirst()) {
                                final int idColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                                final int dateAddedColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED);
                                final int dateModifiedColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED);
                                final int sizeColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
                                final int dataColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);

                                long id = cursor.getLong(idColumn);
                                long dateAdded = cursor.getLong(dateAddedColumn);
                                long dateModified = cursor.getLong(dateModifiedColumn);
                                long size = cursor.getLong(sizeColumn);
                                String data = cursor.getString(dataColumn);

                                // The video name is built in two steps: a raw name from id and
                                // path here, then rebuilt below with mPattern and the UUID.
                                String videoName = FilenameUtility.buildVideoNameFromData(id, data);

                                long timestamp = 0;
                                if (dateAdded > 0) {
                                    timestamp = dateAdded * 1000;
                                } else if (dateModified > 0) {
                                    timestamp = dateModified * 1000;
                                }


                                final String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                                String rawIdString = BackupUtility.getIdString(id, timestamp, size, androidId, SourceType.Video);


                                // nameUUIDFromBytes yields a type 3 (MD5-based) UUID, so identical
                                // id strings always map to the same UUID; getBytes uses the
                                // platform default charset.
                                String rawId = UUID.nameUUIDFromBytes(rawIdString.getBytes()).toString();
                                videoName = FilenameUtility.buildName(mPattern, videoName, rawId);

                                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("yyMMddHHmmss");
                                String dateChange = simpleDateFormat.format(timestamp);

                                if(mDBHelper.searchByMediaId(String.valueOf(id)) == null){
                                    Timber.d("[Robin] add new record");
                                    mDBHelper.addData(id, videoName, dateChange, uri.toString(), mediaType);
                                }
                                else{
                                    Timber.d("[Robin] record exist");
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the photo's stored name the way the video branch does inline. It picks the timestamp
     * in ms (DATE_ADDED, else DATE_MODIFIED, else 0) and forms a raw name from id and path. It
     * then hashes an id string of id, timestamp, size, ANDROID_ID and SourceType.Photo into a
     * name-based UUID and merges that UUID into the raw name through FilenameUtility.buildName
     * with mPattern.
     */
    private String createPhotoUuidEntity(long id, long dateAdded, long dateModified, long size, String data){
        long timestamp = 0;
        if (dateAdded > 0) {
            timestamp = dateAdded * 1000;
        } else if (dateModified > 0) {
            timestamp = dateModified * 1000;
        }

        String rawName = FilenameUtility.buildPhotoNameFromData(id, data);

        final String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String rawIdString = BackupUtility.getIdString(id, timestamp, size, androidId, SourceType.Photo);

        String rawId = UUID.nameUUIDFromBytes(rawIdString.getBytes()).toString();
        String result = FilenameUtility.buildName(mPattern, rawName, rawId);
        return result;
    }

    /**
     * Queries only the DATA column and returns the first row's value, or null when the cursor is
     * null or empty. getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks
     * the column, and the finally block closes the cursor also on the early return.
     */
    public static String getDataColumn(Context context, Uri uriToSearch, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uriToSearch, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

}
