package com.alverio.qicoDirect.fragment.mixed_share;

import androidx.lifecycle.LiveData;

import com.alverio.qicoDirect.database.ShareRecord;
import com.alverio.qicoDirect.database.ShareStatus;
import com.alverio.qicoDirect.database.SourceType;

import java.util.List;

import timber.log.Timber;

/**
 * The concrete methods below chain the abstract queries. Their order is part of the contract.
 */
public abstract class MixedShareViewDaoAccess {

    public abstract List<MediaShareItem> readMediaShareItemList(int offset, int fetchCount);

    public abstract List<MediaShareItemEx> readMediaShareItemExList(int offset, int fetchCount);

    public abstract int readMediaShareItemCount();

    public abstract List<WorkMediaShareItem> loadWorkMediaShareItem(SourceType sourceType, int offset, int fetchCount);

    public abstract int loadWorkMediaShareItemCount(SourceType sourceType);

    public abstract void insertSelectItem(SelectItem selectItem);

    public abstract LiveData<SelectItem> loadSelectItem(long id);

    public abstract List<SelectItem> readSelectItem();

    public abstract void deleteSelectItem(long id);

    public abstract int checkWork();

    public abstract void clearTempSelectItem();

    public abstract void insertSelectItemOfDay(long date);

    public abstract int checkMain();

    public abstract void insertMediaStorePhotoIdList(List<MediaStorePhotoId> list);

    public abstract Integer readMediaStorePhotoIdCount();

    public abstract List<MediaStorePhotoId> readMediaStorePhotoIdList(int position, int count);

    public abstract void insertMediaStoreVideoIdList(List<MediaStoreVideoId> list);

    public abstract Integer readMediaStoreVideoIdCount();

    public abstract List<MediaStoreVideoId> readMediaStoreVideoIdList(int position, int count);

    public abstract void clearMediaStorePhotoId();

    public abstract void clearMediaStoreVideoId();

    public abstract void removeDeletedPhoto();

    public abstract void removeDeletedVideo();

    public abstract void removeCommonPhotoIds();

    public abstract void removeCommonVideoIds();

    public abstract int checkDeleteItem();

    public abstract void deleteSelectItemOfDay(long date);

    public void syncMediaStorePhotoIds() {
        removeDeletedPhoto();
        removeCommonPhotoIds();
    }

    public void syncMediaStoreVideoIds() {
        removeDeletedVideo();
        removeCommonVideoIds();
    }

    public abstract int checkAddedItem();

    public abstract void insertMediaStoreEntity(List<MediaStoreEntity> data);

    public abstract void clearMediaStoreEntity();

    public abstract void syncDeletedItem();

    public abstract void syncAddedItem();

    public abstract void insertIntentShareEntity(List<IntentShareEntity> list);

    public abstract void clearIntentShareTask();

    public abstract void clearSelectItem();

    public abstract void storeSelectItem();

    public abstract void restoreSelectItem();

    /**
     * The selection is stored and then cleared before the main table changes, and restored only at
     * the end. The temp table is cleared both before and after, so rows left from an earlier run
     * never mix in.
     */
    public void syncMainTable() {
        clearTempSelectItem();
        storeSelectItem();
        clearSelectItem();
        // The check counts only feed this log. They still run as queries on every call, because
        // the arguments are evaluated whether or not logging is enabled.
        Timber.d("work, %s, main, %s, delete, %s, added, %s", checkWork(), checkMain(), checkDeleteItem(), checkAddedItem());
        syncDeletedItem();
        Timber.d("main, %s", checkMain());
        syncAddedItem();
        Timber.d("main, %s", checkMain());

        // Group info is rebuilt after the deleted and added items are synced, so it reflects the
        // updated main table.
        clearGroupInfo();
        buildGroupInfo();

        int group_count = readGroupCount();
        Timber.d("group, %s", group_count);

        int read_count = 0;
        int remaining_offset = group_count;
        int cumulative_header = 0;
        int cumulative_cnt = 0;
        int cumulative_padding_header = 0;
        int cumulative_padding = 0;
        int no = 1;
        // Groups are read in pages of 800, and both counters advance by 800. For example, 1700
        // groups give pages of 800, 800 and 100. With 0 groups the loop never runs. The running
        // totals carry across pages, so indices continue without restarting.
        while (read_count < group_count && remaining_offset > 0) {
            List<GroupData> list;
            list = readGroupItemList(read_count, Math.min(800, remaining_offset));

            int size = list.size();
            for (int i = 0; i < size; i++) {
                GroupData groupData = list.get(i);
                // Numbering starts at 1. The other fields are running totals over all earlier
                // groups.
                groupData.setGroupIndex(no++);
                groupData.setHeaderIndex(cumulative_header);
                groupData.setCumulative(cumulative_cnt);
                groupData.setPaddingHeaderIndex(cumulative_padding_header);
                groupData.setCumulativePadding(cumulative_padding);

                // fill each group up to a multiple of 4 items
                int padding = groupData.getCnt() % 4;
                // Example: 10 items gives 10 % 4 = 2, so padding is 2. 8 items gives 0.
                if (padding > 0) {
                    padding = 4 - padding;
                } else {
                    padding = 0;
                }
                cumulative_padding += padding;
                groupData.setPadding(padding);

                // Each group takes one header row plus its items. The padded layout also counts
                // the padding. For groups of 10 and 8, the second gets header index 11, padding
                // header index 13, cumulative 10 and cumulative padding 2.
                cumulative_header += groupData.getCnt() + 1;
                cumulative_padding_header += groupData.getCnt() + padding + 1;
                cumulative_cnt += groupData.getCnt();
            }
            // Writes each page back once all its fields are set.
            updateGroupItemList(list);

            read_count += 800;
            remaining_offset -= 800;
        }
        restoreSelectItem();
        clearTempSelectItem();
    }

    public abstract int readGroupCount();

    public abstract List<GroupData> readGroupItemList(int position, int count);

    public abstract void updateGroupItemList(List<GroupData> list);

    public abstract List<GroupData> readGroupItemListRange(long fromIndex, long toIndex);

    public abstract LiveData<List<GroupSelectItem>> loadGroupSelectItemList();

    public abstract LiveData<GroupSelectItem> loadGroupSelectItem(long id);

    public abstract List<GroupSelectItem> readGroupSelectItemList(long fromDate, long toDate);

    public abstract List<GroupSelectItem> readGroupSelectItems();

    public abstract void clearShareRecordTable();

    public abstract void clearWorkTable();

    public abstract void buildWorkMediaShareItem();

    public abstract void buildShareTask();

    public abstract void clearShareEntityTable();

    public abstract void buildShareRecordFromIntentShareEntity();

    public abstract void buildShareRecordFromShareEntity();

    public abstract void clearGroupInfo();

    public abstract void buildGroupInfo();

    public abstract long readShareRecordTotalBytes();

    public abstract void updateShareRecordSize(long id, long size);

    public abstract GroupData locateGroupDataFromPosition(int position);

    public abstract GroupData locateGroupDataFromPaddingPosition(int paddingPosition);

    public abstract List<ShareRecord> readShareRecordList(int start_index, int count);

    public abstract void updateShareRecord(long id, ShareStatus status);

    public abstract LiveData<ProgressShareRecord> loadShareRecordProgressData();

    public abstract int readShareRecordCount();

    public abstract LiveData<SelectionStatus> loadAllSelectionStatus();

    /**
     * The entity table is cleared before building, so the task reflects only the current
     * selection. The selection is cleared afterwards.
     */
    public void createShareTask() {
        clearShareEntityTable();
        buildShareTask();
        clearSelectItem();
    }
}
