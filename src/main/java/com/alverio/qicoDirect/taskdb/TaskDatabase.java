/*
 * Provides one process-wide Room database named tasks.db that holds the TaskRecord table, built on
 * first use from the application context. A schema version change without a migration drops and
 * recreates the tables and loses their rows. The database is opened through the requery SQLite
 * open-helper factory.
 */
package com.alverio.qicoDirect.taskdb;

import android.app.Application;
import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import io.requery.android.database.sqlite.RequerySQLiteOpenHelperFactory;

@Database(entities = {TaskRecord.class}, version = 2, exportSchema = true)
@TypeConverters(TaskDataConverter.class)
public abstract class TaskDatabase extends RoomDatabase {
    private static final String DB_NAME = "tasks.db";

    private static TaskDatabase mInstance;

    public abstract TaskDaoAccess daoAccess();

    // synchronized so that concurrent first calls build only one instance; using the application
    // context keeps no shorter-lived context referenced.
    public static synchronized TaskDatabase getInstance(Application app) {
        if (mInstance == null) {
            mInstance = create(app.getApplicationContext());
        }
        return mInstance;
    }

    private static TaskDatabase create(final Context context) {
        return Room.databaseBuilder(
                context,
                TaskDatabase.class,
                DB_NAME).fallbackToDestructiveMigration()
                .openHelperFactory(new RequerySQLiteOpenHelperFactory())
                .build();
    }

}
