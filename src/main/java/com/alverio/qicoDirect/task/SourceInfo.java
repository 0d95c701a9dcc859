/*
 * Describes an item handed to the app by Uri: the original Uri, a media-store Uri confirmed by
 * query, id, size, a date in milliseconds, a file name and a display name. loadSourceInfo resolves
 * it in up to three stages. A content Uri is queried in MediaStore. A file Uri is first scanned
 * with MediaScannerConnection and the resulting media Uri is queried. When neither yields a row, a
 * file descriptor gives only the size, with the current time as date. EMPTY is returned when all
 * stages fail, and instances are parcelable and compared by value over all seven fields.
 */
package com.alverio.qicoDirect.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.alverio.qicoDirect.utility.TaskUtility;
import com.alverio.qicoDirect.utility.TxtUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import timber.log.Timber;

public class SourceInfo implements Parcelable {
    public static final String BUNDLE_KEY = "key_source_info";
    /**
     * loadSourceInfo returns this instead of null when nothing can be read.
     */
    public static final SourceInfo EMPTY = new SourceInfo();

    private final Uri uri;
    /**
     * Equals uri for content Uris, holds the scanner's media Uri for file Uris, and is Uri.EMPTY
     * in the descriptor fallback.
     */
    private final Uri checkedUri;
    private final long id;
    private final long size;
    private final long date;
    private final String fileName;
    private final String displayName;

    /**
     * Sentinel values are Uri.EMPTY for both Uris, Long.MIN_VALUE for id and size, a date of 0 and
     * empty names.
     */
    private SourceInfo() {
        uri = Uri.EMPTY;
        checkedUri = Uri.EMPTY;
        id = Long.MIN_VALUE;
        size = Long.MIN_VALUE;
        date = 0L;
        fileName = "";
        displayName = "";
    }

    private SourceInfo(
            Uri uri,
            Uri checkedUri,
            long id,
            long size,
            long date,
            String fileName,
            String displayName
    ) {
        this.uri = uri;
        this.checkedUri = checkedUri;
        this.id = id;
        this.size = size;
        this.date = date;
        this.fileName = fileName;
        this.displayName = displayName;
    }

    /**
     * Fallback for items read only through a file descriptor: no media id (Long.MIN_VALUE) and no
     * checked Uri. Both names come from the Uri's last path segment, e.g. a Uri ending in
     * /report.pdf gives report.pdf.
     */
    private SourceInfo(Uri sent, long size, long date) {
        this.uri = sent;
        this.checkedUri = Uri.EMPTY;
        this.id = Long.MIN_VALUE;
        this.size = size;
        this.date = date;
        this.fileName = sent.getLastPathSegment();
        this.displayName = sent.getLastPathSegment();
    }

    /**
     * Field order must match writeToParcel exactly: uri, checkedUri, id, size, date, fileName,
     * displayName.
     */
    private SourceInfo(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        checkedUri = in.readParcelable(Uri.class.getClassLoader());
        id = in.readLong();
        size = in.readLong();
        date = in.readLong();
        fileName = in.readString();
        displayName = in.readString();
    }

