/*
 * Declares the one insert for task rows: a row with an existing taskId is replaced, and the row id
 * is returned.
 */
package com.alverio.qicoDirect.taskdb;

import androidx.room.Dao;
import androidx.room.Insert;

import static androidx.room.OnConflictStrategy.REPLACE;

@Dao
public abstract class TaskDaoAccess {
    @Insert(onConflict = REPLACE)
    public abstract long insertTaskRecord(TaskRecord taskRecord);

}
