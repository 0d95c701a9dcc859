package com.alverio.qicoDirect.stubs.drive;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stands in for the system's contacts provider (ContactsContract, authority "com.android.contacts")
 * under Robolectric: a test inserts raw contacts and their data rows (name, phone, e-mail, postal
 * address: MIMETYPE, DATA1 and the address's kind in DATA2), each raw contact making one contact of
 * the same id; the contacts and data tables answer queries with the caller's projection, selection
 * and order (the app reads them to build its contacts vCard).
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    public static ContactsProvider serve() {
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
        return true;
    }

    /** content://com.android.contacts/{contacts|raw_contacts|data}: the table behind it. */
    private static String table(Uri uri) {
        String path = uri.getPathSegments().get(0);
        return "data".equals(path) ? "data" : "contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if ("data".equals(table(uri))) {
            row.put(ContactsContract.Data.CONTACT_ID, row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        }
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), "_id", row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