    public static final Creator<SourceInfo> CREATOR = new Creator<SourceInfo>() {
        @Override
        public SourceInfo createFromParcel(Parcel in) {
            return new SourceInfo(in);
        }

        @Override
        public SourceInfo[] newArray(int size) {
            return new SourceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeParcelable(checkedUri, flags);
        dest.writeLong(id);
        dest.writeLong(size);
        dest.writeLong(getDate());
        dest.writeString(getFileName());
        dest.writeString(displayName);
    }

    public Uri getUri() {
        return uri;
    }

    public Uri getCheckedUri() {
        return checkedUri;
    }

    public long getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    public long getDate() {
        return date;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Joins the values with underscores, e.g. deviceId "dev", id 42 and date 1000000 give
     * "dev_42_1000000". In the descriptor fallback the date is the load time, so the key changes
     * on every load.
     */
    public String getSourceMediaUuid(String deviceId) {
        return deviceId + "_" + id + "_" + date;
    }

    /**
     * Compares all seven fields. getDate and getFileName return the same fields as the direct
     * reads used elsewhere.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SourceInfo sourceInfo = (SourceInfo) o;
        return (id == sourceInfo.id &&
                size == sourceInfo.size &&
                getDate() == sourceInfo.getDate() &&
                Objects.equals(uri, sourceInfo.uri) &&
                Objects.equals(checkedUri, sourceInfo.checkedUri) &&
                Objects.equals(getFileName(), sourceInfo.getFileName()) &&
                Objects.equals(displayName, sourceInfo.displayName));
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, checkedUri, id, size, getDate(), getFileName(), displayName);
    }

    /**
     * The file stage blocks until a task submitted to executorService has run, so this must not be
     * called from that executor's only free thread.
     */
    public static SourceInfo loadSourceInfo(Context context, Uri sent, ExecutorService executorService) {
        ContentResolver contentResolver = context.getContentResolver();
        // The scheme picks the first stage. A content lookup that yields nothing still reaches the
        // descriptor stage, because the file check below does not match it.
        String scheme = sent.getScheme();
        Timber.d("load source info, %s", sent.toString());
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            String[] projection = {
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DISPLAY_NAME
            };
            Uri mediaUri = sent;
            // Queries the item Uri itself, so only the first row is read.
            try (Cursor cursor = contentResolver.query(mediaUri, projection, null, null, null)) {
                if (cursor != null) {
                    int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    int dateIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
                    int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

                    if (cursor.moveToFirst()) {
                        long id = cursor.getLong(idIndex);
                        // Example for the conversion below: a DATE_ADDED of 1500 becomes 1500000.
                        long size = cursor.getLong(sizeIndex);
                        //date added is in seconds, need mills
                        long date = cursor.getLong(dateIndex) * 1000L;
                        String filePath = cursor.getString(dataIndex);
                        String displayName = cursor.getString(nameIndex);
                        // An empty display name falls back to "NoName_" plus the Uri's last
                        // segment, e.g. a Uri ending in /42 gives NoName_42.
                        if (TxtUtils.isEmpty(displayName)) {
                            displayName = "NoName_" + mediaUri.getLastPathSegment();
                        }
                        // Prefers the last segment of the DATA file path, e.g. /storage/DCIM/a.jpg
                        // gives a.jpg. It uses the display name when the path or that segment is
                        // empty.
                        String fileName;
                        if (!TxtUtils.isEmpty(filePath)) {
                            fileName = Uri.fromFile(new File(filePath)).getLastPathSegment();
                            if (TxtUtils.isEmpty(fileName)) {
                                fileName = displayName;
                            }
                        } else {
                            fileName = displayName;
                        }
                        // A content Uri already points into the media store, so sent serves as
                        // both uri and checkedUri.
                        return new SourceInfo(
                                sent,
                                sent,
                                id,
                                size,
                                date,
                                fileName,
                                displayName
                        );
                    }
                }
            } catch (Exception e) {
                // Any failure in this stage is only logged, and control moves on to the descriptor
                // stage.
                Timber.d(e);
            }
        }
        // A file Uri has no media-store row until it is scanned, so the scanner is asked for the
        // matching content Uri first.
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            Uri baseUri = Uri.EMPTY;
            // The scanner reports on its own thread, so its Uri is handed back through a
            // FutureTask. The callback stores the value and then submits the task, and get below
            // waits until the task has run.
            ObjectRunnableFuture<Uri> objectRunnableFuture = new ObjectRunnableFuture<>(new ObjectCallable<>());
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{sent.getPath()},
                    null,
                    (path, uri) -> {
                        // A null Uri from the scanner becomes Uri.EMPTY, so the check below skips
                        // the query.
                        objectRunnableFuture.setValue((uri == null) ? Uri.EMPTY : uri);
                        executorService.submit(objectRunnableFuture);
                    }
            );
            try {
                // Waits without a timeout for the callback's submitted task to complete.
                baseUri = objectRunnableFuture.get();
            } catch (ExecutionException e) {
                Timber.d(e);
            } catch (InterruptedException e) {
                // On interruption the task is passed to TaskUtility.cancelTask. baseUri stays
                // Uri.EMPTY, so only the descriptor stage is tried.
                Timber.d(e);
                TaskUtility.cancelTask(objectRunnableFuture);
            }
            // Only a Uri produced by the scan leads to a query. Otherwise control falls through to
            // the descriptor stage.
            if (!Uri.EMPTY.equals(baseUri)) {
                Uri mediaUri = baseUri;
                try (Cursor cursor = contentResolver.query(
                        mediaUri,
                        new String[]{
                                MediaStore.MediaColumns._ID,
                                MediaStore.MediaColumns.SIZE,
                                MediaStore.MediaColumns.DATE_ADDED,
                                MediaStore.MediaColumns.DATA,
                                MediaStore.MediaColumns.DISPLAY_NAME
                        },
                        null,
                        null,
                        null
                )) {
                    if (cursor != null) {
                        int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                        int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                        int dateIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
                        int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

                        if (cursor.moveToFirst()) {
                            long id = cursor.getLong(idIndex);
                            long size = cursor.getLong(sizeIndex);
                            //date added is in seconds, need mills
                            long date = cursor.getLong(dateIndex) * 1000L;
                            String filePath = cursor.getString(dataIndex);
                            String displayName = cursor.getString(nameIndex);
                            if (TxtUtils.isEmpty(displayName)) {
                                // Unlike the content branch, this fallback uses the original file
                                // Uri, e.g. one ending in /a.jpg gives NoName_a.jpg.
                                displayName = "NoName_" + sent.getLastPathSegment();
                            }
                            String fileName;
                            if (!TxtUtils.isEmpty(filePath)) {
                                fileName = Uri.fromFile(new File(filePath)).getLastPathSegment();
                                if (TxtUtils.isEmpty(fileName)) {
                                    fileName = displayName;
                                }
                            } else {
                                fileName = displayName;
                            }
                            // Keeps the caller's file Uri as uri and the scanner's media Uri as
                            // checkedUri.
                            return new SourceInfo(
                                    sent,
                                    baseUri,
                                    id,
                                    size,
                                    date,
                                    fileName,
                                    displayName
                            );
                        }
                    }
                }
            }
        }
        // Last stage for any scheme: the Uri is opened for reading only to learn its size. The
        // date is the current time, because no stored date is available here.
        try (ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(sent, "r")) {
            // A provider that returns no descriptor gives EMPTY.
            if (parcelFileDescriptor == null) {
                return SourceInfo.EMPTY;
            }
            // getStatSize reports -1 when the size is unknown, for example for a pipe.
            long length = parcelFileDescriptor.getStatSize();
            long date = Calendar.getInstance().getTimeInMillis();
            return new SourceInfo(
                    sent,
                    length,
                    date
            );
        } catch (IOException e) {
            // An IOException, which includes a file that cannot be found, is logged and EMPTY is
            // returned.
            Timber.d(e);
        }
        return SourceInfo.EMPTY;
    }
}
