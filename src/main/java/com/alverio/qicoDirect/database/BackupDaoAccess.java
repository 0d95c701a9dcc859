package com.alverio.qicoDirect.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.TypeConverters;

import java.util.List;

import timber.log.Timber;

@Dao
public abstract class BackupDaoAccess {
    @Transaction
    @Query("DELETE FROM backupphotoentity WHERE backupStatus = 4")
    public abstract void clearBackupStatusEntityList();

    /**
     * Keeps at most as many backupphotoid rows as backupphotoentity has, dropping the later rows
     * by rowid order. Returns the number of rows removed. Example: 10 entity rows and 13 id rows
     * remove the last 3. With fewer id rows than entity rows, nothing is deleted. With an empty
     * entity table, every id row goes.
     */
    @Transaction
    @Query("WITH params AS (SELECT COUNT(*) AS uuidCount, (SELECT COUNT(*) FROM backupphotoid) AS addedCount FROM backupphotoentity)," +
            " rankedPhotoId AS (SELECT backupPhotoId, ROW_NUMBER() OVER (ORDER BY rowid ASC) AS rownum from backupphotoid)," +
            " deletedCount AS (SELECT COUNT(*) AS count FROM rankedPhotoId INNER JOIN params WHERE params.addedCount >= params.uuidCount AND rankedPhotoId.rownum > params.uuidCount)" +
            " DELETE FROM backupphotoid WHERE rowid IN (SELECT a.rowid FROM rankedPhotoId a INNER JOIN params WHERE params.addedCount >= params.uuidCount AND a.rownum > params.uuidCount LIMIT (SELECT a.count from deletedCount a))")
    public abstract int removeDeletedPhotoUuidEntity();

    /**
     * Same trimming for backupvideoid against backupvideoentity.
     */
    @Transaction
    @Query("WITH params AS (SELECT COUNT(*) AS uuidCount, (SELECT COUNT(*) FROM backupvideoid) AS addedCount FROM backupvideoentity)," +
            " rankedId AS (SELECT backupVideoId, ROW_NUMBER() OVER (ORDER BY rowid ASC) AS rownum from backupvideoid)," +
            " deletedCount AS (SELECT COUNT(*) AS count FROM rankedId INNER JOIN params WHERE params.addedCount >= params.uuidCount AND rankedId.rownum > params.uuidCount)" +
            " DELETE FROM backupvideoid WHERE rowid IN (SELECT a.rowid FROM rankedId a INNER JOIN params WHERE params.addedCount >= params.uuidCount AND a.rownum > params.uuidCount LIMIT (SELECT a.count from deletedCount a))")
    public abstract int removeDeletedVideoUuidEntity();

    /**
     * Every copy of a repeated id is removed, the first copy included. Example: an id stored twice
     * leaves no row.
     */
    @Transaction
    @Query("DELETE FROM backupphotoid WHERE backupPhotoId IN " +
            "(SELECT backupPhotoId FROM backupphotoid GROUP BY backupPhotoId HAVING COUNT(*) > 1)")
    public abstract void removeDuplicatedPhotoId();

    @Transaction
    @Query("DELETE FROM backupvideoid WHERE backupVideoId IN " +
            "(SELECT backupVideoId FROM backupvideoid GROUP BY backupVideoId HAVING COUNT(*) > 1)")
    public abstract void removeDuplicatedVideoId();

    @Transaction
    @Query("SELECT COUNT(backupPhotoId) FROM backupphotoid")
    public abstract int readBackupPhotoIdCount();

    /**
     * Arguments bind by name, so offset can come first here while the SQL lists the limit first.
     */
    @Transaction
    @Query("SELECT backupPhotoId FROM backupphotoid LIMIT :itemCount OFFSET :offset")
    public abstract List<BackupPhotoId> readBackupPhotoIdList(int offset, int itemCount);

    @Transaction
    @Query("SELECT COUNT(backupVideoId) FROM backupvideoid")
    public abstract int readBackupVideoIdCount();

    @Transaction
    @Query("SELECT backupVideoId FROM backupvideoid LIMIT :itemCount OFFSET :offset")
    public abstract List<BackupVideoId> readBackupVideoIdList(int offset, int itemCount);

    @Transaction
    @Query("DELETE FROM backupphotoid")
    public abstract void clearBackupPhotoId();

    @Transaction
    @Query("DELETE FROM backupvideoid")
    public abstract void clearBackupVideoId();

    /**
     * Returns the newest unsent rows first, up to limitItemCount.
     */
    @Transaction
    @Query("SELECT * FROM uuidentity WHERE sourceType = :sourceType AND isSent = 0 ORDER BY id DESC LIMIT :limitItemCount")
    public abstract List<SimpleUuidEntity> loadSimpleUuidListOfType(SourceType sourceType, long lastId, int limitItemCount);

