/*
 * Room DAO for the FetchFileEntity list: it pages through rows by id, counts them, sums their
 * sizes, writes rows and per-file status and transferred bytes, and observes a single
 * ProgressDownload row.
 */
package com.alverio.qicoDirect.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FetchFileDaoAccess {
    /**
     * Pages in id order; for example offset 20 with count 10 returns the 21st to 30th rows.
     */
    @Query("SELECT * FROM FetchFileEntity ORDER BY id ASC LIMIT :count OFFSET :offset")
    List<FetchFileEntity> readFetchFileEntityList(int offset, int count);


    @Query("SELECT COUNT(*) FROM FetchFileEntity ORDER BY id ASC")
    int readFetchFileEntityCount();

    /**
     * REPLACE overwrites an existing row with the same primary key instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFetchFileEntity(List<FetchFileEntity> fetchFileEntityList);

    @Query("DELETE FROM FetchFileEntity")
    void clearFetchFileTable();

    @Query("UPDATE FetchFileEntity SET fetchStatus=:fetchStatus WHERE id=:fileId")
    void updateFetchFileEntityStatus(long fileId, FetchStatus fetchStatus);

    @Query("UPDATE FetchFileEntity SET transferredSize=:size WHERE id=:fileId")
    void updateFetchFileEntitySize(long fileId, long size);

    @Query("SELECT SUM(size) AS totalBytes FROM FetchFileEntity")
    long readFetchFileTotalBytes();

    @Query("SELECT * FROM ProgressDownload LIMIT 1")
    LiveData<ProgressDownload> loadFetchFileEntityProgressData();

}
