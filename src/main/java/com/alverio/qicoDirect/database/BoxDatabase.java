/*
 * Provides one process-wide Room database file, box.db, holding the box and phone entity tables
 * and opened through the Requery SQLite helper factory; callers go through getInstance and then
 * daoAccess for every query.
 */
package com.alverio.qicoDirect.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import io.requery.android.database.sqlite.RequerySQLiteOpenHelperFactory;

@Database(entities = {BoxDataEntity.class, PhoneDataEntity.class}, version = 1, exportSchema = true)
@TypeConverters(DataConverter.class)
public abstract class BoxDatabase extends RoomDatabase {
    private static final String DB_NAME = "box.db";
    // Built on the first getInstance call and reused afterwards; volatile so a write made under
    // the lock is seen by other threads.
    private static volatile BoxDatabase instance;


    public static synchronized BoxDatabase getInstance(Context context) {
        if (instance == null) {
            instance = create(context);
        }
        return instance;
    }

    private static BoxDatabase create(Context context) {
        return Room.databaseBuilder(context, BoxDatabase.class, DB_NAME).openHelperFactory(new RequerySQLiteOpenHelperFactory()).build();
    }

    public abstract PscDaoAccess daoAccess();
}
