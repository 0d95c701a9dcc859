/*
 * Room access for the share screen's tables. A staged list of MediaStore ids is compared with the
 * work table, and the work table is filled from fetched MediaStore rows. The main MediaShareItem
 * table is then brought in line with the work table while the user's selection is kept.
 * syncMainTable next recounts items per day into GroupData and gives each day its header position,
 * both plain and padded to rows of four. Selected items become ShareEntity rows and then
 * ShareRecord rows, whose status and transferred bytes are updated and summed. The concrete
 * methods chain the Room queries in a fixed order.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.alverio.qicoDirect.database.ShareRecord;
import com.alverio.qicoDirect.database.ShareStatus;
import com.alverio.qicoDirect.database.SourceType;

import java.util.List;

import timber.log.Timber;

@Dao
public abstract class MixedShareViewDaoAccess {

    /**
     * Paged read in grid order; offset and fetchCount go straight to OFFSET and LIMIT.
     */
    @Query("SELECT * FROM MediaShareItem " +
            "ORDER BY _day DESC, dateTaken DESC, id DESC LIMIT :fetchCount OFFSET :offset")
    public abstract List<MediaShareItem> readMediaShareItemList(int offset, int fetchCount);

    /**
     * Items in grid order: newest day first, as GroupData is read, newest item first within a
     * day. selectFlag is 1 for an item with a SelectItem row.
     */
    @Query("SELECT MediaShareItem.*, CASE WHEN SelectItem.id NOTNULL THEN 1 ELSE 0 END AS selectFlag " +
            "FROM MediaShareItem LEFT JOIN SelectItem USING(id) " +
            "ORDER BY _day DESC, dateTaken DESC, MediaShareItem.id DESC LIMIT :fetchCount OFFSET :offset")
    public abstract List<MediaShareItemEx> readMediaShareItemExList(int offset, int fetchCount);

    @Query("SELECT COUNT(*) FROM MediaShareItem")
    public abstract int readMediaShareItemCount();

    /**
     * Paged read of one source type, in the same day and date order as the main table.
     */
    @Query("SELECT * FROM WorkMediaShareItem WHERE sourceType = :sourceType " +
            "ORDER BY _day DESC, dateTaken DESC, id DESC LIMIT :fetchCount OFFSET :offset")
    public abstract List<WorkMediaShareItem> loadWorkMediaShareItem(SourceType sourceType, int offset, int fetchCount);

    @Query("SELECT COUNT(*) FROM WorkMediaShareItem WHERE sourceType = :sourceType")
    public abstract int loadWorkMediaShareItemCount(SourceType sourceType);

    /**
     * REPLACE means selecting an item twice still leaves a single row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertSelectItem(SelectItem selectItem);

    /**
     * Room emits again whenever SelectItem changes, and emits null while the id is not selected.
     */
    @Query("SELECT * FROM SelectItem WHERE id = :id")
    public abstract LiveData<SelectItem> loadSelectItem(long id);

    @Query("SELECT * FROM SelectItem")
    public abstract List<SelectItem> readSelectItem();

    @Query("DELETE FROM SelectItem WHERE id = :id")
    public abstract void deleteSelectItem(long id);

    /**
     * Inside syncMainTable this count only feeds the log line.
     */
    @Query("SELECT COUNT(*) FROM WorkMediaShareItem")
    public abstract int checkWork();

    @Query("DELETE FROM TempSelectItem")
    public abstract void clearTempSelectItem();

    /**
     * Selects every item of one day; OR REPLACE lets a day with items already selected go through
     * without a conflict.
     */
    @Query("INSERT OR REPLACE INTO SelectItem (id) SELECT id FROM MediaShareItem WHERE _day = :date")
    public abstract void insertSelectItemOfDay(long date);

    @Query("SELECT COUNT(*) FROM MediaShareItem")
    public abstract int checkMain();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertMediaStorePhotoIdList(List<MediaStorePhotoId> list);

    @Query("SELECT COUNT(*) FROM MediaStorePhotoId")
    public abstract Integer readMediaStorePhotoIdCount();

    /**
     * Paged by mediaId, highest first.
     */
    @Query("SELECT * FROM MediaStorePhotoId ORDER BY mediaId DESC LIMIT :count OFFSET :position")
    public abstract List<MediaStorePhotoId> readMediaStorePhotoIdList(int position, int count);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertMediaStoreVideoIdList(List<MediaStoreVideoId> list);

    @Query("SELECT COUNT(*) FROM MediaStoreVideoId")
    public abstract Integer readMediaStoreVideoIdCount();

    @Query("SELECT * FROM MediaStoreVideoId ORDER BY mediaId DESC LIMIT :count OFFSET :position")
    public abstract List<MediaStoreVideoId> readMediaStoreVideoIdList(int position, int count);

    @Query("DELETE FROM MediaStorePhotoId")
    public abstract void clearMediaStorePhotoId();

    @Query("DELETE FROM MediaStoreVideoId")
    public abstract void clearMediaStoreVideoId();

    /**
     * WorkMediaShareItem is kept between syncs as the copy of MediaStore: a photo whose id
     * MediaStore no longer lists is dropped from it.
     */
    @Query("DELETE FROM WorkMediaShareItem WHERE sourceType = 1 AND mediaId NOT IN (SELECT mediaId " +
            "FROM MediaStorePhotoId)")
    public abstract void removeDeletedPhoto();

    /**
     * Video counterpart of removeDeletedPhoto: sourceType 2 rows are checked against the video id
     * table.
     */
    @Query("DELETE FROM WorkMediaShareItem WHERE sourceType = 2 AND mediaId NOT IN (SELECT mediaId " +
            "FROM MediaStoreVideoId)")
    public abstract void removeDeletedVideo();

    /**
     * Leaves only the ids WorkMediaShareItem does not hold yet, the ones whose MediaStore rows
     * are read.
     */
    @Query("DELETE FROM MediaStorePhotoId WHERE mediaId IN (SELECT mediaId FROM WorkMediaShareItem " +
            "WHERE sourceType = 1)")
    public abstract void removeCommonPhotoIds();

    /**
     * Video counterpart of removeCommonPhotoIds.
     */
    @Query("DELETE FROM MediaStoreVideoId WHERE mediaId IN (SELECT mediaId FROM WorkMediaShareItem " +
            "WHERE sourceType = 2)")
    public abstract void removeCommonVideoIds();

    /**
     * Counts the rows syncDeletedItem would remove; used only for logging in syncMainTable.
     */
    @Query("SELECT COUNT(*) FROM MediaShareItem WHERE NOT EXISTS (SELECT 1 FROM WorkMediaShareItem " +
            "WHERE WorkMediaShareItem.mediaId = MediaShareItem.mediaId AND WorkMediaShareItem.sourceType = MediaShareItem.sourceType)")
    public abstract int checkDeleteItem();

    @Query("DELETE FROM SelectItem WHERE id IN (SELECT id FROM MediaShareItem WHERE _day = :date)")
    public abstract void deleteSelectItemOfDay(long date);

    /**
     * The order matters. If common ids were removed first, every work photo still in MediaStore
     * would lose its id and then be deleted as missing.
     */
    public void syncMediaStorePhotoIds() {
        removeDeletedPhoto();
        removeCommonPhotoIds();
    }

    /**
     * Same required order as the photo version.
     */
    public void syncMediaStoreVideoIds() {
        removeDeletedVideo();
        removeCommonVideoIds();
    }

    /**
     * Counts the rows syncAddedItem would insert.
     */
    @Query("SELECT COUNT(*) FROM WorkMediaShareItem WHERE NOT EXISTS (SELECT 1 FROM MediaShareItem " +
            "WHERE MediaShareItem.mediaId = WorkMediaShareItem.mediaId AND MediaShareItem.sourceType = WorkMediaShareItem.sourceType)")
    public abstract int checkAddedItem();

    @Insert
    public abstract void insertMediaStoreEntity(List<MediaStoreEntity> data);

    @Query("DELETE FROM MediaStoreEntity")
    public abstract void clearMediaStoreEntity();

    /**
     * The main table follows WorkMediaShareItem, matched on mediaId and sourceType: rows it no
     * longer holds go, and syncAddedItem adds the rows it holds that are missing.
     */
    @Query("DELETE FROM MediaShareItem WHERE NOT EXISTS (SELECT 1 FROM WorkMediaShareItem " +
            "WHERE WorkMediaShareItem.mediaId = MediaShareItem.mediaId AND WorkMediaShareItem.sourceType = MediaShareItem.sourceType)")
    public abstract void syncDeletedItem();

    /**
     * Copies each work row that has no (mediaId, sourceType) match in the main table, so a second
     * run right after adds nothing.
     */
    @Query("INSERT INTO MediaShareItem (mediaId, sourceType, dateTaken, _day, size, duration) " +
            "SELECT mediaId, sourceType, dateTaken, _day, size, duration FROM WorkMediaShareItem " +
            "WHERE NOT EXISTS (SELECT 1 FROM MediaShareItem " +
            "WHERE MediaShareItem.mediaId = WorkMediaShareItem.mediaId AND MediaShareItem.sourceType = WorkMediaShareItem.sourceType)")
    public abstract void syncAddedItem();

    @Insert
    public abstract void insertIntentShareEntity(List<IntentShareEntity> list);

    @Query("DELETE FROM IntentShareEntity")
    public abstract void clearIntentShareTask();

    @Query("DELETE FROM SelectItem")
    public abstract void clearSelectItem();

    /**
     * Saves the selection by (mediaId, sourceType) instead of by row id, since rows re-added by
     * syncAddedItem get new ids.
     */
    @Query("INSERT OR REPLACE INTO TempSelectItem (mediaId, sourceType) SELECT mediaId, sourceType " +
            "FROM MediaShareItem INNER JOIN SelectItem USING(id)")
    public abstract void storeSelectItem();

    /**
     * Maps the saved keys back to current row ids; items removed in the sync have no match and
     * drop out of the selection.
     */
    @Query("INSERT OR REPLACE INTO SelectItem (id) SELECT MediaShareItem.id FROM MediaShareItem " +
            "INNER JOIN TempSelectItem USING(mediaId, sourceType)")
    public abstract void restoreSelectItem();

    /**
     * The selection is stored and then cleared before the main table changes, and restored only at
     * the end. The temp table is cleared both before and after, so rows left from an earlier run
     * never mix in. One transaction, so the paged list never reads the tables half rebuilt.
     */
    @Transaction
    public void syncMainTable() {
        clearTempSelectItem();
        storeSelectItem();
        // Clearing before syncDeletedItem leaves no SelectItem pointing at a row that is about to
        // go.
        clearSelectItem();
        Timber.d("work, %s, main, %s, delete, %s, added, %s", checkWork(), checkMain(), checkDeleteItem(), checkAddedItem());
        syncDeletedItem();
        Timber.d("main, %s", checkMain());
        syncAddedItem();
        Timber.d("main, %s", checkMain());

        // GroupData is rebuilt with one row per _day, its count filled in and every index at 0
        // until the loop below sets them.
        clearGroupInfo();
        buildGroupInfo();

        int group_count = readGroupCount();
        Timber.d("group, %s", group_count);

        // Running totals over groups in day-descending order: headers plus items before the
        // current group, items alone, and the same with padding.
        int read_count = 0;
        int remaining_offset = group_count;
        int cumulative_header = 0;
        int cumulative_cnt = 0;
        int cumulative_padding_header = 0;
        int cumulative_padding = 0;
        int no = 1;
        // Reads GroupData in pages of at most 800. With 1700 groups, the pages are 800 rows at
        // offset 0, 800 at 800, and 100 at 1600.
        while (read_count < group_count && remaining_offset > 0) {
            List<GroupData> list;
            list = readGroupItemList(read_count, Math.min(800, remaining_offset));

            int size = list.size();
            for (int i = 0; i < size; i++) {
                GroupData groupData = list.get(i);
                // groupIndex counts from 1. headerIndex is the flat position of this day's header
                // when each day is one header followed by its items.
                groupData.setGroupIndex(no++);
                groupData.setHeaderIndex(cumulative_header);
                groupData.setCumulative(cumulative_cnt);
                groupData.setPaddingHeaderIndex(cumulative_padding_header);
                groupData.setCumulativePadding(cumulative_padding);

                // fill each group up to a multiple of 4 items
                int padding = groupData.getCnt() % 4;
                if (padding > 0) {
                    padding = 4 - padding;
                } else {
                    padding = 0;
                }
                cumulative_padding += padding;
                groupData.setPadding(padding);

                cumulative_header += groupData.getCnt() + 1;
                cumulative_padding_header += groupData.getCnt() + padding + 1;
                cumulative_cnt += groupData.getCnt();
            }
            // Writes the page back by primary key before the next page is read.
            updateGroupItemList(list);

            read_count += 800;
            remaining_offset -= 800;
        }
        restoreSelectItem();
        clearTempSelectItem();
    }

    @Query("SELECT COUNT(*) FROM GroupData")
    public abstract int readGroupCount();

    /**
     * The descending day order is what the running totals in syncMainTable depend on.
     */
    @Query("SELECT * FROM GroupData ORDER BY day DESC LIMIT :count OFFSET :position")
    public abstract List<GroupData> readGroupItemList(int position, int count);

    @Update
    public abstract void updateGroupItemList(List<GroupData> list);

    /**
     * Inclusive range in which fromIndex is the later day, matching the descending order.
     */
    @Query("SELECT * FROM GroupData WHERE day <= :fromIndex AND day >= :toIndex ORDER BY day DESC")
    public abstract List<GroupData> readGroupItemListRange(long fromIndex, long toIndex);

    @Query("SELECT * FROM GroupSelectItem")
    public abstract LiveData<List<GroupSelectItem>> loadGroupSelectItemList();

    @Query("SELECT * FROM GroupSelectItem WHERE day = :id")
    public abstract LiveData<GroupSelectItem> loadGroupSelectItem(long id);

    /**
     * Same inclusive range, with fromDate as the later day.
     */
    @Query("SELECT * FROM GroupSelectItem WHERE day <= :fromDate AND day >= :toDate")
    public abstract List<GroupSelectItem> readGroupSelectItemList(long fromDate, long toDate);

    @Query("SELECT * FROM GroupSelectItem")
    public abstract List<GroupSelectItem> readGroupSelectItems();

    @Query("DELETE FROM ShareRecord")
    public abstract void clearShareRecordTable();

    @Query("DELETE FROM WorkMediaShareItem")
    public abstract void clearWorkTable();

    /**
     * _day is the start of the item's local day, in seconds.
     */
    @Query("INSERT INTO WorkMediaShareItem (mediaId, sourceType, dateTaken, _day, size, duration) " +
            "SELECT mediaId, sourceType, dateTaken, CAST(strftime('%s', dateTaken / 1000, 'unixepoch', 'localtime', 'start of day', 'utc') AS INTEGER), size, duration " +
            "FROM MediaStoreEntity")
    public abstract void buildWorkMediaShareItem();

    @Query("INSERT OR REPLACE INTO ShareEntity (itemId, sourceType, size) " +
            "SELECT mediaId, sourceType, size FROM MediaShareItem INNER JOIN SelectItem USING(id)")
    public abstract void buildShareTask();

    @Query("DELETE FROM ShareEntity")
    public abstract void clearShareEntityTable();

    /**
     * Inserts the intent items in ascending order of their own id.
     */
    @Query("INSERT INTO ShareRecord (sourceType, mediaId, uriString, shareStatus, size, transferredSize) " +
            "SELECT 3, 0, uri, 1, size, 0 FROM IntentShareEntity ORDER BY id ASC")
    public abstract void buildShareRecordFromIntentShareEntity();

    /**
     * New records are NotSent (1); a shared file from another app is Others (3) and keeps its
     * uri.
     */
    @Query("INSERT INTO ShareRecord (sourceType, mediaId, uriString, shareStatus, size, transferredSize) " +
            "SELECT sourceType, itemId, NULL, 1, size, 0 FROM ShareEntity")
    public abstract void buildShareRecordFromShareEntity();

    @Query("DELETE FROM GroupData")
    public abstract void clearGroupInfo();

    /**
     * One row per distinct _day, with every index left at 0 for the loop in syncMainTable.
     */
    @Query("INSERT INTO GroupData (day, cnt, cumulative, groupIndex, headerIndex, padding, cumulativePadding, paddingHeaderIndex) " +
            "SELECT _day, COUNT(*), 0, 0, 0, 0, 0, 0 FROM MediaShareItem GROUP BY _day")
    public abstract void buildGroupInfo();

    /**
     * Adds up size over every record.
     */
    @Query("SELECT SUM(size) FROM ShareRecord")
    public abstract long readShareRecordTotalBytes();

    @Query("UPDATE ShareRecord SET transferredSize = :size WHERE id = :id")
    public abstract void updateShareRecordSize(long id, long size);

    /**
     * Finds the group whose header is at or before a flat position. With headers at 0, 6 and 10,
     * position 7 gives the group at 6; a negative position matches no row, so the result is null.
     */
    @Query("SELECT * FROM GroupData WHERE headerIndex <= :position ORDER BY headerIndex DESC LIMIT 1")
    public abstract GroupData locateGroupDataFromPosition(int position);

    /**
     * The same lookup over padded positions: with padded headers at 0, 9 and 14, position 13 gives
     * the group at 9.
     */
    @Query("SELECT * FROM GroupData WHERE paddingHeaderIndex <= :paddingPosition " +
            "ORDER BY paddingHeaderIndex DESC LIMIT 1")
    public abstract GroupData locateGroupDataFromPaddingPosition(int paddingPosition);

    /**
     * Paged by ascending record id.
     */
    @Query("SELECT * FROM ShareRecord ORDER BY id ASC LIMIT :count OFFSET :start_index")
    public abstract List<ShareRecord> readShareRecordList(int start_index, int count);

    @Query("UPDATE ShareRecord SET shareStatus = :status WHERE id = :id")
    public abstract void updateShareRecord(long id, ShareStatus status);

    @Query("SELECT * FROM ProgressShareRecord LIMIT 1")
    public abstract LiveData<ProgressShareRecord> loadShareRecordProgressData();

    @Query("SELECT COUNT(*) FROM ShareRecord")
    public abstract int readShareRecordCount();

    /**
     * Room runs this again whenever SelectItem changes, so marks follows the number of selected
     * items.
     */
    @Query("SELECT COUNT(*) AS marks FROM SelectItem")
    public abstract LiveData<SelectionStatus> loadAllSelectionStatus();

    /**
     * The share entries must be built before the selection is cleared; otherwise buildShareTask
     * finds nothing to copy.
     */
    public void createShareTask() {
        clearShareEntityTable();
        buildShareTask();
        clearSelectItem();
    }
}
