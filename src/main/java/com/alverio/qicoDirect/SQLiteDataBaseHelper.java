package com.alverio.qicoDirect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The QicoDrive tables of MyList.db, one helper per table: MyTable (the phone's media),
 * qicoReaderTable (files already on the drive) and localPhoneLatestTable (media ids now on the
 * phone). Every table has the columns MediaId, FileName, Date (yyMMddHHmmss), Uri and FileType.
 */
public class SQLiteDataBaseHelper extends SQLiteOpenHelper {
    private static final String[] TABLES = {"MyTable", "qicoReaderTable", "localPhoneLatestTable"};
    /**
     * Media in MyTable that is still on the phone and not yet on the drive, oldest first, so the
     * last-time flag moves forward as files are copied.
     */
    private static final String PENDING = "SELECT MediaId, FileType, FileName, Uri, Date FROM MyTable"
            + " WHERE FileName NOT IN (SELECT FileName FROM qicoReaderTable)"
            + " AND MediaId IN (SELECT MediaId FROM localPhoneLatestTable)";

    private final String mTable;

    public SQLiteDataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String table) {
        super(context, name, factory, version);
        mTable = table;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (MediaId INTEGER, FileName TEXT, Date TEXT,"
                    + " Uri TEXT, FileType TEXT, PRIMARY KEY (MediaId, FileName))");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addData(long id, String name, String date, String uri, String type) {
        ContentValues values = new ContentValues();
        values.put("MediaId", id);
        values.put("FileName", name);
        values.put("Date", date);
        values.put("Uri", uri);
        values.put("FileType", type);
        getWritableDatabase().insertWithOnConflict(mTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The row of the media id, or null when the table has none.
     */
    public HashMap<String, String> searchByMediaId(String mediaId) {
        ArrayList<HashMap<String, String>> rows = query("SELECT MediaId, FileType, FileName, Uri, Date FROM " + mTable
                + " WHERE MediaId = ?", mediaId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The Uri of each row with the file name.
     */
    public ArrayList<HashMap<String, String>> searchByFileName(String fileName) {
        return query("SELECT Uri FROM " + mTable + " WHERE FileName = ?", fileName);
    }

    public ArrayList<HashMap<String, String>> showAll() {
        return query("SELECT MediaId, FileType, FileName, Uri, Date FROM " + mTable);
    }

    public boolean checkTable() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{mTable})) {
            return cursor.getCount() > 0;
        }
    }

    public void deleteAll() {
        getWritableDatabase().delete(mTable, null, null);
    }

    public void deleteByIdEZ(String mediaId) {
        getWritableDatabase().delete(mTable, "MediaId = ?", new String[]{mediaId});
    }

    public ArrayList<HashMap<String, String>> compareTable() {
        return query(PENDING + " ORDER BY Date");
    }

    /**
     * As compareTable, for media dated from the last-time flag on.
     */
    public ArrayList<HashMap<String, String>> compareTable2(String lastTime) {
        return query(PENDING + " AND CAST(Date AS INTEGER) >= CAST(? AS INTEGER) ORDER BY Date", lastTime);
    }

    public ArrayList<HashMap<String, String>> getPhotoNumber() {
        return query(PENDING + " AND FileType = 'photo'");
    }

    public ArrayList<HashMap<String, String>> getVideoNumber() {
        return query(PENDING + " AND FileType = 'video'");
    }

    public ArrayList<HashMap<String, String>> getPhotoNumber2(String lastTime) {
        return query(PENDING + " AND FileType = 'photo' AND CAST(Date AS INTEGER) >= CAST(? AS INTEGER)", lastTime);
    }

    public ArrayList<HashMap<String, String>> getVideoNumber2(String lastTime) {
        return query(PENDING + " AND FileType = 'video' AND CAST(Date AS INTEGER) >= CAST(? AS INTEGER)", lastTime);
    }

    /**
     * One map per row, keyed by column name. SocketTaskWrapperBackFileToQicoDrive reads the fields
     * from the map's text, in the order a HashMap gives these keys: MediaId, FileType, FileName,
     * Uri, Date.
     */
    private ArrayList<HashMap<String, String>> query(String sql, String... args) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
