/*
 * Defines the Room database implementation behind BackupDatabase: it creates, drops, validates and
 * clears six tables and seven views that record fetched files, server UUID records, backed-up
 * media ids and per-item backup status. createOpenHelper wires a RoomOpenHelper delegate to the
 * SQLite open helper, and Room calls that delegate's hooks as the file is created, migrated,
 * validated and opened. createInvalidationTracker tells Room which base tables feed each view, so
 * observers of a view are notified when those tables change. Each DAO is built lazily on first
 * request and then reused for the life of this database object.
 */
package com.alverio.qicoDirect.database;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.ViewInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Both DAO implementations are built with this database instance, so they run their queries
 * through it and share its connection and invalidation tracker.
 */
public final class BackupDatabase_Impl extends BackupDatabase {
    /**
     * Volatile so that a thread taking the unsynchronized fast path in daoAccess sees a fully
     * built DAO once another thread has published it.
     */
    private volatile BackupDaoAccess _backupDaoAccess;
    private volatile FetchFileDaoAccess _fetchFileDaoAccess;

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The 26 passed to the delegate is the schema version. The two hash strings after the
        // delegate are the identity hash and the legacy hash that RoomOpenHelper checks against
        // room_master_table when it opens an existing file.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(26) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // The DDL here must match the TableInfo and ViewInfo expectations in
                // onValidateSchema character for character. A table or view that is created one
                // way and validated another fails validation on the next open.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `FetchFileEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `name` TEXT, `size` INTEGER NOT NULL, `date` INTEGER NOT NULL, `fileType` INTEGER NOT NULL, `fetchStatus` INTEGER NOT NULL, `transferredSize` INTEGER NOT NULL)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `ServerUuidRecord` (`uuidMsb` INTEGER NOT NULL, `uuidLsb` INTEGER NOT NULL, `serverSize` INTEGER NOT NULL, PRIMARY KEY(`uuidMsb`, `uuidLsb`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `BackupPhotoId` (`mediaId` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `BackupVideoId` (`mediaId` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `SimpleUuidEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `dateTaken` INTEGER NOT NULL, `size` INTEGER NOT NULL, `uuidMsb` INTEGER NOT NULL, `uuidLsb` INTEGER NOT NULL, `name` TEXT NOT NULL, `sourceType` INTEGER)");
                // Foreign key with ON DELETE CASCADE: deleting a SimpleUuidEntity row also removes
                // the BackupStatusEntity row with the same id. This only happens while foreign
                // keys are enabled, which onOpen does for every connection.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `BackupStatusEntity` (`id` INTEGER NOT NULL, `serverSize` INTEGER NOT NULL, `backupStatus` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `SimpleUuidEntity`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Cross join of a full row count with a filtered count, giving one row. Example:
                // 10 FetchFileEntity rows, 3 of them with fetchStatus=2, yields total=10 and
                // transferred=3.
                supportSQLiteDatabase.execSQL("CREATE VIEW `ProgressDownload` AS SELECT COUNT(*) AS total, transferred FROM FetchFileEntity JOIN (SELECT COUNT(*) AS transferred FROM FetchFileEntity WHERE fetchStatus=2)");
                // The LEFT JOIN combined with the NOTNULL filter keeps only SimpleUuidEntity rows
                // that have a matching status row, so it behaves as an inner join. Rows are
                // ordered by dateTaken, and ties are broken by mediaId, which gives a stable
                // order.
                supportSQLiteDatabase.execSQL("CREATE VIEW `PhotoUuidEntity` AS SELECT * FROM SimpleUuidEntity LEFT JOIN BackupStatusEntity USING(id) WHERE BackupStatusEntity.id NOTNULL AND sourceType=1 ORDER BY dateTaken ASC, mediaId ASC");
                supportSQLiteDatabase.execSQL("CREATE VIEW `VideoUuidEntity` AS SELECT * FROM SimpleUuidEntity LEFT JOIN BackupStatusEntity USING(id) WHERE BackupStatusEntity.id NOTNULL AND sourceType=2 ORDER BY dateTaken ASC, mediaId ASC");
                supportSQLiteDatabase.execSQL("CREATE VIEW `BackupPhotoStatus` AS SELECT id, backupStatus FROM SimpleUuidEntity LEFT JOIN BackupStatusEntity USING(id) WHERE BackupStatusEntity.id NOTNULL AND sourceType=1");
                supportSQLiteDatabase.execSQL("CREATE VIEW `BackupVideoStatus` AS SELECT id, backupStatus FROM SimpleUuidEntity LEFT JOIN BackupStatusEntity USING(id) WHERE BackupStatusEntity.id NOTNULL AND sourceType=2");
                // These views select from BackupPhotoStatus and BackupVideoStatus, so they are
                // created after those views. Example: photo statuses 1, 1, 2, 0 give totalPhoto=3,
                // because only 1 or 2 is counted, and transferredPhoto=1.
                supportSQLiteDatabase.execSQL("CREATE VIEW `ProgressBackupPhoto` AS SELECT COUNT(*) AS totalPhoto, transferredPhoto FROM (SELECT * FROM BackupPhotoStatus WHERE backupStatus=1 OR backupStatus=2) JOIN (SELECT COUNT(*) AS transferredPhoto FROM BackupPhotoStatus WHERE backupStatus=2)");
                supportSQLiteDatabase.execSQL("CREATE VIEW `ProgressBackupVideo` AS SELECT COUNT(*) AS totalVideo, transferredVideo FROM (SELECT * FROM BackupVideoStatus WHERE backupStatus=1 OR backupStatus=2)  JOIN (SELECT COUNT(*) AS transferredVideo FROM BackupVideoStatus WHERE backupStatus=2)");
                // This single-row table, keyed by id 42, stores the identity hash. INSERT OR
                // REPLACE lets a rerun after dropAllTables overwrite the row instead of failing on
                // the existing key.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b957df4305a8cd3b43b933cc33145ae8')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Used on destructive migration. room_master_table is left in place, and
                // createAllTables later replaces its hash row.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `FetchFileEntity`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `ServerUuidRecord`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `BackupPhotoId`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `BackupVideoId`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `SimpleUuidEntity`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `BackupStatusEntity`");
                supportSQLiteDatabase.execSQL("DROP VIEW IF EXISTS `ProgressDownload`");
                supportSQLiteDatabase.execSQL("DROP VIEW IF EXISTS `PhotoUuidEntity`");
                supportSQLiteDatabase.execSQL("DROP VIEW IF EXISTS `VideoUuidEntity`");
                supportSQLiteDatabase.execSQL("DROP VIEW IF EXISTS `BackupPhotoStatus`");
                supportSQLiteDatabase.execSQL("DROP VIEW IF EXISTS `BackupVideoStatus`");
                supportSQLiteDatabase.execSQL("DROP VIEW IF EXISTS `ProgressBackupPhoto`");
                supportSQLiteDatabase.execSQL("DROP VIEW IF EXISTS `ProgressBackupVideo`");
                // Callbacks registered on the database builder are told after the drops, so they
                // can react to the loss of all data.
                if (BackupDatabase_Impl.this.mCallbacks != null) {
                    int size = BackupDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) BackupDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            protected void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // The tables already exist at this point, so callbacks can seed data through the
                // given database.
                if (BackupDatabase_Impl.this.mCallbacks != null) {
                    int size = BackupDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) BackupDatabase_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mDatabase is set before the invalidation tracker is initialised and before
                // callbacks run, so anything they call through this database object already has a
                // connection.
                BackupDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                supportSQLiteDatabase.execSQL("PRAGMA foreign_keys = ON");
                // Sets up the tracker's bookkeeping on this connection so that later writes to the
                // tracked tables can be reported to observers.
                BackupDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (BackupDatabase_Impl.this.mCallbacks != null) {
                    int size = BackupDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) BackupDatabase_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Runs before migrations so that any full-text search sync triggers cannot
                // interfere with migration statements. They are restored afterwards.
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Each TableInfo.Column takes a name, a type affinity, a not-null flag, a position
                // in the primary key (0 means not part of it), a default value and a creation
                // source. TableInfo.read gets the actual values from the live table for
                // comparison.
                HashMap hashMap = new HashMap(8);
                // Validation returns at the first mismatch, with the expected and found
                // descriptions in the message. Room then refuses to open the database rather than
                // run against the wrong schema.
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, 1));
                hashMap.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                hashMap.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
                hashMap.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
                hashMap.put("fileType", new TableInfo.Column("fileType", "INTEGER", true, 0, null, 1));
                hashMap.put("fetchStatus", new TableInfo.Column("fetchStatus", "INTEGER", true, 0, null, 1));
                hashMap.put("transferredSize", new TableInfo.Column("transferredSize", "INTEGER", true, 0, null, 1));
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                TableInfo tableInfo = new TableInfo("FetchFileEntity", hashMap, hashSet, hashSet2);
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "FetchFileEntity");
                if (!tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(false, "FetchFileEntity(com.alverio.qicoDirect.database.FetchFileEntity).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                HashMap hashMap2 = new HashMap(3);
                // Primary key positions 1 and 2 record the column order of the composite key
                // (uuidMsb, uuidLsb). Swapping them would no longer match the PRIMARY KEY clause
                // in createAllTables.
                hashMap2.put("uuidMsb", new TableInfo.Column("uuidMsb", "INTEGER", true, 1, null, 1));
                hashMap2.put("uuidLsb", new TableInfo.Column("uuidLsb", "INTEGER", true, 2, null, 1));
                hashMap2.put("serverSize", new TableInfo.Column("serverSize", "INTEGER", true, 0, null, 1));
                HashSet hashSet3 = new HashSet(0);
                HashSet hashSet4 = new HashSet(0);
                TableInfo tableInfo2 = new TableInfo("ServerUuidRecord", hashMap2, hashSet3, hashSet4);
                TableInfo read2 = TableInfo.read(supportSQLiteDatabase, "ServerUuidRecord");
                if (!tableInfo2.equals(read2)) {
                    return new RoomOpenHelper.ValidationResult(false, "ServerUuidRecord(com.alverio.qicoDirect.database.ServerUuidRecord).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
                }
                HashMap hashMap3 = new HashMap(1);
                hashMap3.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 1, null, 1));
                HashSet hashSet5 = new HashSet(0);
                HashSet hashSet6 = new HashSet(0);
                TableInfo tableInfo3 = new TableInfo("BackupPhotoId", hashMap3, hashSet5, hashSet6);
                TableInfo read3 = TableInfo.read(supportSQLiteDatabase, "BackupPhotoId");
                if (!tableInfo3.equals(read3)) {
                    return new RoomOpenHelper.ValidationResult(false, "BackupPhotoId(com.alverio.qicoDirect.database.BackupPhotoId).\n Expected:\n" + tableInfo3 + "\n Found:\n" + read3);
                }
                HashMap hashMap4 = new HashMap(1);
                hashMap4.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 1, null, 1));
                HashSet hashSet7 = new HashSet(0);
                HashSet hashSet8 = new HashSet(0);
                TableInfo tableInfo4 = new TableInfo("BackupVideoId", hashMap4, hashSet7, hashSet8);
                TableInfo read4 = TableInfo.read(supportSQLiteDatabase, "BackupVideoId");
                if (!tableInfo4.equals(read4)) {
                    return new RoomOpenHelper.ValidationResult(false, "BackupVideoId(com.alverio.qicoDirect.database.BackupVideoId).\n Expected:\n" + tableInfo4 + "\n Found:\n" + read4);
                }
                HashMap hashMap5 = new HashMap(8);
                hashMap5.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap5.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 0, null, 1));
                hashMap5.put("dateTaken", new TableInfo.Column("dateTaken", "INTEGER", true, 0, null, 1));
                hashMap5.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
                hashMap5.put("uuidMsb", new TableInfo.Column("uuidMsb", "INTEGER", true, 0, null, 1));
                hashMap5.put("uuidLsb", new TableInfo.Column("uuidLsb", "INTEGER", true, 0, null, 1));
                hashMap5.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                hashMap5.put("sourceType", new TableInfo.Column("sourceType", "INTEGER", false, 0, null, 1));
                HashSet hashSet9 = new HashSet(0);
                HashSet hashSet10 = new HashSet(0);
                TableInfo tableInfo5 = new TableInfo("SimpleUuidEntity", hashMap5, hashSet9, hashSet10);
                TableInfo read5 = TableInfo.read(supportSQLiteDatabase, "SimpleUuidEntity");
                if (!tableInfo5.equals(read5)) {
                    return new RoomOpenHelper.ValidationResult(false, "SimpleUuidEntity(com.alverio.qicoDirect.database.SimpleUuidEntity).\n Expected:\n" + tableInfo5 + "\n Found:\n" + read5);
                }
                HashMap hashMap6 = new HashMap(3);
                hashMap6.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap6.put("serverSize", new TableInfo.Column("serverSize", "INTEGER", true, 0, null, 1));
                hashMap6.put("backupStatus", new TableInfo.Column("backupStatus", "INTEGER", false, 0, null, 1));
                HashSet hashSet11 = new HashSet(1);
                // The ForeignKey arguments are the referenced table, the on-delete action, the
                // on-update action, the local columns and the referenced columns. They mirror the
                // CASCADE and NO ACTION clauses of the CREATE statement.
                hashSet11.add(new TableInfo.ForeignKey("SimpleUuidEntity", "CASCADE", "NO ACTION", Arrays.asList("id"), Arrays.asList("id")));
                HashSet hashSet12 = new HashSet(0);
                TableInfo tableInfo6 = new TableInfo("BackupStatusEntity", hashMap6, hashSet11, hashSet12);
                TableInfo read6 = TableInfo.read(supportSQLiteDatabase, "BackupStatusEntity");
                if (!tableInfo6.equals(read6)) {
                    return new RoomOpenHelper.ValidationResult(false, "BackupStatusEntity(com.alverio.qicoDirect.database.BackupStatusEntity).\n Expected:\n" + tableInfo6 + "\n Found:\n" + read6);
                }
                // ViewInfo equality compares the stored CREATE VIEW text. Every view string here
                // must therefore be byte-identical to the one executed in createAllTables, spacing
                // included.
                ViewInfo viewInfo = new ViewInfo("ProgressDownload", "CREATE VIEW `ProgressDownload` AS SELECT COUNT(*) AS total, transferred FROM FetchFileEntity JOIN (SELECT COUNT(*) AS transferred FROM FetchFileEntity WHERE fetchStatus=2)");
                ViewInfo read7 = ViewInfo.read(supportSQLiteDatabase, "ProgressDownload");
                if (!viewInfo.equals(read7)) {
                    return new RoomOpenHelper.ValidationResult(false, "ProgressDownload(com.alverio.qicoDirect.database.ProgressDownload).\n Expected:\n" + viewInfo + "\n Found:\n" + read7);
                }
                ViewInfo viewInfo2 = new ViewInfo("PhotoUuidEntity", "CREATE VIEW `PhotoUuidEntity` AS SELECT * FROM SimpleUuidEntity LEFT JOIN BackupStatusEntity USING(id) WHERE BackupStatusEntity.id NOTNULL AND sourceType=1 ORDER BY dateTaken ASC, mediaId ASC");
                ViewInfo read8 = ViewInfo.read(supportSQLiteDatabase, "PhotoUuidEntity");
                if (!viewInfo2.equals(read8)) {
                    return new RoomOpenHelper.ValidationResult(false, "PhotoUuidEntity(com.alverio.qicoDirect.database.PhotoUuidEntity).\n Expected:\n" + viewInfo2 + "\n Found:\n" + read8);
                }
                ViewInfo viewInfo3 = new ViewInfo("VideoUuidEntity", "CREATE VIEW `VideoUuidEntity` AS SELECT * FROM SimpleUuidEntity LEFT JOIN BackupStatusEntity USING(id) WHERE BackupStatusEntity.id NOTNULL AND sourceType=2 ORDER BY dateTaken ASC, mediaId ASC");
                ViewInfo read9 = ViewInfo.read(supportSQLiteDatabase, "VideoUuidEntity");
                if (!viewInfo3.equals(read9)) {
                    return new RoomOpenHelper.ValidationResult(false, "VideoUuidEntity(com.alverio.qicoDirect.database.VideoUuidEntity).\n Expected:\n" + viewInfo3 + "\n Found:\n" + read9);
                }
                ViewInfo viewInfo4 = new ViewInfo("BackupPhotoStatus", "CREATE VIEW `BackupPhotoStatus` AS SELECT id, backupStatus FROM SimpleUuidEntity LEFT JOIN BackupStatusEntity USING(id) WHERE BackupStatusEntity.id NOTNULL AND sourceType=1");
                ViewInfo read10 = ViewInfo.read(supportSQLiteDatabase, "BackupPhotoStatus");
                if (!viewInfo4.equals(read10)) {
                    return new RoomOpenHelper.ValidationResult(false, "BackupPhotoStatus(com.alverio.qicoDirect.database.BackupPhotoStatus).\n Expected:\n" + viewInfo4 + "\n Found:\n" + read10);
                }
                ViewInfo viewInfo5 = new ViewInfo("BackupVideoStatus", "CREATE VIEW `BackupVideoStatus` AS SELECT id, backupStatus FROM SimpleUuidEntity LEFT JOIN BackupStatusEntity USING(id) WHERE BackupStatusEntity.id NOTNULL AND sourceType=2");
                ViewInfo read11 = ViewInfo.read(supportSQLiteDatabase, "BackupVideoStatus");
                if (!viewInfo5.equals(read11)) {
                    return new RoomOpenHelper.ValidationResult(false, "BackupVideoStatus(com.alverio.qicoDirect.database.BackupVideoStatus).\n Expected:\n" + viewInfo5 + "\n Found:\n" + read11);
                }
                ViewInfo viewInfo6 = new ViewInfo("ProgressBackupPhoto", "CREATE VIEW `ProgressBackupPhoto` AS SELECT COUNT(*) AS totalPhoto, transferredPhoto FROM (SELECT * FROM BackupPhotoStatus WHERE backupStatus=1 OR backupStatus=2) JOIN (SELECT COUNT(*) AS transferredPhoto FROM BackupPhotoStatus WHERE backupStatus=2)");
                ViewInfo read12 = ViewInfo.read(supportSQLiteDatabase, "ProgressBackupPhoto");
                if (!viewInfo6.equals(read12)) {
                    return new RoomOpenHelper.ValidationResult(false, "ProgressBackupPhoto(com.alverio.qicoDirect.database.ProgressBackupPhoto).\n Expected:\n" + viewInfo6 + "\n Found:\n" + read12);
                }
                // This text contains two spaces before JOIN, as its CREATE statement does.
                // Changing only one of the two copies would make validation fail.
                ViewInfo viewInfo7 = new ViewInfo("ProgressBackupVideo", "CREATE VIEW `ProgressBackupVideo` AS SELECT COUNT(*) AS totalVideo, transferredVideo FROM (SELECT * FROM BackupVideoStatus WHERE backupStatus=1 OR backupStatus=2)  JOIN (SELECT COUNT(*) AS transferredVideo FROM BackupVideoStatus WHERE backupStatus=2)");
                ViewInfo read13 = ViewInfo.read(supportSQLiteDatabase, "ProgressBackupVideo");
                if (!viewInfo7.equals(read13)) {
                    return new RoomOpenHelper.ValidationResult(false, "ProgressBackupVideo(com.alverio.qicoDirect.database.ProgressBackupVideo).\n Expected:\n" + viewInfo7 + "\n Found:\n" + read13);
                }
                // Reached only when every table and view matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "b957df4305a8cd3b43b933cc33145ae8", "c3f259f32a920b8201e531b754c87c48");
        // The file name comes from the configuration; a null name gives an in-memory database.
        // roomOpenHelper is installed as the callback so its create, upgrade and open hooks drive
        // the delegate above.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context);
        builder.name(databaseConfiguration.name).callback(roomOpenHelper);
        return databaseConfiguration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        HashMap hashMap = new HashMap(0);
        // Maps each view name, in lower case, to the base tables it reads. A write to any listed
        // table invalidates observers of that view. The first map, for shadow tables, is empty.
        HashMap hashMap2 = new HashMap(7);
        HashSet hashSet = new HashSet(1);
        hashSet.add("FetchFileEntity");
        // ProgressDownload reads only FetchFileEntity. Every other view reads SimpleUuidEntity and
        // BackupStatusEntity, directly or through the status views.
        hashMap2.put("progressdownload", hashSet);
        HashSet hashSet2 = new HashSet(2);
        hashSet2.add("SimpleUuidEntity");
        hashSet2.add("BackupStatusEntity");
        hashMap2.put("photouuidentity", hashSet2);
        HashSet hashSet3 = new HashSet(2);
        hashSet3.add("SimpleUuidEntity");
        hashSet3.add("BackupStatusEntity");
        hashMap2.put("videouuidentity", hashSet3);
        HashSet hashSet4 = new HashSet(2);
        hashSet4.add("SimpleUuidEntity");
        hashSet4.add("BackupStatusEntity");
        hashMap2.put("backupphotostatus", hashSet4);
        HashSet hashSet5 = new HashSet(2);
        hashSet5.add("SimpleUuidEntity");
        hashSet5.add("BackupStatusEntity");
        hashMap2.put("backupvideostatus", hashSet5);
        HashSet hashSet6 = new HashSet(2);
        hashSet6.add("SimpleUuidEntity");
        hashSet6.add("BackupStatusEntity");
        hashMap2.put("progressbackupphoto", hashSet6);
        HashSet hashSet7 = new HashSet(2);
        hashSet7.add("SimpleUuidEntity");
        hashSet7.add("BackupStatusEntity");
        hashMap2.put("progressbackupvideo", hashSet7);
        // The varargs list is the base tables the tracker watches. Views are absent because they
        // are reached through the map above.
        return new InvalidationTracker(this, hashMap, hashMap2, "FetchFileEntity", "ServerUuidRecord", "BackupPhotoId", "BackupVideoId", "SimpleUuidEntity", "BackupStatusEntity");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Deleting every row and running VACUUM is blocking disk work, so calling this on the main
        // thread is rejected.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        // Deferred foreign keys are used on API 21+, otherwise foreign keys are switched off while clearing
        boolean supportsDeferForeignKeys = Build.VERSION.SDK_INT >= 21;
        try {
            // Foreign key enforcement can only be switched while no transaction is open, so this
            // happens before beginTransaction.
            if (!supportsDeferForeignKeys) {
                writableDatabase.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (supportsDeferForeignKeys) {
                // Deferring checks to commit lets SimpleUuidEntity be emptied before
                // BackupStatusEntity without a constraint error in between. By commit time both
                // tables are empty, so the deferred check passes.
                writableDatabase.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // Only the six base tables are emptied. The views have no storage of their own and
            // read from these tables.
            writableDatabase.execSQL("DELETE FROM `FetchFileEntity`");
            writableDatabase.execSQL("DELETE FROM `ServerUuidRecord`");
            writableDatabase.execSQL("DELETE FROM `BackupPhotoId`");
            writableDatabase.execSQL("DELETE FROM `BackupVideoId`");
            writableDatabase.execSQL("DELETE FROM `SimpleUuidEntity`");
            writableDatabase.execSQL("DELETE FROM `BackupStatusEntity`");
            super.setTransactionSuccessful();
        } finally {
            // Runs whether or not the deletes succeeded. Without setTransactionSuccessful,
            // endTransaction rolls the deletes back, and enforcement is then restored on older
            // platforms.
            super.endTransaction();
            if (!supportsDeferForeignKeys) {
                writableDatabase.execSQL("PRAGMA foreign_keys = TRUE");
            }
            // The checkpoint writes the write-ahead log back into the main file before VACUUM. The
            // returned cursor is closed straight away because only the side effect is wanted.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction
            // is still open, for example when a caller wrapped this call in its own transaction.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // com.alverio.qicoDirect.database.BackupDatabase
    public BackupDaoAccess daoAccess() {
        BackupDaoAccess backupDaoAccess;
        // Double-checked locking: the volatile read skips the lock once the DAO exists. The second
        // null check inside the lock stops two racing threads from each creating an instance.
        if (this._backupDaoAccess != null) {
            return this._backupDaoAccess;
        }
        synchronized (this) {
            if (this._backupDaoAccess == null) {
                this._backupDaoAccess = new BackupDaoAccess_Impl(this);
            }
            backupDaoAccess = this._backupDaoAccess;
        }
        return backupDaoAccess;
    }

    @Override // com.alverio.qicoDirect.database.BackupDatabase
    public FetchFileDaoAccess fetchFileDaoAccess() {
        FetchFileDaoAccess fetchFileDaoAccess;
        if (this._fetchFileDaoAccess != null) {
            return this._fetchFileDaoAccess;
        }
        // Synchronizes on this database, the same lock daoAccess uses, so the two DAOs are never
        // built at the same time.
        synchronized (this) {
            if (this._fetchFileDaoAccess == null) {
                this._fetchFileDaoAccess = new FetchFileDaoAccess_Impl(this);
            }
            fetchFileDaoAccess = this._fetchFileDaoAccess;
        }
        return fetchFileDaoAccess;
    }
}
