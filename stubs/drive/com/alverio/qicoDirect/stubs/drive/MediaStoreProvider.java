/*
 * Keeps image and video rows in an in-memory database and opens the files their paths name.
 */
package com.alverio.qicoDirect.stubs.drive;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stands in for the system's media provider (MediaStore, authority "media") under Robolectric:
 * the external images and video tables, whose rows point (DATA) at real files. Inserting or
 * deleting a row notifies its item URI, as the platform does.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    public static MediaStoreProvider serve() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media TEXT, _data TEXT,"
                + " _display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " datetaken INTEGER, duration INTEGER, width INTEGER, height INTEGER, orientation INTEGER)");
        return true;
    }

    /**
     * content://media/external/{images|video}/media[/id]: the table's rows, or the one row.
     */
    private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = uri.getPathSegments();
        args.add(segments.get(1));
        String where = "media = ?";
        if (segments.size() > 3) {
            args.add(segments.get(3));
            where += " AND _id = ?";
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"media".equals(uri.getPathSegments().get(2))) {
            return null; // no thumbnails are kept: a reader (Glide) falls back to the item's file
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        String[] columns = projection != null ? projection : new String[]{"_id", "_data", "_display_name",
                "mime_type", "_size", "date_added", "date_modified", "datetaken", "duration", "width", "height", "orientation"};
        return mDb.query("files", columns, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("media", uri.getPathSegments().get(1));
        // Only the row is stored, with no file made and no path, size or dates filled in, unlike
        // the platform's provider for a new item.
        Uri item = ContentUris.withAppendedId(uri, mDb.insert("files", null, row));
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        // Only rows are removed and their files stay, whereas the platform also deletes each row's
        // file.
        int count = mDb.delete("files", where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows, unlike the platform.
        return 0;
    }
}