    @Transaction
    @Query("DELETE FROM uuidentity")
    public abstract void clearServerUuidRecordList();

    /**
     * Photo rows are matched by the stored value 0, and video rows by 1 below. These values must
     * stay in step with how SourceTypeConverter writes the type.
     */
    @Transaction
    @Query("select * from uuidentity WHERE sourceType = 0 ORDER BY id ASC limit :pageLimit OFFSET :pageOffset ")
    public abstract List<UuidEntity> loadPhotoUuidList(int pageOffset, int pageLimit);

    @Transaction
    @Query("select * from uuidentity WHERE sourceType = 1 ORDER BY id ASC limit :pageLimit OFFSET :pageOffset ")
    public abstract List<UuidEntity> loadVideoUuidList(int pageOffset, int pageLimit);

    /**
     * Count of uuid entries that have not been sent yet.
     */
    @Transaction
    @Query("SELECT COUNT(uuid) FROM uuidentity WHERE isSent = 0")
    public abstract int readUuidListCountOfNotSent();

    /**
     * With ABORT, a conflicting row fails the call, and inside the transaction none of the list is
     * kept.
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.ABORT)
    public abstract void insertServerUuidRecordList(List<ServerUuidRecord> records);

    /**
     * Conflicting rows are skipped, and the rest are inserted.
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract void insertUuidEntity(List<SimpleUuidEntity> uuidEntities);

    /**
     * SUM gives NULL, not 0, when no row matches.
     */
    @Query("SELECT SUM(simpleUuidEntity.size)" +
            " FROM uuidentity simpleUuidEntity" +
            " WHERE simpleUuidEntity.sourceType = :sourceType")
    @TypeConverters(BackupStatusListConverter.class)
    public abstract long readBackupTotalBytesOfType(SourceType sourceType);

    @Query("SELECT COUNT(simpleUuidEntity.isSent)" +
            " FROM uuidentity simpleUuidEntity" +
            " WHERE simpleUuidEntity.sourceType = :sourceType AND simpleUuidEntity.isSent = 1")
    public abstract int readCompleteCountOfType(SourceType sourceType);

    @Query("SELECT COUNT(simpleUuidEntity.isSent)" +
            " FROM uuidentity simpleUuidEntity" +
            " WHERE simpleUuidEntity.sourceType = :sourceType AND simpleUuidEntity.isSent = 0")
    public abstract int readPendingCountOfType(SourceType sourceType);

    /**
     * Counts unsent rows of every source type other than the one given.
     */
    @Query("SELECT COUNT(simpleUuidEntity.isSent)" +
            " FROM uuidentity simpleUuidEntity" +
            " WHERE simpleUuidEntity.sourceType != :sourceType AND simpleUuidEntity.isSent = 0")
    public abstract int getSimpleUuidListCountOfType(SourceType sourceType);

    @TypeConverters(BackupStatusListConverter.class)
    @Query("UPDATE backupphotoentity SET backupStatus = :backupStatus WHERE photoId = :photoId")
    public abstract void updateBackupStatus(long photoId, BackupStatus backupStatus);

    /**
     * Both arguments are deltas added to every row. Example: a totalBytes of 100 with an argument
     * of 50 becomes 150.
     */
    @Query("UPDATE progressbackupphoto SET totalBytes = totalBytes + :totalBytes, backupBytes = backupBytes + :backupBytes")
    public abstract void updateBackupSize(long totalBytes, long backupBytes);

    /**
     * Trims first, then drops duplicates, then counts what remains. Returns true if rows were
     * trimmed or any id remains; removing duplicates alone does not count.
     */
    public boolean buildBackupPhotoIdList() {
        int deleted = removeDeletedPhotoUuidEntity();
        Timber.tag("TraceSql").d("deleted photo, %s", deleted);

        removeDuplicatedPhotoId();

        int added = readBackupPhotoIdCount();
        Timber.tag("TraceSql").d("added photo, %s", added);

        return deleted > 0 || added > 0;
    }

    public abstract void insertBackupPhotoId(List<BackupPhotoId> backupPhotoIds);

    public abstract void buildBackupStatusEntityList();

    public abstract LiveData<ProgressBackupPhoto> loadPhotoBackupRecordProgressData();

    public abstract int readPhotoPending();

    /**
     * Same steps on the video id table.
     */
    public boolean buildBackupVideoIdList() {
        int deleted = removeDeletedVideoUuidEntity();
        Timber.tag("TraceSql").d("deleted photo, %s", deleted);

        removeDuplicatedVideoId();

        int added = readBackupVideoIdCount();
        Timber.tag("TraceSql").d("added video, %s", added);

        return deleted > 0 || added > 0;
    }

    public abstract void insertBackupVideoId(List<BackupVideoId> backupVideoIds);

    public abstract LiveData<ProgressBackupVideo> loadVideoBackupRecordProgressData();

    public abstract int readVideoPending();
}
