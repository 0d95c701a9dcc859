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
    /**
     * Deleting the uuid rows deletes their status rows too (ON DELETE CASCADE), so a new scan
     * starts from empty tables.
     */
    @Transaction
    @Query("DELETE FROM SimpleUuidEntity")
    public abstract void clearBackupStatusEntityList();

    /**
     * Keeps at most as many backupphotoid rows as the table counted in params has, dropping the
     * later rows by rowid order, and returns the number of rows removed. That table is
     * backupphotoid itself, so nothing is removed: the uuid tables are emptied before each scan,
     * and trimming against them would drop every staged id.
     */
    @Transaction
    @Query("WITH params AS (SELECT COUNT(*) AS uuidCount, (SELECT COUNT(*) FROM backupphotoid) AS addedCount FROM backupphotoid)," +
            " rankedPhotoId AS (SELECT mediaId, ROW_NUMBER() OVER (ORDER BY rowid ASC) AS rownum from backupphotoid)," +
            " deletedCount AS (SELECT COUNT(*) AS count FROM rankedPhotoId INNER JOIN params WHERE params.addedCount >= params.uuidCount AND rankedPhotoId.rownum > params.uuidCount)" +
            " DELETE FROM backupphotoid WHERE rowid IN (SELECT a.mediaId FROM rankedPhotoId a INNER JOIN params WHERE params.addedCount >= params.uuidCount AND a.rownum > params.uuidCount LIMIT (SELECT a.count from deletedCount a))")
    public abstract int removeDeletedPhotoUuidEntity();

    /**
     * Same trimming for backupvideoid against itself.
     */
    @Transaction
    @Query("WITH params AS (SELECT COUNT(*) AS uuidCount, (SELECT COUNT(*) FROM backupvideoid) AS addedCount FROM backupvideoid)," +
            " rankedId AS (SELECT mediaId, ROW_NUMBER() OVER (ORDER BY rowid ASC) AS rownum from backupvideoid)," +
            " deletedCount AS (SELECT COUNT(*) AS count FROM rankedId INNER JOIN params WHERE params.addedCount >= params.uuidCount AND rankedId.rownum > params.uuidCount)" +
            " DELETE FROM backupvideoid WHERE rowid IN (SELECT a.mediaId FROM rankedId a INNER JOIN params WHERE params.addedCount >= params.uuidCount AND a.rownum > params.uuidCount LIMIT (SELECT a.count from deletedCount a))")
    public abstract int removeDeletedVideoUuidEntity();

    /**
     * Every copy of a repeated id is removed, the first copy included. Example: an id stored twice
     * leaves no row.
     */
    @Transaction
    @Query("DELETE FROM backupphotoid WHERE mediaId IN " +
            "(SELECT mediaId FROM backupphotoid GROUP BY mediaId HAVING COUNT(*) > 1)")
    public abstract void removeDuplicatedPhotoId();

    @Transaction
    @Query("DELETE FROM backupvideoid WHERE mediaId IN " +
            "(SELECT mediaId FROM backupvideoid GROUP BY mediaId HAVING COUNT(*) > 1)")
    public abstract void removeDuplicatedVideoId();

    @Transaction
    @Query("SELECT COUNT(mediaId) FROM backupphotoid")
    public abstract int readBackupPhotoIdCount();

    /**
     * Arguments bind by name, so offset can come first here while the SQL lists the limit first.
     */
    @Transaction
    @Query("SELECT mediaId FROM backupphotoid LIMIT :itemCount OFFSET :offset")
    public abstract List<BackupPhotoId> readBackupPhotoIdList(int offset, int itemCount);

    @Transaction
    @Query("SELECT COUNT(mediaId) FROM backupvideoid")
    public abstract int readBackupVideoIdCount();

    @Transaction
    @Query("SELECT mediaId FROM backupvideoid LIMIT :itemCount OFFSET :offset")
    public abstract List<BackupVideoId> readBackupVideoIdList(int offset, int itemCount);

    @Transaction
    @Query("DELETE FROM backupphotoid")
    public abstract void clearBackupPhotoId();

    @Transaction
    @Query("DELETE FROM backupvideoid")
    public abstract void clearBackupVideoId();

    /**
     * Returns the newest rows first, up to limitItemCount, skipping the first lastId rows (the
     * callers pass their position).
     */
    @Transaction
    @Query("SELECT * FROM SimpleUuidEntity WHERE sourceType = :sourceType ORDER BY id DESC LIMIT :limitItemCount OFFSET :lastId")
    public abstract List<SimpleUuidEntity> loadSimpleUuidListOfType(SourceType sourceType, long lastId, int limitItemCount);

    @Transaction
    @Query("DELETE FROM ServerUuidRecord")
    public abstract void clearServerUuidRecordList();

    /**
     * Photo rows are matched by the stored value 1, and video rows by 2 below. These values must
     * stay in step with how DataConverter writes the type.
     */
    @Transaction
    @Query("select * from PhotoUuidEntity WHERE sourceType = 1 ORDER BY id ASC limit :pageLimit OFFSET :pageOffset ")
    public abstract List<UuidEntity> loadPhotoUuidList(int pageOffset, int pageLimit);

    @Transaction
    @Query("select * from VideoUuidEntity WHERE sourceType = 2 ORDER BY id ASC limit :pageLimit OFFSET :pageOffset ")
    public abstract List<UuidEntity> loadVideoUuidList(int pageOffset, int pageLimit);

    /**
     * Count of uuid entries that have not been sent yet.
     */
    @Transaction
    @Query("SELECT COUNT(id) FROM BackupStatusEntity WHERE backupStatus = 1")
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
            " FROM SimpleUuidEntity simpleUuidEntity JOIN BackupStatusEntity USING(id)" +
            " WHERE simpleUuidEntity.sourceType = :sourceType")
    @TypeConverters(DataConverter.class)
    public abstract long readBackupTotalBytesOfType(SourceType sourceType);

    @Query("SELECT COUNT(BackupStatusEntity.backupStatus)" +
            " FROM SimpleUuidEntity simpleUuidEntity JOIN BackupStatusEntity USING(id)" +
            " WHERE simpleUuidEntity.sourceType = :sourceType AND BackupStatusEntity.backupStatus = 2")
    public abstract int readCompleteCountOfType(SourceType sourceType);

    @Query("SELECT COUNT(BackupStatusEntity.backupStatus)" +
            " FROM SimpleUuidEntity simpleUuidEntity JOIN BackupStatusEntity USING(id)" +
            " WHERE simpleUuidEntity.sourceType = :sourceType AND BackupStatusEntity.backupStatus = 1")
    public abstract int readPendingCountOfType(SourceType sourceType);

    /**
     * Counts the rows of the source type given.
     */
    @Query("SELECT COUNT(simpleUuidEntity.id)" +
            " FROM SimpleUuidEntity simpleUuidEntity" +
            " WHERE simpleUuidEntity.sourceType = :sourceType")
    public abstract int getSimpleUuidListCountOfType(SourceType sourceType);

    @TypeConverters(DataConverter.class)
    @Query("UPDATE BackupStatusEntity SET backupStatus = :backupStatus WHERE id = :photoId")
    public abstract void updateBackupStatus(long photoId, BackupStatus backupStatus);

    /**
     * Stores backupBytes, the bytes the server holds of the row's file, as its serverSize.
     */
    @Query("UPDATE BackupStatusEntity SET serverSize = :backupBytes WHERE id = :id")
    public abstract void updateBackupSize(long id, long backupBytes);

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

    @Transaction
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract void insertBackupPhotoId(List<BackupPhotoId> backupPhotoIds);

    /**
     * Gives each row whose UUID the server listed a NotSent status, starting from the bytes the
     * server already holds. Rows the server did not list get no status and are not backed up.
     */
    @Transaction
    @Query("INSERT INTO BackupStatusEntity (id, serverSize, backupStatus)" +
            " SELECT id, serverSize, 1 FROM SimpleUuidEntity JOIN ServerUuidRecord USING(uuidMsb, uuidLsb)")
    public abstract void buildBackupStatusEntityList();

    @Query("SELECT * FROM ProgressBackupPhoto LIMIT 1")
    public abstract LiveData<ProgressBackupPhoto> loadPhotoBackupRecordProgressData();

    @Query("SELECT COUNT(id) FROM BackupPhotoStatus WHERE backupStatus = 1")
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

    @Transaction
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract void insertBackupVideoId(List<BackupVideoId> backupVideoIds);

    @Query("SELECT * FROM ProgressBackupVideo LIMIT 1")
    public abstract LiveData<ProgressBackupVideo> loadVideoBackupRecordProgressData();

    @Query("SELECT COUNT(id) FROM BackupVideoStatus WHERE backupStatus = 1")
    public abstract int readVideoPending();
}
