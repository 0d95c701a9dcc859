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
     * offset is the end of the page, not its start. With numberOfFilesToUpload 10 and offset 30,
     * it skips 20 rows and returns the 21st to 30th oldest by date_added.
     */
    @Query("SELECT * FROM fetch_file_status_table ORDER BY date_added ASC LIMIT:numberOfFilesToUpload offset:offset - numberOfFilesToUpload")
    List<FetchFileEntity> readFetchFileEntityList(int numberOfFilesToUpload, int offset);


    @Query("SELECT count(*) FROM fetch_file_status_table")
    int readFetchFileEntityCount();

    /**
     * REPLACE means a row whose id already exists is deleted and the new one inserted in its
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFetchFileEntity(List<FetchFileEntity> fetchFileEntityList);

    @Query("DELETE FROM fetch_file_status_table")
    void clearFetchFileTable();

    @Query("UPDATE fetch_file_status_table SET status = :status WHERE id = :id")
    void updateFetchFileEntityStatus(long id, FetchStatus status);

    @Query("UPDATE fetch_file_status_table SET size = :size WHERE id = :id")
    void updateFetchFileEntitySize(long id, long size);

    /**
     * Total of the size column over every row, whatever its status.
     */
    @Query("SELECT sum(size) FROM fetch_file_status_table")
    long readFetchFileTotalBytes();

    /**
     * Rows are ordered oldest first. The result maps to a single ProgressDownload, so only the
     * first row's values are used.
     */
    @Query("SELECT size, group_id, downloaded, status FROM fetch_file_status_table ORDER BY date_added ASC")
    LiveData<ProgressDownload> loadFetchFileEntityProgressData();

}
