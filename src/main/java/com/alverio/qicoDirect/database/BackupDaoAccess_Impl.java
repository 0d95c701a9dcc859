/*
 * Room data access for a media backup flow, run against the single RoomDatabase given to the
 * constructor. Server UUID records and local media UUID entities are inserted in bulk, then
 * buildBackupStatusEntityList joins them on the UUID pair to create one BackupStatusEntity row per
 * match; later calls update that row's status or size, and count or page rows by source type.
 * Separate photo and video mediaId tables get their own insert, clear, de-duplicate, count and
 * paging calls. Every write, and many reads, run in a transaction of their own, and the reusable
 * statements are acquired and released around each call.
 */
package com.alverio.qicoDirect.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class BackupDaoAccess_Impl extends BackupDaoAccess {
  /**
   * Every statement, cursor and transaction in this class goes through this one database object;
   * apart from the reusable statements below, nothing is kept between calls.
   */
  private final RoomDatabase __db;

  /**
   * Each insertion adapter owns one compiled INSERT; its bind method fills the placeholders from
   * one entity, and insert(list) repeats that for every entity in the list on the caller's thread.
   */
  private final EntityInsertionAdapter<ServerUuidRecord> __insertionAdapterOfServerUuidRecord;

  private final EntityInsertionAdapter<SimpleUuidEntity> __insertionAdapterOfSimpleUuidEntity;

  private final EntityInsertionAdapter<BackupPhotoId> __insertionAdapterOfBackupPhotoId;

  private final EntityInsertionAdapter<BackupVideoId> __insertionAdapterOfBackupVideoId;

  /**
   * Each SharedSQLiteStatement wraps one reusable compiled statement for a fixed SQL text; every
   * method that uses one acquires it first and releases it in a finally block, so a statement that
   * throws is still handed back.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearBackupStatusEntityList;

  private final SharedSQLiteStatement __preparedStmtOfRemoveDeletedPhotoUuidEntity;

  private final SharedSQLiteStatement __preparedStmtOfRemoveDeletedVideoUuidEntity;

  private final SharedSQLiteStatement __preparedStmtOfRemoveDuplicatedPhotoId;

  private final SharedSQLiteStatement __preparedStmtOfRemoveDuplicatedVideoId;

  private final SharedSQLiteStatement __preparedStmtOfClearBackupPhotoId;

  private final SharedSQLiteStatement __preparedStmtOfClearBackupVideoId;

  private final SharedSQLiteStatement __preparedStmtOfClearServerUuidRecordList;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBackupStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBackupSize;

  private final SharedSQLiteStatement __preparedStmtOfBuildBackupStatusEntityList;

  /**
   * Only wires up the adapters and statement wrappers; no SQL runs here, and each createQuery text
   * is compiled when its statement is first acquired.
   */
  public BackupDaoAccess_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfServerUuidRecord = new EntityInsertionAdapter<ServerUuidRecord>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: a UUID pair already stored fails the insert, and with it the whole list.
        return "INSERT OR ABORT INTO `ServerUuidRecord` (`uuidMsb`,`uuidLsb`,`serverSize`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ServerUuidRecord value) {
        // Positions 1 to 3 follow the column list in createQuery, so adding or reordering a column
        // means changing both places together.
        stmt.bindLong(1, value.getUuidMsb());
        stmt.bindLong(2, value.getUuidLsb());
        stmt.bindLong(3, value.getServerSize());
      }
    };
    this.__insertionAdapterOfSimpleUuidEntity = new EntityInsertionAdapter<SimpleUuidEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a new AUTOINCREMENT id.
        return "INSERT OR IGNORE INTO `SimpleUuidEntity` (`id`,`mediaId`,`dateTaken`,`size`,`uuidMsb`,`uuidLsb`,`name`,`sourceType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SimpleUuidEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getMediaId());
        stmt.bindLong(3, value.getDateTaken());
        stmt.bindLong(4, value.getSize());
        stmt.bindLong(5, value.getUuidMsb());
        stmt.bindLong(6, value.getUuidLsb());
        // bindString does not accept null, so a missing name has to go through bindNull, which
        // stores SQL NULL in the name column.
        if (value.getName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getName());
        }
        final int _tmp;
        // The enum is stored as the integer DataConverter.fromSourceType returns; the per-type
        // queries below bind the same conversion and the readers turn it back with toSourceType,
        // so both directions must stay in step.
        _tmp = DataConverter.fromSourceType(value.getSourceType());
        stmt.bindLong(8, _tmp);
      }
    };
    this.__insertionAdapterOfBackupPhotoId = new EntityInsertionAdapter<BackupPhotoId>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE drops any row that would break a constraint of BackupPhotoId and carries on
        // with the rest, so the surrounding transaction still commits.
        return "INSERT OR IGNORE INTO `BackupPhotoId` (`mediaId`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BackupPhotoId value) {
        stmt.bindLong(1, value.getMediaId());
      }
    };
    this.__insertionAdapterOfBackupVideoId = new EntityInsertionAdapter<BackupVideoId>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `BackupVideoId` (`mediaId`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BackupVideoId value) {
        stmt.bindLong(1, value.getMediaId());
      }
    };
    this.__preparedStmtOfClearBackupStatusEntityList = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SimpleUuidEntity";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveDeletedPhotoUuidEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "WITH params AS (SELECT COUNT(*) AS uuidCount, (SELECT COUNT(*) FROM backupphotoid) AS addedCount FROM backupphotoid), rankedPhotoId AS (SELECT mediaId, ROW_NUMBER() OVER (ORDER BY rowid ASC) AS rownum from backupphotoid), deletedCount AS (SELECT COUNT(*) AS count FROM rankedPhotoId INNER JOIN params WHERE params.addedCount >= params.uuidCount AND rankedPhotoId.rownum > params.uuidCount) DELETE FROM backupphotoid WHERE rowid IN (SELECT a.mediaId FROM rankedPhotoId a INNER JOIN params WHERE params.addedCount >= params.uuidCount AND a.rownum > params.uuidCount LIMIT (SELECT a.count from deletedCount a))";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveDeletedVideoUuidEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "WITH params AS (SELECT COUNT(*) AS uuidCount, (SELECT COUNT(*) FROM backupvideoid) AS addedCount FROM backupvideoid), rankedId AS (SELECT mediaId, ROW_NUMBER() OVER (ORDER BY rowid ASC) AS rownum from backupvideoid), deletedCount AS (SELECT COUNT(*) AS count FROM rankedId INNER JOIN params WHERE params.addedCount >= params.uuidCount AND rankedId.rownum > params.uuidCount) DELETE FROM backupvideoid WHERE rowid IN (SELECT a.mediaId FROM rankedId a INNER JOIN params WHERE params.addedCount >= params.uuidCount AND a.rownum > params.uuidCount LIMIT (SELECT a.count from deletedCount a))";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveDuplicatedPhotoId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every copy of a repeated mediaId, not all but one: with rows 5, 5 and 7, both
        // rows with 5 go and only 7 is left.
        final String _query = "DELETE FROM backupphotoid WHERE mediaId IN (SELECT mediaId FROM backupphotoid GROUP BY mediaId HAVING COUNT(*) > 1)";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveDuplicatedVideoId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM backupvideoid WHERE mediaId IN (SELECT mediaId FROM backupvideoid GROUP BY mediaId HAVING COUNT(*) > 1)";
        return _query;
      }
    };
    this.__preparedStmtOfClearBackupPhotoId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM backupphotoid";
        return _query;
      }
    };
    this.__preparedStmtOfClearBackupVideoId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM backupvideoid";
        return _query;
      }
    };
    this.__preparedStmtOfClearServerUuidRecordList = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ServerUuidRecord";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBackupStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new status and placeholder 2 the row id; updateBackupStatus binds
        // them in that order.
        final String _query = "UPDATE BackupStatusEntity SET backupStatus = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBackupSize = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE BackupStatusEntity SET serverSize = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfBuildBackupStatusEntityList = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Plain INSERT ... SELECT: each SimpleUuidEntity whose uuidMsb and uuidLsb equal those of
        // a ServerUuidRecord yields one row with the local id, the server's size and status 1.
        // Example: local entity 12 and a server record share a UUID pair with server size 4096,
        // giving (12, 4096, 1); a local entity with no server match gets no row.
        final String _query = "INSERT INTO BackupStatusEntity (id, serverSize, backupStatus) SELECT id, serverSize, 1 FROM SimpleUuidEntity JOIN ServerUuidRecord USING(uuidMsb, uuidLsb)";
        return _query;
      }
    };
  }

  /**
   * The whole list goes in under one transaction; if any single insert throws,
   * setTransactionSuccessful is skipped, so endTransaction in finally rolls back the rows already
   * written in this call.
   */
  @Override
  public void insertServerUuidRecordList(final List<ServerUuidRecord> records) {
    // Room's guard against running this blocking call inside a suspending transaction from another
    // thread; every blocking method in this class calls it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfServerUuidRecord.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Uses the OR IGNORE adapter, so conflicting rows are dropped one by one instead of throwing,
   * and the transaction commits with whatever rows did fit.
   */
  @Override
  public void insertUuidEntity(final List<SimpleUuidEntity> uuidEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSimpleUuidEntity.insert(uuidEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The same single-transaction bulk insert for photo mediaIds; insertBackupVideoId below does the
   * same for the video table.
   */
  @Override
  public void insertBackupPhotoId(final List<BackupPhotoId> backupPhotoIds) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBackupPhotoId.insert(backupPhotoIds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertBackupVideoId(final List<BackupVideoId> backupVideoIds) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBackupVideoId.insert(backupVideoIds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every row of SimpleUuidEntity; BackupStatusEntity and ServerUuidRecord keep their
   * rows.
   */
  @Override
  public void clearBackupStatusEntityList() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction opens and released after it ends, the same
    // order every statement-based write below keeps.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearBackupStatusEntityList.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearBackupStatusEntityList.release(_stmt);
    }
  }

  /**
   * Returns the count executeUpdateDelete reports for the DELETE, that is the number of photo id
   * rows removed; the video method below works the same way on its own table.
   */
  @Override
  public int removeDeletedPhotoUuidEntity() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveDeletedPhotoUuidEntity.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveDeletedPhotoUuidEntity.release(_stmt);
    }
  }

  @Override
  public int removeDeletedVideoUuidEntity() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveDeletedVideoUuidEntity.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveDeletedVideoUuidEntity.release(_stmt);
    }
  }

  /**
   * Runs the de-duplicating DELETE in its own transaction; the number of removed rows is not
   * returned to the caller.
   */
  @Override
  public void removeDuplicatedPhotoId() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveDuplicatedPhotoId.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveDuplicatedPhotoId.release(_stmt);
    }
  }

  @Override
  public void removeDuplicatedVideoId() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveDuplicatedVideoId.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveDuplicatedVideoId.release(_stmt);
    }
  }

  /**
   * Empties the photo mediaId table in one statement; readBackupPhotoIdCount reads 0 afterwards
   * until insertBackupPhotoId fills it again.
   */
  @Override
  public void clearBackupPhotoId() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearBackupPhotoId.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearBackupPhotoId.release(_stmt);
    }
  }

  @Override
  public void clearBackupVideoId() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearBackupVideoId.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearBackupVideoId.release(_stmt);
    }
  }

  /**
   * Empties ServerUuidRecord; BackupStatusEntity rows already built from it are not touched by
   * this statement.
   */
  @Override
  public void clearServerUuidRecordList() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearServerUuidRecordList.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearServerUuidRecordList.release(_stmt);
    }
  }

  /**
   * An id that matches no BackupStatusEntity row changes nothing and raises no error, since the
   * row count from executeUpdateDelete is not looked at.
   */
  @Override
  public void updateBackupStatus(final long photoId, final BackupStatus backupStatus) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBackupStatus.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = DataConverter.fromBackupStatus(backupStatus);
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, photoId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBackupStatus.release(_stmt);
    }
  }

  /**
   * Writes backupBytes into serverSize of the row with this id, binding size first and id second
   * as the SQL expects. Example: updateBackupSize(12, 2048) sets serverSize to 2048 on row 12.
   */
  @Override
  public void updateBackupSize(final long id, final long backupBytes) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBackupSize.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, backupBytes);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBackupSize.release(_stmt);
    }
  }

  /**
   * Needs SimpleUuidEntity and ServerUuidRecord to be filled first, because it only copies the
   * matches between the two; the row id executeInsert returns is discarded.
   */
  @Override
  public void buildBackupStatusEntityList() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfBuildBackupStatusEntityList.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfBuildBackupStatusEntityList.release(_stmt);
    }
  }

  /**
   * COUNT always yields exactly one row, so on an empty table the cursor itself reads 0 and the
   * else branch is only a fallback; COUNT(mediaId) skips rows whose mediaId is NULL.
   */
  @Override
  public int readBackupPhotoIdCount() {
    final String _sql = "SELECT COUNT(mediaId) FROM backupphotoid";
    // RoomSQLiteQuery.acquire takes the SQL and its number of bind arguments, here 0; release in
    // the inner finally returns the query to Room's pool after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _result;
        if(_cursor.moveToFirst()) {
          _result = _cursor.getInt(0);
        } else {
          _result = 0;
        }
        // The read commits nothing; marking the transaction successful just lets endTransaction
        // finish it normally instead of rolling it back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int readBackupVideoIdCount() {
    final String _sql = "SELECT COUNT(mediaId) FROM backupvideoid";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _result;
        if(_cursor.moveToFirst()) {
          _result = _cursor.getInt(0);
        } else {
          _result = 0;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Counts BackupStatusEntity rows with status 1 over every source type, where
   * readPendingCountOfType narrows the same count to one type.
   */
  @Override
  public int readUuidListCountOfNotSent() {
    final String _sql = "SELECT COUNT(id) FROM BackupStatusEntity WHERE backupStatus = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _result;
        if(_cursor.moveToFirst()) {
          _result = _cursor.getInt(0);
        } else {
          _result = 0;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Adds up the local size column, not serverSize, of entities of this type that have a
   * BackupStatusEntity row. Example: two matched photos of 100 and 250 bytes give 350. With no
   * match SUM returns SQL NULL, so the cursor still has one row and the result rests on how
   * getLong reads NULL.
   */
  @Override
  public long readBackupTotalBytesOfType(final SourceType sourceType) {
    final String _sql = "SELECT SUM(simpleUuidEntity.size) FROM SimpleUuidEntity simpleUuidEntity JOIN BackupStatusEntity USING(id) WHERE simpleUuidEntity.sourceType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = DataConverter.fromSourceType(sourceType);
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    // Unlike the counts above, this query runs without opening a transaction, as do the other
    // per-type reads and readPhotoPending and readVideoPending.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts entities of this type whose status row holds 2; the join drops entities without a
   * status row, so the count can be below getSimpleUuidListCountOfType for the same type.
   */
  @Override
  public int readCompleteCountOfType(final SourceType sourceType) {
    final String _sql = "SELECT COUNT(BackupStatusEntity.backupStatus) FROM SimpleUuidEntity simpleUuidEntity JOIN BackupStatusEntity USING(id) WHERE simpleUuidEntity.sourceType = ? AND BackupStatusEntity.backupStatus = 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = DataConverter.fromSourceType(sourceType);
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The same join as readCompleteCountOfType but for status 1, the value
   * buildBackupStatusEntityList writes, so right after a build into an empty BackupStatusEntity
   * this equals the number of matched entities of the type.
   */
  @Override
  public int readPendingCountOfType(final SourceType sourceType) {
    final String _sql = "SELECT COUNT(BackupStatusEntity.backupStatus) FROM SimpleUuidEntity simpleUuidEntity JOIN BackupStatusEntity USING(id) WHERE simpleUuidEntity.sourceType = ? AND BackupStatusEntity.backupStatus = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = DataConverter.fromSourceType(sourceType);
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts every local entity of this type from SimpleUuidEntity alone, whether or not it has a
   * status row.
   */
  @Override
  public int getSimpleUuidListCountOfType(final SourceType sourceType) {
    final String _sql = "SELECT COUNT(simpleUuidEntity.id) FROM SimpleUuidEntity simpleUuidEntity WHERE simpleUuidEntity.sourceType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = DataConverter.fromSourceType(sourceType);
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads from BackupPhotoStatus, a different source from the BackupStatusEntity table the
   * per-type counts use, and counts its rows with status 1.
   */
  @Override
  public int readPhotoPending() {
    final String _sql = "SELECT COUNT(id) FROM BackupPhotoStatus WHERE backupStatus = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Video counterpart of readPhotoPending, reading BackupVideoStatus.
   */
  @Override
  public int readVideoPending() {
    final String _sql = "SELECT COUNT(id) FROM BackupVideoStatus WHERE backupStatus = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Placeholders are bound in SQL order, itemCount to LIMIT and offset to OFFSET. Example: offset
   * 200 and itemCount 100 skip 200 rows and return at most 100; past the end the list comes back
   * empty, not null.
   */
  @Override
  public List<BackupPhotoId> readBackupPhotoIdList(final int offset, final int itemCount) {
    final String _sql = "SELECT mediaId FROM backupphotoid LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, itemCount);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // The column index is looked up once before the loop; getColumnIndexOrThrow fails at once
        // if the result has no mediaId column.
        final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
        final List<BackupPhotoId> _result = new ArrayList<BackupPhotoId>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final BackupPhotoId _item;
          _item = new BackupPhotoId();
          final long _tmpMediaId;
          _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          _item.setMediaId(_tmpMediaId);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<BackupVideoId> readBackupVideoIdList(final int offset, final int itemCount) {
    final String _sql = "SELECT mediaId FROM backupvideoid LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, itemCount);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
        final List<BackupVideoId> _result = new ArrayList<BackupVideoId>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final BackupVideoId _item;
          _item = new BackupVideoId();
          final long _tmpMediaId;
          _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          _item.setMediaId(_tmpMediaId);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * lastId is bound to OFFSET, so it acts as a count of rows to skip in descending id order.
   * Example: lastId 50 and limitItemCount 20 skip the 50 rows of that type with the highest ids
   * and return the next 20.
   */
  @Override
  public List<SimpleUuidEntity> loadSimpleUuidListOfType(final SourceType sourceType,
      final long lastId, final int limitItemCount) {
    final String _sql = "SELECT * FROM SimpleUuidEntity WHERE sourceType = ? ORDER BY id DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    final int _tmp;
    _tmp = DataConverter.fromSourceType(sourceType);
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limitItemCount);
    _argIndex = 3;
    _statement.bindLong(_argIndex, lastId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
        final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
        final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
        final int _cursorIndexOfUuidMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "uuidMsb");
        final int _cursorIndexOfUuidLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "uuidLsb");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceType");
        final List<SimpleUuidEntity> _result = new ArrayList<SimpleUuidEntity>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final SimpleUuidEntity _item;
          _item = new SimpleUuidEntity();
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          _item.setId(_tmpId);
          final long _tmpMediaId;
          _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          _item.setMediaId(_tmpMediaId);
          final long _tmpDateTaken;
          _tmpDateTaken = _cursor.getLong(_cursorIndexOfDateTaken);
          _item.setDateTaken(_tmpDateTaken);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          _item.setSize(_tmpSize);
          final long _tmpUuidMsb;
          _tmpUuidMsb = _cursor.getLong(_cursorIndexOfUuidMsb);
          _item.setUuidMsb(_tmpUuidMsb);
          final long _tmpUuidLsb;
          _tmpUuidLsb = _cursor.getLong(_cursorIndexOfUuidLsb);
          _item.setUuidLsb(_tmpUuidLsb);
          final String _tmpName;
          _tmpName = _cursor.getString(_cursorIndexOfName);
          _item.setName(_tmpName);
          final SourceType _tmpSourceType;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfSourceType);
          // The stored integer is turned back into the enum by DataConverter.toSourceType, the
          // reverse of the conversion used when inserting.
          _tmpSourceType = DataConverter.toSourceType(_tmp_1);
          _item.setSourceType(_tmpSourceType);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Pages PhotoUuidEntity in ascending id order; the source type filter is the literal 1 written
   * into the SQL rather than a bound converter value. Example: pageOffset 100 and pageLimit 50
   * return rows 101 to 150 of that order.
   */
  @Override
  public List<UuidEntity> loadPhotoUuidList(final int pageOffset, final int pageLimit) {
    final String _sql = "select * from PhotoUuidEntity WHERE sourceType = 1 ORDER BY id ASC limit ? OFFSET ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, pageLimit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, pageOffset);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
        final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
        final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
        final int _cursorIndexOfServerSize = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSize");
        final int _cursorIndexOfUuidMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "uuidMsb");
        final int _cursorIndexOfUuidLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "uuidLsb");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceType");
        final int _cursorIndexOfBackupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "backupStatus");
        final List<UuidEntity> _result = new ArrayList<UuidEntity>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final UuidEntity _item;
          _item = new UuidEntity();
          final int _tmpId;
          // id is read with getInt, so ids stay in int range on this path, while mediaId, the
          // sizes and the UUID halves are read as longs.
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          _item.setId(_tmpId);
          final long _tmpMediaId;
          _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          _item.setMediaId(_tmpMediaId);
          final long _tmpDateTaken;
          _tmpDateTaken = _cursor.getLong(_cursorIndexOfDateTaken);
          _item.setDateTaken(_tmpDateTaken);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          _item.setSize(_tmpSize);
          final long _tmpServerSize;
          _tmpServerSize = _cursor.getLong(_cursorIndexOfServerSize);
          _item.setServerSize(_tmpServerSize);
          final long _tmpUuidMsb;
          _tmpUuidMsb = _cursor.getLong(_cursorIndexOfUuidMsb);
          _item.setUuidMsb(_tmpUuidMsb);
          final long _tmpUuidLsb;
          _tmpUuidLsb = _cursor.getLong(_cursorIndexOfUuidLsb);
          _item.setUuidLsb(_tmpUuidLsb);
          final String _tmpName;
          _tmpName = _cursor.getString(_cursorIndexOfName);
          _item.setName(_tmpName);
          final SourceType _tmpSourceType;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfSourceType);
          _tmpSourceType = DataConverter.toSourceType(_tmp);
          _item.setSourceType(_tmpSourceType);
          final BackupStatus _tmpBackupStatus;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfBackupStatus);
          // backupStatus comes back through DataConverter.toBackupStatus, the reverse of the
          // fromBackupStatus conversion updateBackupStatus writes with.
          _tmpBackupStatus = DataConverter.toBackupStatus(_tmp_1);
          _item.setBackupStatus(_tmpBackupStatus);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The same paging as loadPhotoUuidList over VideoUuidEntity, with the literal filter 2.
   */
  @Override
  public List<UuidEntity> loadVideoUuidList(final int pageOffset, final int pageLimit) {
    final String _sql = "select * from VideoUuidEntity WHERE sourceType = 2 ORDER BY id ASC limit ? OFFSET ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, pageLimit);
    _argIndex = 2;
    _statement.bindLong(_argIndex, pageOffset);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
        final int _cursorIndexOfDateTaken = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTaken");
        final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
        final int _cursorIndexOfServerSize = CursorUtil.getColumnIndexOrThrow(_cursor, "serverSize");
        final int _cursorIndexOfUuidMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "uuidMsb");
        final int _cursorIndexOfUuidLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "uuidLsb");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceType");
        final int _cursorIndexOfBackupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "backupStatus");
        final List<UuidEntity> _result = new ArrayList<UuidEntity>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final UuidEntity _item;
          _item = new UuidEntity();
          final int _tmpId;
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          _item.setId(_tmpId);
          final long _tmpMediaId;
          _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          _item.setMediaId(_tmpMediaId);
          final long _tmpDateTaken;
          _tmpDateTaken = _cursor.getLong(_cursorIndexOfDateTaken);
          _item.setDateTaken(_tmpDateTaken);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          _item.setSize(_tmpSize);
          final long _tmpServerSize;
          _tmpServerSize = _cursor.getLong(_cursorIndexOfServerSize);
          _item.setServerSize(_tmpServerSize);
          final long _tmpUuidMsb;
          _tmpUuidMsb = _cursor.getLong(_cursorIndexOfUuidMsb);
          _item.setUuidMsb(_tmpUuidMsb);
          final long _tmpUuidLsb;
          _tmpUuidLsb = _cursor.getLong(_cursorIndexOfUuidLsb);
          _item.setUuidLsb(_tmpUuidLsb);
          final String _tmpName;
          _tmpName = _cursor.getString(_cursorIndexOfName);
          _item.setName(_tmpName);
          final SourceType _tmpSourceType;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfSourceType);
          _tmpSourceType = DataConverter.toSourceType(_tmp);
          _item.setSourceType(_tmpSourceType);
          final BackupStatus _tmpBackupStatus;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfBackupStatus);
          _tmpBackupStatus = DataConverter.toBackupStatus(_tmp_1);
          _item.setBackupStatus(_tmpBackupStatus);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The returned LiveData runs the callable on Room's query executor while it has active
   * observers, so this method itself runs no query; the first row of the view becomes one
   * ProgressBackupPhoto.
   */
  @Override
  public LiveData<ProgressBackupPhoto> loadPhotoBackupRecordProgressData() {
    final String _sql = "SELECT * FROM ProgressBackupPhoto LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The view is tracked through the tables it reads, so every write to SimpleUuidEntity or
    // BackupStatusEntity runs the callable again.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ProgressBackupPhoto"}, false, new Callable<ProgressBackupPhoto>() {
      @Override
      public ProgressBackupPhoto call() throws Exception {
        // Each run reuses the one pooled query acquired when the LiveData was created.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTotalPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "totalPhoto");
          final int _cursorIndexOfTransferredPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredPhoto");
          final ProgressBackupPhoto _result;
          if(_cursor.moveToFirst()) {
            _result = new ProgressBackupPhoto();
            final int _tmpTotalPhoto;
            _tmpTotalPhoto = _cursor.getInt(_cursorIndexOfTotalPhoto);
            _result.setTotalPhoto(_tmpTotalPhoto);
            final int _tmpTransferredPhoto;
            _tmpTransferredPhoto = _cursor.getInt(_cursorIndexOfTransferredPhoto);
            _result.setTransferredPhoto(_tmpTransferredPhoto);
          } else {
            // An empty view yields null rather than an object with zero counts, so observers have
            // to handle null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this callable is garbage collected, so it stays
      // held for as long as the LiveData keeps the callable; call() therefore closes only the
      // cursor.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Video counterpart: reads the first row of ProgressBackupVideo into a ProgressBackupVideo,
   * again null when the view is empty, with the query held until the callable is collected.
   */
  @Override
  public LiveData<ProgressBackupVideo> loadVideoBackupRecordProgressData() {
    final String _sql = "SELECT * FROM ProgressBackupVideo LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The view is tracked through the tables it reads, so every write to SimpleUuidEntity or
    // BackupStatusEntity runs the callable again.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ProgressBackupVideo"}, false, new Callable<ProgressBackupVideo>() {
      @Override
      public ProgressBackupVideo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTotalVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "totalVideo");
          final int _cursorIndexOfTransferredVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredVideo");
          final ProgressBackupVideo _result;
          if(_cursor.moveToFirst()) {
            _result = new ProgressBackupVideo();
            final int _tmpTotalVideo;
            _tmpTotalVideo = _cursor.getInt(_cursorIndexOfTotalVideo);
            _result.setTotalVideo(_tmpTotalVideo);
            final int _tmpTransferredVideo;
            _tmpTransferredVideo = _cursor.getInt(_cursorIndexOfTransferredVideo);
            _result.setTransferredVideo(_tmpTransferredVideo);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
