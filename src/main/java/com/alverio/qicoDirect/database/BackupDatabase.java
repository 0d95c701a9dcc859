/*
 * Declares the Room database of backup records over eight entity tables and hands out one shared,
 * lazily built instance that exposes both DAOs.
 */
package com.alverio.qicoDirect.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import io.requery.android.database.sqlite.RequerySQLiteOpenHelperFactory;

@Database(entities = {
        FetchFileEntity.class,
        BackupStatusEntity.class,
        ProgressBackupPhoto.class,
        ProgressBackupVideo.class,
        SimpleUuidEntity.class,
        BackupPhotoId.class,
        BackupVideoId.class,
        ServerUuidRecord.class
}, version = 26, exportSchema = true)
@TypeConverters(DataConverter.class)
public abstract class BackupDatabase extends RoomDatabase {
    private static volatile BackupDatabase INSTANCE;

    private static final String DB_NAME = "backup.db";

    public abstract FetchFileDaoAccess fetchFileDaoAccess();
    public abstract BackupDaoAccess daoAccess();

    // Synchronized, so callers on two threads at once cannot build two databases.
    public static synchronized BackupDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = create(context);
        }
        return INSTANCE;
    }

    private static BackupDatabase create(final Context context) {
        // When the stored version differs from 26 and no migration exists, all tables are dropped
        // and recreated, which loses stored backup state. The open-helper factory runs Room on
        // requery's bundled SQLite instead of the platform's.
        return (BackupDatabase) Room
                .databaseBuilder(context, BackupDatabase.class, DB_NAME)
                .fallbackToDestructiveMigration()
                .openHelperFactory(new RequerySQLiteOpenHelperFactory())
                .build();
    }
}
