/*
 * Keeps one Room database per process for the share screen's tables, reached through getInstance,
 * and exposes their DAO.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import io.requery.android.database.sqlite.RequerySQLiteOpenHelperFactory;

public abstract class MixedShareViewDatabase extends RoomDatabase {

    public abstract MixedShareViewDaoAccess daoAccess();

    private static volatile MixedShareViewDatabase mInstance;

    /**
     * Synchronized, so concurrent first calls still build only one database; the first caller's
     * context is the one passed to the builder.
     */
    public synchronized static MixedShareViewDatabase getInstance(Context context) {
        if (mInstance == null) {
            mInstance = create(context);
        }
        return mInstance;
    }

    private static MixedShareViewDatabase create(Context context) {
        // A schema version without a migration drops and recreates the tables. The Requery SQLite
        // build is used in place of the platform's SQLite.
        return Room.databaseBuilder(context, MixedShareViewDatabase.class, DB_NAME)
                .fallbackToDestructiveMigration()
                .openHelperFactory(new RequerySQLiteOpenHelperFactory())
                .build();
    }

    private static final String DB_NAME = "mixed_share_view.db";
}
