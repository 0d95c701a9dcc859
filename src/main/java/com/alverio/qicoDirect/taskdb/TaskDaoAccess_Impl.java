/*
 * Implements the insert of TaskDaoAccess. An insertion adapter holds the SQL and binds a
 * TaskRecord's id, type and status, and insertTaskRecord runs it inside a transaction on the given
 * RoomDatabase. Type and status are stored as their int codes through TaskDataConverter.
 */
package com.alverio.qicoDirect.taskdb;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class TaskDaoAccess_Impl extends TaskDaoAccess {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TaskRecord> __insertionAdapterOfTaskRecord;

  public TaskDaoAccess_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTaskRecord = new EntityInsertionAdapter<TaskRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a taskId of 0 into NULL, so SQLite assigns the next id; any other id
        // replaces the row with that key.
        return "INSERT OR REPLACE INTO `TaskRecord` (`taskId`,`taskType`,`taskStatus`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskRecord value) {
        stmt.bindLong(1, value.getTaskId());
        stmt.bindLong(2, TaskDataConverter.fromTaskType(value.getTaskType()));
        stmt.bindLong(3, TaskDataConverter.fromTaskStatus(value.getTaskStatus()));
      }
    };
  }

  @Override
  public long insertTaskRecord(TaskRecord taskRecord) {
    // Room rejects this blocking call inside a suspending transaction. setTransactionSuccessful is
    // reached only if the insert did not throw, so endTransaction commits on success and rolls
    // back otherwise.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id, e.g. the newly assigned id when taskId was 0.
      long _result = __insertionAdapterOfTaskRecord.insertAndReturnId(taskRecord);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
