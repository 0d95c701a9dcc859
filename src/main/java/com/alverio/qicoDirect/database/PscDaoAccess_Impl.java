/*
 * Implements PscDaoAccess with Room for two tables, box_data and phone_data. Entity writes go
 * through insertion, deletion and update adapters built once in the constructor. Bulk deletes and
 * renames go through shared statements that each call acquires, binds, runs and releases. Every
 * write runs in its own transaction, which is marked successful only after the statement returns,
 * so a thrown exception rolls it back. Reads return LiveData whose query callable runs again
 * whenever the invalidation tracker reports a change to the table it names.
 */
package com.alverio.qicoDirect.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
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
public final class PscDaoAccess_Impl implements PscDaoAccess {
  /**
   * The database that every adapter, shared statement, transaction and query in this class works
   * through.
   */
  private final RoomDatabase __db;

  /**
   * Each adapter pairs one SQL statement with the binding for one entity type and one operation,
   * and keeps its compiled statement for reuse across calls.
   */
  private final EntityInsertionAdapter<BoxDataEntity> __insertionAdapterOfBoxDataEntity;

  private final EntityInsertionAdapter<PhoneDataEntity> __insertionAdapterOfPhoneDataEntity;

  private final EntityDeletionOrUpdateAdapter<BoxDataEntity> __deletionAdapterOfBoxDataEntity;

  private final EntityDeletionOrUpdateAdapter<PhoneDataEntity> __deletionAdapterOfPhoneDataEntity;

  private final EntityDeletionOrUpdateAdapter<BoxDataEntity> __updateAdapterOfBoxDataEntity;

  private final EntityDeletionOrUpdateAdapter<PhoneDataEntity> __updateAdapterOfPhoneDataEntity;

