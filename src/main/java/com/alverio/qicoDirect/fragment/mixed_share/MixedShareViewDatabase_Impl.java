/*
 * Backs the mixed-share screen with a SQLite store through Room, describing eleven tables and
 * three views over them. Room calls createOpenHelper once per database to get a helper. That
 * helper's callback creates or drops the schema and, on open, checks that the tables and views on
 * disk match the expected layout before the database is used. createInvalidationTracker tells Room
 * which tables each view reads, so queries observing a view refresh when those tables change.
 * clearAllTables empties every table in one transaction. daoAccess lazily hands out a single DAO
 * bound to this instance.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.ViewInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete Room database whose schema setup, validation, change tracking and DAO creation are all
 * wired here; the abstract parent supplies mCallbacks, mDatabase and the transaction helpers used
 * below.
 */
@SuppressWarnings("unchecked")
public final class MixedShareViewDatabase_Impl extends MixedShareViewDatabase {
  /**
   * Holds the one DAO instance once built; volatile so a thread reading it outside the lock in
   * daoAccess sees a fully constructed object.
   */
  private volatile MixedShareViewDaoAccess _mixedShareViewDaoAccess;

  /**
   * Wraps a RoomOpenHelper callback in a SupportSQLiteOpenHelper, so every create, open, migrate
   * and validate step on the underlying file goes through the delegate defined inline.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 9 is the schema version handed to the delegate. Room compares it with the version stored
    // in the file to decide between create, migrate or plain open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MediaStoreEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `dateTaken` INTEGER NOT NULL, `dateAdded` INTEGER NOT NULL, `dateModified` INTEGER NOT NULL, `size` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `sourceType` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MediaShareItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `sourceType` INTEGER NOT NULL, `dateTaken` INTEGER NOT NULL, `_day` INTEGER NOT NULL, `size` INTEGER NOT NULL, `duration` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WorkMediaShareItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `sourceType` INTEGER NOT NULL, `dateTaken` INTEGER NOT NULL, `_day` INTEGER NOT NULL, `size` INTEGER NOT NULL, `duration` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GroupData` (`day` INTEGER NOT NULL, `cnt` INTEGER NOT NULL, `cumulative` INTEGER NOT NULL, `groupIndex` INTEGER NOT NULL, `headerIndex` INTEGER NOT NULL, `padding` INTEGER NOT NULL, `cumulativePadding` INTEGER NOT NULL, `paddingHeaderIndex` INTEGER NOT NULL, PRIMARY KEY(`day`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SelectItem` (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ShareEntity` (`itemId` INTEGER NOT NULL, `sourceType` INTEGER NOT NULL, `size` INTEGER NOT NULL, PRIMARY KEY(`itemId`, `sourceType`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `IntentShareEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uri` TEXT NOT NULL, `size` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ShareRecord` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sourceType` INTEGER NOT NULL, `mediaId` INTEGER NOT NULL, `uriString` TEXT, `shareStatus` INTEGER NOT NULL, `size` INTEGER NOT NULL, `transferredSize` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MediaStorePhotoId` (`mediaId` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MediaStoreVideoId` (`mediaId` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TempSelectItem` (`mediaId` INTEGER NOT NULL, `sourceType` INTEGER NOT NULL, PRIMARY KEY(`mediaId`, `sourceType`))");
        // For each _day, counts MediaShareItem rows whose id also appears in SelectItem. The
        // NOTNULL filter drops unmatched rows, so the left join acts as an inner join. For
        // example, if day 5 holds ids 1, 2 and 3 and SelectItem holds 1 and 3, the view yields (5,
        // 2). Days with no selected items do not appear at all.
        _db.execSQL("CREATE VIEW `GroupSelect` AS SELECT MediaShareItem._day AS day, COUNT(_day) AS mark FROM MediaShareItem LEFT JOIN SelectItem USING(id) WHERE SelectItem.id NOTNULL GROUP BY (_day)");
        // Yields one row with total set to the number of ShareRecord rows and transferred set to
        // how many of them have shareStatus 2. The one-row subquery is joined onto every record,
        // so COUNT(*) still counts records. For example, 5 records of which 3 have status 2 give
        // total 5 and transferred 3. With no records, the aggregate still returns one row: total
        // is 0 and transferred is NULL, because no joined row supplies it.
        _db.execSQL("CREATE VIEW `ProgressShareRecord` AS SELECT COUNT(*) AS total, transferred FROM ShareRecord JOIN (SELECT COUNT(*) AS transferred FROM ShareRecord WHERE shareStatus=2)");
        // For each day that has a selection, flag is 1 when the selected count equals
        // GroupData.cnt for that day, else 0. For example, mark 2 against cnt 3 gives 0, and mark
        // 3 against cnt 3 gives 1. A day missing from GroupData has a NULL cnt, so the comparison
        // is not true and the flag falls to 0. Rows come newest day first.
        _db.execSQL("CREATE VIEW `GroupSelectItem` AS SELECT GroupSelect.day, CASE WHEN mark=cnt THEN 1 ELSE 0 END AS flag FROM GroupSelect LEFT JOIN GroupData USING(day) ORDER BY day DESC");
        // Room's bookkeeping table. The identity hash stored here must equal the first hash string
        // passed to RoomOpenHelper, or later opens reject the file.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '01fb11ee14cdb5341922d3955e139936')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `MediaStoreEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `MediaShareItem`");
        _db.execSQL("DROP TABLE IF EXISTS `WorkMediaShareItem`");
        _db.execSQL("DROP TABLE IF EXISTS `GroupData`");
        _db.execSQL("DROP TABLE IF EXISTS `SelectItem`");
        _db.execSQL("DROP TABLE IF EXISTS `ShareEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `IntentShareEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ShareRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `MediaStorePhotoId`");
        _db.execSQL("DROP TABLE IF EXISTS `MediaStoreVideoId`");
        _db.execSQL("DROP TABLE IF EXISTS `TempSelectItem`");
        _db.execSQL("DROP VIEW IF EXISTS `GroupSelect`");
        _db.execSQL("DROP VIEW IF EXISTS `ProgressShareRecord`");
        _db.execSQL("DROP VIEW IF EXISTS `GroupSelectItem`");
        // mCallbacks is null when no callbacks were registered on the builder. The indexed loop
        // visits each one in registration order.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsMediaStoreEntity = new HashMap<String, TableInfo.Column>(8);
        // A primary-key position of 1 marks id as the sole key column; 0 on the other columns
        // means they are not part of the key.
        _columnsMediaStoreEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaStoreEntity.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaStoreEntity.put("dateTaken", new TableInfo.Column("dateTaken", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaStoreEntity.put("dateAdded", new TableInfo.Column("dateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaStoreEntity.put("dateModified", new TableInfo.Column("dateModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaStoreEntity.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaStoreEntity.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaStoreEntity.put("sourceType", new TableInfo.Column("sourceType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaStoreEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaStoreEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaStoreEntity = new TableInfo("MediaStoreEntity", _columnsMediaStoreEntity, _foreignKeysMediaStoreEntity, _indicesMediaStoreEntity);
        final TableInfo _existingMediaStoreEntity = TableInfo.read(_db, "MediaStoreEntity");
        // Equality covers columns, foreign keys and indices, so an extra index or a changed
        // nullability on disk fails here even when the column names match.
        if (!_infoMediaStoreEntity.equals(_existingMediaStoreEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "MediaStoreEntity(com.alverio.qicoDirect.fragment.mixed_share.MediaStoreEntity).\n"
                  + " Expected:\n" + _infoMediaStoreEntity + "\n"
                  + " Found:\n" + _existingMediaStoreEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsMediaShareItem = new HashMap<String, TableInfo.Column>(7);
        _columnsMediaShareItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaShareItem.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaShareItem.put("sourceType", new TableInfo.Column("sourceType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaShareItem.put("dateTaken", new TableInfo.Column("dateTaken", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaShareItem.put("_day", new TableInfo.Column("_day", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaShareItem.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaShareItem.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaShareItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaShareItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaShareItem = new TableInfo("MediaShareItem", _columnsMediaShareItem, _foreignKeysMediaShareItem, _indicesMediaShareItem);
        final TableInfo _existingMediaShareItem = TableInfo.read(_db, "MediaShareItem");
        if (!_infoMediaShareItem.equals(_existingMediaShareItem)) {
          return new RoomOpenHelper.ValidationResult(false, "MediaShareItem(com.alverio.qicoDirect.fragment.mixed_share.MediaShareItem).\n"
                  + " Expected:\n" + _infoMediaShareItem + "\n"
                  + " Found:\n" + _existingMediaShareItem);
        }
        final HashMap<String, TableInfo.Column> _columnsWorkMediaShareItem = new HashMap<String, TableInfo.Column>(7);
        _columnsWorkMediaShareItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkMediaShareItem.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkMediaShareItem.put("sourceType", new TableInfo.Column("sourceType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkMediaShareItem.put("dateTaken", new TableInfo.Column("dateTaken", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkMediaShareItem.put("_day", new TableInfo.Column("_day", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkMediaShareItem.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkMediaShareItem.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorkMediaShareItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWorkMediaShareItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWorkMediaShareItem = new TableInfo("WorkMediaShareItem", _columnsWorkMediaShareItem, _foreignKeysWorkMediaShareItem, _indicesWorkMediaShareItem);
        final TableInfo _existingWorkMediaShareItem = TableInfo.read(_db, "WorkMediaShareItem");
        if (!_infoWorkMediaShareItem.equals(_existingWorkMediaShareItem)) {
          return new RoomOpenHelper.ValidationResult(false, "WorkMediaShareItem(com.alverio.qicoDirect.fragment.mixed_share.WorkMediaShareItem).\n"
                  + " Expected:\n" + _infoWorkMediaShareItem + "\n"
                  + " Found:\n" + _existingWorkMediaShareItem);
        }
        final HashMap<String, TableInfo.Column> _columnsGroupData = new HashMap<String, TableInfo.Column>(8);
        _columnsGroupData.put("day", new TableInfo.Column("day", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupData.put("cnt", new TableInfo.Column("cnt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupData.put("cumulative", new TableInfo.Column("cumulative", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupData.put("groupIndex", new TableInfo.Column("groupIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupData.put("headerIndex", new TableInfo.Column("headerIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupData.put("padding", new TableInfo.Column("padding", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupData.put("cumulativePadding", new TableInfo.Column("cumulativePadding", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupData.put("paddingHeaderIndex", new TableInfo.Column("paddingHeaderIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroupData = new TableInfo("GroupData", _columnsGroupData, _foreignKeysGroupData, _indicesGroupData);
        final TableInfo _existingGroupData = TableInfo.read(_db, "GroupData");
        if (!_infoGroupData.equals(_existingGroupData)) {
          return new RoomOpenHelper.ValidationResult(false, "GroupData(com.alverio.qicoDirect.fragment.mixed_share.GroupData).\n"
                  + " Expected:\n" + _infoGroupData + "\n"
                  + " Found:\n" + _existingGroupData);
        }
        final HashMap<String, TableInfo.Column> _columnsSelectItem = new HashMap<String, TableInfo.Column>(1);
        _columnsSelectItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSelectItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSelectItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSelectItem = new TableInfo("SelectItem", _columnsSelectItem, _foreignKeysSelectItem, _indicesSelectItem);
        final TableInfo _existingSelectItem = TableInfo.read(_db, "SelectItem");
        if (!_infoSelectItem.equals(_existingSelectItem)) {
          return new RoomOpenHelper.ValidationResult(false, "SelectItem(com.alverio.qicoDirect.fragment.mixed_share.SelectItem).\n"
                  + " Expected:\n" + _infoSelectItem + "\n"
                  + " Found:\n" + _existingSelectItem);
        }
        final HashMap<String, TableInfo.Column> _columnsShareEntity = new HashMap<String, TableInfo.Column>(3);
        // ShareEntity has a composite key: itemId is key column 1 and sourceType is key column 2,
        // matching PRIMARY KEY(`itemId`, `sourceType`) in createAllTables.
        _columnsShareEntity.put("itemId", new TableInfo.Column("itemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShareEntity.put("sourceType", new TableInfo.Column("sourceType", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShareEntity.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShareEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShareEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShareEntity = new TableInfo("ShareEntity", _columnsShareEntity, _foreignKeysShareEntity, _indicesShareEntity);
        final TableInfo _existingShareEntity = TableInfo.read(_db, "ShareEntity");
        if (!_infoShareEntity.equals(_existingShareEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "ShareEntity(com.alverio.qicoDirect.fragment.mixed_share.ShareEntity).\n"
                  + " Expected:\n" + _infoShareEntity + "\n"
                  + " Found:\n" + _existingShareEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsIntentShareEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsIntentShareEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIntentShareEntity.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIntentShareEntity.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIntentShareEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIntentShareEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIntentShareEntity = new TableInfo("IntentShareEntity", _columnsIntentShareEntity, _foreignKeysIntentShareEntity, _indicesIntentShareEntity);
        final TableInfo _existingIntentShareEntity = TableInfo.read(_db, "IntentShareEntity");
        if (!_infoIntentShareEntity.equals(_existingIntentShareEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "IntentShareEntity(com.alverio.qicoDirect.fragment.mixed_share.IntentShareEntity).\n"
                  + " Expected:\n" + _infoIntentShareEntity + "\n"
                  + " Found:\n" + _existingIntentShareEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsShareRecord = new HashMap<String, TableInfo.Column>(7);
        _columnsShareRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShareRecord.put("sourceType", new TableInfo.Column("sourceType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShareRecord.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // uriString is the only column in this schema expected to be nullable (notNull false),
        // matching its TEXT declaration without NOT NULL.
        _columnsShareRecord.put("uriString", new TableInfo.Column("uriString", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShareRecord.put("shareStatus", new TableInfo.Column("shareStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShareRecord.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShareRecord.put("transferredSize", new TableInfo.Column("transferredSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShareRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShareRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShareRecord = new TableInfo("ShareRecord", _columnsShareRecord, _foreignKeysShareRecord, _indicesShareRecord);
        final TableInfo _existingShareRecord = TableInfo.read(_db, "ShareRecord");
        if (!_infoShareRecord.equals(_existingShareRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "ShareRecord(com.alverio.qicoDirect.database.ShareRecord).\n"
                  + " Expected:\n" + _infoShareRecord + "\n"
                  + " Found:\n" + _existingShareRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsMediaStorePhotoId = new HashMap<String, TableInfo.Column>(1);
        _columnsMediaStorePhotoId.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaStorePhotoId = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaStorePhotoId = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaStorePhotoId = new TableInfo("MediaStorePhotoId", _columnsMediaStorePhotoId, _foreignKeysMediaStorePhotoId, _indicesMediaStorePhotoId);
        final TableInfo _existingMediaStorePhotoId = TableInfo.read(_db, "MediaStorePhotoId");
        if (!_infoMediaStorePhotoId.equals(_existingMediaStorePhotoId)) {
          return new RoomOpenHelper.ValidationResult(false, "MediaStorePhotoId(com.alverio.qicoDirect.fragment.mixed_share.MediaStorePhotoId).\n"
                  + " Expected:\n" + _infoMediaStorePhotoId + "\n"
                  + " Found:\n" + _existingMediaStorePhotoId);
        }
        final HashMap<String, TableInfo.Column> _columnsMediaStoreVideoId = new HashMap<String, TableInfo.Column>(1);
        _columnsMediaStoreVideoId.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaStoreVideoId = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaStoreVideoId = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaStoreVideoId = new TableInfo("MediaStoreVideoId", _columnsMediaStoreVideoId, _foreignKeysMediaStoreVideoId, _indicesMediaStoreVideoId);
        final TableInfo _existingMediaStoreVideoId = TableInfo.read(_db, "MediaStoreVideoId");
        if (!_infoMediaStoreVideoId.equals(_existingMediaStoreVideoId)) {
          return new RoomOpenHelper.ValidationResult(false, "MediaStoreVideoId(com.alverio.qicoDirect.fragment.mixed_share.MediaStoreVideoId).\n"
                  + " Expected:\n" + _infoMediaStoreVideoId + "\n"
                  + " Found:\n" + _existingMediaStoreVideoId);
        }
        final HashMap<String, TableInfo.Column> _columnsTempSelectItem = new HashMap<String, TableInfo.Column>(2);
        // TempSelectItem is keyed by the pair (mediaId, sourceType), so the same mediaId may
        // appear once per sourceType.
        _columnsTempSelectItem.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTempSelectItem.put("sourceType", new TableInfo.Column("sourceType", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTempSelectItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTempSelectItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTempSelectItem = new TableInfo("TempSelectItem", _columnsTempSelectItem, _foreignKeysTempSelectItem, _indicesTempSelectItem);
        final TableInfo _existingTempSelectItem = TableInfo.read(_db, "TempSelectItem");
        if (!_infoTempSelectItem.equals(_existingTempSelectItem)) {
          return new RoomOpenHelper.ValidationResult(false, "TempSelectItem(com.alverio.qicoDirect.fragment.mixed_share.TempSelectItem).\n"
                  + " Expected:\n" + _infoTempSelectItem + "\n"
                  + " Found:\n" + _existingTempSelectItem);
        }
        // Views are compared by their stored CREATE statement, so this string must match the one
        // in createAllTables exactly; editing one without the other makes every open fail
        // validation.
        final ViewInfo _infoGroupSelect = new ViewInfo("GroupSelect", "CREATE VIEW `GroupSelect` AS SELECT MediaShareItem._day AS day, COUNT(_day) AS mark FROM MediaShareItem LEFT JOIN SelectItem USING(id) WHERE SelectItem.id NOTNULL GROUP BY (_day)");
        final ViewInfo _existingGroupSelect = ViewInfo.read(_db, "GroupSelect");
        if (!_infoGroupSelect.equals(_existingGroupSelect)) {
          return new RoomOpenHelper.ValidationResult(false, "GroupSelect(com.alverio.qicoDirect.fragment.mixed_share.GroupSelect).\n"
                  + " Expected:\n" + _infoGroupSelect + "\n"
                  + " Found:\n" + _existingGroupSelect);
        }
        final ViewInfo _infoProgressShareRecord = new ViewInfo("ProgressShareRecord", "CREATE VIEW `ProgressShareRecord` AS SELECT COUNT(*) AS total, transferred FROM ShareRecord JOIN (SELECT COUNT(*) AS transferred FROM ShareRecord WHERE shareStatus=2)");
        final ViewInfo _existingProgressShareRecord = ViewInfo.read(_db, "ProgressShareRecord");
        if (!_infoProgressShareRecord.equals(_existingProgressShareRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "ProgressShareRecord(com.alverio.qicoDirect.fragment.mixed_share.ProgressShareRecord).\n"
                  + " Expected:\n" + _infoProgressShareRecord + "\n"
                  + " Found:\n" + _existingProgressShareRecord);
        }
        final ViewInfo _infoGroupSelectItem = new ViewInfo("GroupSelectItem", "CREATE VIEW `GroupSelectItem` AS SELECT GroupSelect.day, CASE WHEN mark=cnt THEN 1 ELSE 0 END AS flag FROM GroupSelect LEFT JOIN GroupData USING(day) ORDER BY day DESC");
        final ViewInfo _existingGroupSelectItem = ViewInfo.read(_db, "GroupSelectItem");
        if (!_infoGroupSelectItem.equals(_existingGroupSelectItem)) {
          return new RoomOpenHelper.ValidationResult(false, "GroupSelectItem(com.alverio.qicoDirect.fragment.mixed_share.GroupSelectItem).\n"
                  + " Expected:\n" + _infoGroupSelectItem + "\n"
                  + " Found:\n" + _existingGroupSelectItem);
        }
        // Reached only when all eleven tables and three views matched, letting Room finish
        // opening.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // No work after migration, since this schema has no FTS triggers to restore.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "01fb11ee14cdb5341922d3955e139936", "aadaa0afe7e40c2c3a95d90c83a739ce");
    // Passes the app context, the database name from the builder and the Room callback into the
    // SQLite helper configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory chosen on the Room builder makes the actual helper, so the callback above is
    // invoked by whatever helper implementation that factory returns.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(3);
    HashSet<String> _set = new HashSet<String>(2);
    _set.add("MediaShareItem");
    _set.add("SelectItem");
    _viewTables.put("groupselect", _set);
    _set = new HashSet<String>(1);
    _set.add("ShareRecord");
    _viewTables.put("progresssharerecord", _set);
    _set = new HashSet<String>(3);
    _set.add("GroupData");
    _set.add("MediaShareItem");
    _set.add("SelectItem");
    _viewTables.put("groupselectitem", _set);
    // Only the eleven real tables are tracked directly; the views are reached through the map
    // above.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "MediaStoreEntity","MediaShareItem","WorkMediaShareItem","GroupData","SelectItem","ShareEntity","IntentShareEntity","ShareRecord","MediaStorePhotoId","MediaStoreVideoId","TempSelectItem");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MediaStoreEntity`");
      _db.execSQL("DELETE FROM `MediaShareItem`");
      _db.execSQL("DELETE FROM `WorkMediaShareItem`");
      _db.execSQL("DELETE FROM `GroupData`");
      _db.execSQL("DELETE FROM `SelectItem`");
      _db.execSQL("DELETE FROM `ShareEntity`");
      _db.execSQL("DELETE FROM `IntentShareEntity`");
      _db.execSQL("DELETE FROM `ShareRecord`");
      _db.execSQL("DELETE FROM `MediaStorePhotoId`");
      _db.execSQL("DELETE FROM `MediaStoreVideoId`");
      _db.execSQL("DELETE FROM `TempSelectItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even if a delete failed. Ending the transaction commits or rolls back, the full WAL
      // checkpoint writes pending pages back to the main file, and VACUUM then shrinks it. VACUUM
      // is skipped while a surrounding transaction is still open, because SQLite rejects it inside
      // one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MixedShareViewDaoAccess daoAccess() {
    if (_mixedShareViewDaoAccess != null) {
      return _mixedShareViewDaoAccess;
    } else {
      synchronized(this) {
        if(_mixedShareViewDaoAccess == null) {
          _mixedShareViewDaoAccess = new MixedShareViewDaoAccess_Impl(this);
        }
        return _mixedShareViewDaoAccess;
      }
    }
  }
}
