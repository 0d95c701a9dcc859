/*
 * Implements fetch-file data access on top of a Room database. Writes go through one insertion
 * adapter and three reusable prepared statements built in the constructor, and each write runs
 * inside its own transaction. Synchronous reads each acquire a one-off query, map cursor rows to
 * FetchFileEntity objects or plain numbers, and release the query when done. Fetch status is
 * stored as an integer, converted through DataConverter on both the write and the read side. The
 * progress read is the exception: it returns LiveData that re-runs its query whenever the
 * ProgressDownload table changes.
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
public final class FetchFileDaoAccess_Impl implements FetchFileDaoAccess {
  /**
   * Database that every statement and query here runs against; it also supplies the transaction
   * calls and the invalidation tracker used for the progress LiveData.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused for every batch insert; it binds each entity into the insert statement
   * defined below.
   */
  private final EntityInsertionAdapter<FetchFileEntity> __insertionAdapterOfFetchFileEntity;

  /**
   * Prepared statements are compiled once and shared; each write acquires one and releases it in a
   * finally block so the next caller can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearFetchFileTable;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFetchFileEntityStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFetchFileEntitySize;

  public FetchFileDaoAccess_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFetchFileEntity = new EntityInsertionAdapter<FetchFileEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity whose id is still 0 is inserted
        // without an explicit id value; OR REPLACE replaces a row that conflicts on a key instead
        // of failing.
        return "INSERT OR REPLACE INTO `FetchFileEntity` (`id`,`uuid`,`name`,`size`,`date`,`fileType`,`fetchStatus`,`transferredSize`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FetchFileEntity value) {
        // Parameter positions follow the column list in the query: 1 is id, 2 is uuid, and so on
        // up to 8 for transferredSize.
        stmt.bindLong(1, value.getId());
        // A null uuid or name is stored as SQL NULL through bindNull rather than passed to
        // bindString.
        if (value.getUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getSize());
        stmt.bindLong(5, value.getDate());
        stmt.bindLong(6, value.getFileType());
        // The enum is stored as the integer DataConverter produces and is read back through
        // DataConverter.toFetchStatus.
        stmt.bindLong(7, DataConverter.fromFetchStatus(value.getFetchStatus()));
        stmt.bindLong(8, value.getTransferredSize());
      }
    };
    this.__preparedStmtOfClearFetchFileTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FetchFileEntity";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFetchFileEntityStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE FetchFileEntity SET fetchStatus=? WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFetchFileEntitySize = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE FetchFileEntity SET transferredSize=? WHERE id=?";
        return _query;
      }
    };
  }

  @Override
  public void insertFetchFileEntity(List<FetchFileEntity> fetchFileEntityList) {
    __db.assertNotSuspendingTransaction();
    // All rows in the list go in one transaction: if any insert throws, setTransactionSuccessful
    // is skipped and endTransaction rolls the whole batch back, so the table never holds part of a
    // list.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFetchFileEntity.insert(fetchFileEntityList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearFetchFileTable() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released only after endTransaction, so the shared
    // statement is not handed to another caller while it is still in use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearFetchFileTable.acquire();
    __db.beginTransaction();
    try {
      // Deletes every row; on an already empty table it simply affects nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearFetchFileTable.release(_stmt);
    }
  }

  @Override
  public void updateFetchFileEntityStatus(long fileId, FetchStatus fetchStatus) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFetchFileEntityStatus.acquire();
    int _argIndex = 1;
    // Bind order matches the placeholders: fetchStatus first, then the id in the WHERE clause. An
    // id with no matching row updates nothing and raises no error.
    _stmt.bindLong(_argIndex, DataConverter.fromFetchStatus(fetchStatus));
    _argIndex = 2;
    _stmt.bindLong(_argIndex, fileId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFetchFileEntityStatus.release(_stmt);
    }
  }

  @Override
  public void updateFetchFileEntitySize(long fileId, long size) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFetchFileEntitySize.acquire();
    int _argIndex = 1;
    // The size argument goes into transferredSize, not the size column; for example size 4096 with
    // fileId 7 sets that row's transferredSize to 4096.
    _stmt.bindLong(_argIndex, size);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, fileId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFetchFileEntitySize.release(_stmt);
    }
  }

  @Override
  public int readFetchFileEntityCount() {
    // COUNT(*) without GROUP BY yields one row, so an empty table reads as 0.
    final String _sql = "SELECT COUNT(*) FROM FetchFileEntity ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      if(_cursor.moveToFirst()) {
        return _cursor.getInt(0);
      } else {
        return 0;
      }
    } finally {
      // Cursor and query are released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<ProgressDownload> loadFetchFileEntityProgressData() {
    final String _sql = "SELECT * FROM ProgressDownload LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watching the ProgressDownload table makes Room run call() again after that table changes;
    // false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ProgressDownload"}, false, new Callable<ProgressDownload>() {
      @Override
      public ProgressDownload call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfTransferred = CursorUtil.getColumnIndexOrThrow(_cursor, "transferred");
          final ProgressDownload _result;
          // LIMIT 1 gives at most one row; with no row the LiveData emits null, so observers must
          // handle null.
          if(_cursor.moveToFirst()) {
            _result = new ProgressDownload();
            _result.setTotal(_cursor.getInt(_cursorIndexOfTotal));
            _result.setTransferred(_cursor.getInt(_cursorIndexOfTransferred));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same query object serves every re-run of call(), so it is released only when this
      // callable is garbage-collected, not after each read.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<FetchFileEntity> readFetchFileEntityList(int offset, int count) {
    // Paging: LIMIT takes count and OFFSET takes offset, so offset 20 with count 10 returns the
    // 21st to 30th rows in id order; an offset past the end gives an empty list.
    final String _sql = "SELECT * FROM FetchFileEntity ORDER BY id ASC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, count);
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up once by name, throwing if a column is missing, and then
      // reused for every row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
      final int _cursorIndexOfFetchStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "fetchStatus");
      final int _cursorIndexOfTransferredSize = CursorUtil.getColumnIndexOrThrow(_cursor, "transferredSize");
      final List<FetchFileEntity> _result = new ArrayList<FetchFileEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FetchFileEntity _item;
        _item = new FetchFileEntity();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _item.setUuid(_tmpUuid);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final int _tmpFileType;
        _tmpFileType = _cursor.getInt(_cursorIndexOfFileType);
        _item.setFileType(_tmpFileType);
        final FetchStatus _tmpFetchStatus;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFetchStatus);
        _tmpFetchStatus = DataConverter.toFetchStatus(_tmp);
        _item.setFetchStatus(_tmpFetchStatus);
        final long _tmpTransferredSize;
        _tmpTransferredSize = _cursor.getLong(_cursorIndexOfTransferredSize);
        _item.setTransferredSize(_tmpTransferredSize);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long readFetchFileTotalBytes() {
    // Sums the size column, not transferredSize, across all rows; SUM still yields one row on an
    // empty table, holding NULL there.
    final String _sql = "SELECT SUM(size) AS totalBytes FROM FetchFileEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      if(_cursor.moveToFirst()) {
        return _cursor.getLong(0);
      } else {
        return 0L;
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
