/*
 * Concrete BoxDatabase that tells Room how to build and check its schema. createOpenHelper wraps a
 * RoomOpenHelper delegate in the SQLite helper made by the configured factory; the delegate
 * creates, drops and validates the box_data and phone_data tables. onOpen stores the opened
 * database handle and starts the invalidation tracker, which watches both tables so observers of
 * those tables can be told of changes. clearAllTables empties both tables in one transaction, then
 * checkpoints and vacuums the file. daoAccess lazily builds one PscDaoAccess_Impl shared by all
 * callers.
 */
package com.alverio.qicoDirect.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BoxDatabase_Impl extends BoxDatabase {
    // Set on the first daoAccess call; volatile so the unsynchronized fast-path read in daoAccess
    // sees a fully built instance.
    private volatile PscDaoAccess _pscDaoAccess;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate version 1 matches the @Database version; the two hash strings passed after the
        // delegate are compared by RoomOpenHelper with the value stored in room_master_table when
        // the file is opened.
        final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // These column definitions must stay identical to those in onValidateSchema,
                // otherwise freshly created tables fail validation on the next open.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `box_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `box_name` TEXT, `macAddress` TEXT, `model_qi` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `phone_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `contactsMd5` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single fixed row holding the hash, even if this runs
                // again.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '54e2fd1ad201b76be4b5b6e5d4ba164c')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the two entity tables are dropped; registered callbacks are then told of
                // the destructive migration.
                _db.execSQL("DROP TABLE IF EXISTS `box_data`");
                _db.execSQL("DROP TABLE IF EXISTS `phone_data`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Kept as the handle for later queries, and set before the tracker is initialised
                // so both use the same database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Drops any FTS sync triggers before migration steps run.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Expected box_data shape: id is the only primary-key column (position 1),
                // model_qi is NOT NULL, the two TEXT columns are nullable, and there are no
                // foreign keys or indices.
                final HashMap<String, TableInfo.Column> _columnsBoxData = new HashMap<String, TableInfo.Column>(4);
                _columnsBoxData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBoxData.put("box_name", new TableInfo.Column("box_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBoxData.put("macAddress", new TableInfo.Column("macAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBoxData.put("model_qi", new TableInfo.Column("model_qi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBoxData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesBoxData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoBoxData = new TableInfo("box_data", _columnsBoxData, _foreignKeysBoxData, _indicesBoxData);
                final TableInfo _existingBoxData = TableInfo.read(_db, "box_data");
                // Any difference in column name, type, nullability or key position fails the open
                // with a message showing expected and found table info; phone_data is then not
                // checked.
                if (!_infoBoxData.equals(_existingBoxData)) {
                    return new RoomOpenHelper.ValidationResult(false, "box_data(com.alverio.qicoDirect.database.BoxDataEntity).\n"
                            + " Expected:\n" + _infoBoxData + "\n"
                            + " Found:\n" + _existingBoxData);
                }
                // Same check for phone_data: id as primary key, name and contactsMd5 as nullable
                // TEXT.
                final HashMap<String, TableInfo.Column> _columnsPhoneData = new HashMap<String, TableInfo.Column>(3);
                _columnsPhoneData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPhoneData.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPhoneData.put("contactsMd5", new TableInfo.Column("contactsMd5", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPhoneData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPhoneData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPhoneData = new TableInfo("phone_data", _columnsPhoneData, _foreignKeysPhoneData, _indicesPhoneData);
                final TableInfo _existingPhoneData = TableInfo.read(_db, "phone_data");
                if (!_infoPhoneData.equals(_existingPhoneData)) {
                    return new RoomOpenHelper.ValidationResult(false, "phone_data(com.alverio.qicoDirect.database.PhoneDataEntity).\n"
                            + " Expected:\n" + _infoPhoneData + "\n"
                            + " Found:\n" + _existingPhoneData);
                }
                // Reached only when both tables match.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "54e2fd1ad201b76be4b5b6e5d4ba164c", "44b41cec7d7c8c26ad19688ca10d415b");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openHelper)
                .build();
        // The factory comes from the builder configuration, so with BoxDatabase's setup this is
        // the Requery helper, with the RoomOpenHelper above as its callback.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Both entity tables are tracked; there are no shadow tables or views to map.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "box_data", "phone_data");
    }

    @Override
    public void clearAllTables() {
        // The blocking DELETEs and VACUUM are refused on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `box_data`");
            _db.execSQL("DELETE FROM `phone_data`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs even if a DELETE throws; in that case setTransactionSuccessful
            // was not reached, so both deletes are rolled back.
            super.endTransaction();
            // A full WAL checkpoint moves pending pages into the main file before VACUUM rebuilds
            // it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still active.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public PscDaoAccess daoAccess() {
        // Double-checked locking: the lock is taken only while the field is still null, and the
        // second check stops two threads from each building an instance.
        if (_pscDaoAccess != null) {
            return _pscDaoAccess;
        } else {
            synchronized (this) {
                if (_pscDaoAccess == null) {
                    _pscDaoAccess = new PscDaoAccess_Impl(this);
                }
                return _pscDaoAccess;
            }
        }
    }
}