  /**
   * Shared statements are handed out by acquire. The caller must pass the same statement back to
   * release in a finally block so that the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllBoxDataEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateModelQi;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBoxName;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPhoneDataEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePhoneName;

  public PscDaoAccess_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBoxDataEntity = new EntityInsertionAdapter<BoxDataEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity that still has the default id gets
        // a key chosen by SQLite if id is an INTEGER PRIMARY KEY. A nonzero id is written as
        // given, and OR ABORT makes an insert with id 7, when row 7 already exists, throw instead
        // of replacing the row.
        return "INSERT OR ABORT INTO `box_data` (`id`,`box_name`,`macAddress`,`model_qi`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BoxDataEntity value) {
        // Placeholders are bound in the order of the column list in createQuery: 1 id, 2 box_name,
        // 3 macAddress, 4 model_qi.
        stmt.bindLong(1, value.getId());
        // A null string takes the bindNull branch, so the column is stored as SQL NULL.
        if (value.getBoxName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBoxName());
        }
        if (value.getMacAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMacAddress());
        }
        final int _tmp;
        // The boolean is encoded by DataConverter.fromModelQi, and reads decode it with
        // DataConverter.toModelQi, so writes and reads share one encoding.
        _tmp = DataConverter.fromModelQi(value.isModelQi());
        stmt.bindLong(4, _tmp);
      }
    };
    this.__insertionAdapterOfPhoneDataEntity = new EntityInsertionAdapter<PhoneDataEntity>(__db) {
      @Override
      public String createQuery() {
        // The same nullif rule as for box_data applies: id 0 gets a fresh key, and any other id is
        // inserted as given and aborts on a clash.
        return "INSERT OR ABORT INTO `phone_data` (`id`,`name`,`contactsMd5`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhoneDataEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getContactsMd5() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContactsMd5());
        }
      }
    };
    this.__deletionAdapterOfBoxDataEntity = new EntityDeletionOrUpdateAdapter<BoxDataEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on id alone, and the entity's other fields are ignored. An id with no
        // row deletes nothing.
        return "DELETE FROM `box_data` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BoxDataEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfPhoneDataEntity = new EntityDeletionOrUpdateAdapter<PhoneDataEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `phone_data` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhoneDataEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfBoxDataEntity = new EntityDeletionOrUpdateAdapter<BoxDataEntity>(__db) {
      @Override
      public String createQuery() {
        // id is both set and matched, and both are bound from the same getId, so the key stays the
        // same. Every other column is overwritten with the entity's values, including NULLs.
        return "UPDATE OR ABORT `box_data` SET `id` = ?,`box_name` = ?,`macAddress` = ?,`model_qi` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BoxDataEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getBoxName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBoxName());
        }
        if (value.getMacAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMacAddress());
        }
        final int _tmp;
        _tmp = DataConverter.fromModelQi(value.isModelQi());
        stmt.bindLong(4, _tmp);
        // Parameter 5 is the WHERE id. If no row has that id, nothing changes.
        stmt.bindLong(5, value.getId());
      }
    };
    this.__updateAdapterOfPhoneDataEntity = new EntityDeletionOrUpdateAdapter<PhoneDataEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `phone_data` SET `id` = ?,`name` = ?,`contactsMd5` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhoneDataEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getContactsMd5() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContactsMd5());
        }
        // Parameter 4 is the WHERE id and equals parameter 1, so the phone_data key stays the
        // same.
        stmt.bindLong(4, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllBoxDataEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM box_data";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateModelQi = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows whose model_qi differs from the new value are rewritten. Rows where model_qi
        // is NULL never match, because a comparison with NULL is never true in SQL.
        final String _query = "UPDATE box_data SET model_qi = ? WHERE model_qi <> ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateBoxName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both placeholders get the same name, so rows that already hold it are skipped. Rows with
        // a NULL box_name are never renamed, and a null argument renames no row.
        final String _query = "UPDATE box_data SET box_name = ? WHERE box_name <> ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllPhoneDataEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM phone_data";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePhoneName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every phone_data row gets the new name, and a null argument
        // sets every name to NULL.
        final String _query = "UPDATE phone_data SET name = ?";
        return _query;
      }
    };
  }

  /**
   * Returns the rowid from insertAndReturnId, boxed into Long. A caller that inserted with id 0
   * learns the key SQLite picked from this value.
   */
  @Override
  public Long insertBoxDataEntity(BoxDataEntity entity) {
    __db.assertNotSuspendingTransaction();
    // Each write follows the same order: begin, run, setTransactionSuccessful, then endTransaction
    // in finally. If the adapter throws, success is never marked and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfBoxDataEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insertPhoneDataEntity(PhoneDataEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfPhoneDataEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handle binds the entity's id and runs the DELETE inside the transaction, so only the id needs
   * to be correct.
   */
  @Override
  public void deleteBoxDataEntity(BoxDataEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfBoxDataEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePhoneDataEntity(PhoneDataEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPhoneDataEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The row is chosen by the entity's id, and all of its other columns are replaced, so a partly
   * filled entity would write NULLs over stored values.
   */
  @Override
  public void updateBoxDataEntity(BoxDataEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfBoxDataEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePhoneDataEntity(PhoneDataEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPhoneDataEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The statement is acquired before the transaction begins and released after it ends, in
   * finally, so it goes back to the pool even when the delete fails.
   */
  @Override
  public void deleteAllBoxDataEntity() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllBoxDataEntity.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllBoxDataEntity.release(_stmt);
    }
  }

  /**
   * Binds 1 for true and 0 for false to both placeholders. For example, qi true runs SET model_qi
   * = 1 WHERE model_qi <> 1, which leaves rows already at 1 untouched.
   */
  @Override
  public void updateModelQi(boolean qi) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateModelQi.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = qi ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1;
    _tmp_1 = qi ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateModelQi.release(_stmt);
    }
  }

  /**
   * For example, with "Kitchen" a row named "Hall" becomes "Kitchen", while a row already named
   * "Kitchen" is not rewritten.
   */
  @Override
  public void updateBoxName(String boxName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBoxName.acquire();
    int _argIndex = 1;
    if (boxName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, boxName);
    }
    _argIndex = 2;
    if (boxName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, boxName);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBoxName.release(_stmt);
    }
  }

  @Override
  public void deleteAllPhoneDataEntity() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPhoneDataEntity.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllPhoneDataEntity.release(_stmt);
    }
  }

  /**
   * Renames every phone_data row in one transaction. Release comes after endTransaction, as in the
   * other shared-statement methods.
   */
  @Override
  public void updatePhoneName(String phoneName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePhoneName.acquire();
    int _argIndex = 1;
    if (phoneName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, phoneName);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePhoneName.release(_stmt);
    }
  }

  /**
   * The query is acquired once with no arguments and reused each time the callable runs after
   * box_data changes. Rows come newest id first, so ids 1, 3, 2 yield the list 3, 2, 1. An empty
   * table gives an empty list, not null.
   */
  @Override
  public LiveData<List<BoxDataEntity>> fetchBoxDataEntityList() {
    final String _sql = "SELECT * FROM box_data ORDER BY id desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag means the callable is not wrapped in a transaction; the table array tells the
    // invalidation tracker which table to watch.
    return __db.getInvalidationTracker().createLiveData(new String[]{"box_data"}, false, new Callable<List<BoxDataEntity>>() {
      @Override
      public List<BoxDataEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow throws if a column is missing, so a schema mismatch fails when
          // the query runs rather than reading the wrong column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBoxName = CursorUtil.getColumnIndexOrThrow(_cursor, "box_name");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfModelQi = CursorUtil.getColumnIndexOrThrow(_cursor, "model_qi");
          final List<BoxDataEntity> _result = new ArrayList<BoxDataEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BoxDataEntity _item;
            _item = new BoxDataEntity();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpBoxName;
            // getString returns null for a NULL column, so each entity field mirrors what is
            // stored.
            _tmpBoxName = _cursor.getString(_cursorIndexOfBoxName);
            _item.setBoxName(_tmpBoxName);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            _item.setMacAddress(_tmpMacAddress);
            final boolean _tmpModelQi;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfModelQi);
            _tmpModelQi = DataConverter.toModelQi(_tmp);
            _item.setModelQi(_tmpModelQi);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Because every rerun shares the same query object, it is handed back to Room only when the
      // callable itself is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * The id is bound once, when this method is called. The LiveData emits null while no row has
   * that id, for example after deleteBoxDataEntity, and emits the entity again if the row is
   * reinserted.
   */
  @Override
  public LiveData<BoxDataEntity> getBoxDataEntity(int id) {
    final String _sql = "SELECT * FROM box_data WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"box_data"}, false, new Callable<BoxDataEntity>() {
      @Override
      public BoxDataEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBoxName = CursorUtil.getColumnIndexOrThrow(_cursor, "box_name");
          final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
          final int _cursorIndexOfModelQi = CursorUtil.getColumnIndexOrThrow(_cursor, "model_qi");
          final BoxDataEntity _result;
          // Only the first row is read, and any further matching rows are ignored.
          if(_cursor.moveToFirst()) {
            _result = new BoxDataEntity();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpBoxName;
            _tmpBoxName = _cursor.getString(_cursorIndexOfBoxName);
            _result.setBoxName(_tmpBoxName);
            final String _tmpMacAddress;
            _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
            _result.setMacAddress(_tmpMacAddress);
            final boolean _tmpModelQi;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfModelQi);
            _tmpModelQi = DataConverter.toModelQi(_tmp);
            _result.setModelQi(_tmpModelQi);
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

  /**
   * Uses the same pattern as fetchBoxDataEntityList for phone_data: one reused query, rows in
   * descending id order, and an empty list when the table is empty.
   */
  @Override
  public LiveData<List<PhoneDataEntity>> fetchPhoneDataEntityList() {
    final String _sql = "SELECT * FROM phone_data ORDER BY id desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"phone_data"}, false, new Callable<List<PhoneDataEntity>>() {
      @Override
      public List<PhoneDataEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfContactsMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "contactsMd5");
          final List<PhoneDataEntity> _result = new ArrayList<PhoneDataEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PhoneDataEntity _item;
            _item = new PhoneDataEntity();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpContactsMd5;
            // contactsMd5 is read as a string, and a NULL column becomes null.
            _tmpContactsMd5 = _cursor.getString(_cursorIndexOfContactsMd5);
            _item.setContactsMd5(_tmpContactsMd5);
            _result.add(_item);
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

  /**
   * Watches phone_data for the single row with the given id, and emits null whenever that row is
   * absent.
   */
  @Override
  public LiveData<PhoneDataEntity> getPhoneDataEntity(int id) {
    final String _sql = "SELECT * FROM phone_data WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"phone_data"}, false, new Callable<PhoneDataEntity>() {
      @Override
      public PhoneDataEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfContactsMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "contactsMd5");
          final PhoneDataEntity _result;
          // Reads only the first matching row; otherwise the result is null.
          if(_cursor.moveToFirst()) {
            _result = new PhoneDataEntity();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpContactsMd5;
            _tmpContactsMd5 = _cursor.getString(_cursorIndexOfContactsMd5);
            _result.setContactsMd5(_tmpContactsMd5);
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
