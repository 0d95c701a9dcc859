/*
 * Turns a requested window of list positions into display cells for the paged media list, where
 * each group contributes a header, its items and placeholder cells. loadData asks
 * MediaShareItemRepository for totals and for the groups at both ends of the window. It converts
 * positions to item offsets with calcItemPositionFromGroupInfoWithPadding, reads only the needed
 * items using the count from calcItemCount, and lays out headers, placeholders and items slot by
 * slot. It returns RangeData.EMPTY whenever a group lookup or a read yields nothing.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import androidx.annotation.NonNull;

import com.alverio.qicoDirect.database.SourceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class MediaDataModel {
    private final MediaShareItemRepository mItemRepository;

    @Inject
    public MediaDataModel(MediaShareItemRepository itemRepository) {
        mItemRepository = itemRepository;
    }

    /**
     * Worked example with two groups. Group A has header 0, 3 items, 1 placeholder and cumulative
     * 0; group B has header 5, 2 items, cumulative 3 and cumulativePadding 1. totalRecords is
     * 5+2+1 = 8. loadData(2, 5) covers positions 2 through 6, reads items 2 to 4, and returns
     * item2, item3, a placeholder, header B and item4.
     */
    RangeData loadData(int sourcePosition, int length)
            throws ExecutionException, InterruptedException {

        Timber.d("loadData, startPosition, %s, size, %s", sourcePosition, length);

        int startPosition = sourcePosition;
        int endPosition = sourcePosition + length - 1;
        Timber.d("loadData, start position, %s, end position %s",
                startPosition, endPosition);

        int totalRecords = mItemRepository.readMediaShareItemCount();
        int groupCount = mItemRepository.readGroupCount();
        // totalRecords counts items, one header per group and the placeholder cells before the last
        // group, which also take positions.
        totalRecords += groupCount;
        GroupData lastGroup = mItemRepository.locateGroupDataFromPaddingPosition(Integer.MAX_VALUE);
        if (lastGroup != null) {
            totalRecords += lastGroup.getCumulativePadding();
        }
        Timber.d("Total records, %s, groups, %s", totalRecords, groupCount);
        // Header Positionを含むレンジで、選択されたstartグループ情報を取得
        GroupData startGroup = mItemRepository.locateGroupDataFromPaddingPosition(startPosition);
        if (startGroup == null){
            return RangeData.EMPTY;
        }

        Timber.d("start group, %s", startGroup);

        // カーソルで利用するためのItem Position（指定のItem Posのカーソルを読み取り）
        int sourceStartItemPosition;
        // A header position has no item of its own, so the next position is converted instead.
        // Start 5 on group B gives 6-5+3 = item 4, the group's first item.
        if (startPosition == startGroup.getPaddingHeaderIndex()) {
            // タイトルの位置の場合、次のアイテムは先頭のため、+1する
            sourceStartItemPosition = calcItemPositionFromGroupInfoWithPadding(startPosition+1, startGroup);
        } else if (startPosition - startGroup.getPaddingHeaderIndex() > startGroup.getCnt()) {
            sourceStartItemPosition = calcItemPositionFromGroupInfoWithPadding(startPosition, startGroup);
        } else  {
            sourceStartItemPosition = calcItemPositionFromGroupInfoWithPadding(startPosition, startGroup);
        }

        boolean isStartPosPaddingItem = startPosition - startGroup.getPaddingHeaderIndex() > startGroup.getCnt();
        Timber.d("start item position, %s, is padding item, %s", sourceStartItemPosition, isStartPosPaddingItem);

        // 終了位置を総レコード数の範囲内に収める
        endPosition = (endPosition >= totalRecords) ? totalRecords - 1 : endPosition;
        // After clamping, an end past the list becomes the last position (end 10 with 8 records
        // becomes 7), so this lookup finds the last group rather than a position beyond it.
        GroupData endGroup = mItemRepository.locateGroupDataFromPaddingPosition(endPosition);
        if (endGroup == null){
            return RangeData.EMPTY;
        }

        Timber.d("end group, %s", endGroup);

        int sourceEndItemPosition;
        // At a header, the end falls just after the previous group's last item. End 5 gives
        // 6-5+3-1 = item 3, which is A's last item.
        if (endPosition == endGroup.getPaddingHeaderIndex()) {
            // タイトルの位置の場合は、endItemPositionは１つ前のカーソル位置（すなわち、カーソル読み取り
            // 時点で同値）のためDecrement
            sourceEndItemPosition = calcItemPositionFromGroupInfoWithPadding(endPosition+1, endGroup) - 1;
        } else {
            sourceEndItemPosition = calcItemPositionFromGroupInfoWithPadding(endPosition, endGroup);
        }

        boolean isEndPosPaddingItem = endPosition - endGroup.getPaddingHeaderIndex() > endGroup.getCnt();
        Timber.d("end item position, %s, is padding item, %s", sourceEndItemPosition, isEndPosPaddingItem);

        // グループ情報を取得
        List<GroupData> groupList = mItemRepository.readGroupItemListRange(startGroup.getDay(), endGroup.getDay());
        // The list must run in order from startGroup to endGroup, because calcItemCount drops its
        // first and last entries and the fill loop walks it from the first entry.
        if (groupList == null || groupList.isEmpty()) {
            return RangeData.EMPTY;
        }

        Timber.d("group list size, %s", groupList.size());

        // グループ選択されている情報を取得
        long startDay = startGroup.getDay();
        long endDay = endGroup.getDay();
        Timber.d("day start, %s, end, %s", startDay, endDay);
        List<GroupSelectItem> groupSelectItemList = mItemRepository.readGroupSelectItemList(startDay, endDay);
        Timber.d("select group select item list, %s", groupSelectItemList);
        // Only days with flag 1 count as selected; a null result leaves every header unselected.
        List<Long> groupSelectItemDayList = new ArrayList<>();
        if (groupSelectItemList != null) {
            for (GroupSelectItem groupSelectItem : groupSelectItemList) {
                if (groupSelectItem.getFlag() == 1) {
                    groupSelectItemDayList.add(groupSelectItem.getDay());
                }
            }
        }

        // 全体の要求数（Header, 最終アイテムの赤枠アイテムを含む）
        int totalRequestNum = endPosition - startPosition + 1;

        // グループ数 - StartDate以前のグループ分
        int realRequestItemCount = groupList.size();
        if (startGroup.getPaddingHeaderIndex() < startPosition) {
            // Start DateがRequestの開始位置よりも前の場合は、以前のグループ個数を減らす
            realRequestItemCount -= 1;
            Timber.d("first group (header) not included, %s", realRequestItemCount);
        }
        // リクエスト範囲の実アイテム数（Headerは除外）
        realRequestItemCount = calcItemCount(groupList, startGroup, endGroup, startPosition, endPosition);

        // Item Positionに対してLimit, OFFSET/LIMIT, 開始位置はItemPos - 1 (HeaderItemPosを先頭に含むため)から
        List<MediaShareItemEx> list = mItemRepository.readMediaShareItemEx(sourceStartItemPosition-1, realRequestItemCount);
        if (list == null || list.isEmpty()) {
            return RangeData.EMPTY;
        }
        Timber.d("source item size, %s", list.size());
        // Arrays.asList gives a fixed-size list with one slot per requested position; set can fill
        // a slot, but nothing can grow the list.
        List<MediaItem> result = Arrays.asList(new MediaItem[totalRequestNum]);
        Collections.fill(result, null);

        // 要求範囲内にある各グループのヘッダーを先に配置する
        for (GroupData groupData : groupList) {
            // Headers before startPosition fall outside the window and are skipped. Each placed
            // header carries its absolute position and the group's selection state.
            if (groupData.getPaddingHeaderIndex() >= startPosition) {
                int headerIndex = groupData.getPaddingHeaderIndex() - startPosition;
                boolean selectFlag = groupSelectItemDayList.contains(groupData.getDay());
                MediaShareItemEx headerItemEx = new MediaShareItemEx(0L,
                        SourceType.Others, groupData.getDay() * 1000L, groupData.getDay(),
                        0L, 0L);
                headerItemEx.setSelectFlag(selectFlag ? 1 : 0);
                headerItemEx.setPosition(groupData.getPaddingHeaderIndex());

                // 要求範囲を超える位置の場合は内部エラー
                if (headerIndex >= result.size()) {
                    // A header past endPosition means the group list and the window disagree;
                    // stopping here avoids writing beyond the fixed-size list.
                    throw new RuntimeException("INTERNAL ERROR");
                }
                // ヘッダーを登録
                result.set(headerIndex, new MediaItem(headerItemEx));
            }
        }

        // 各Positionに対して埋め込む
        Iterator<MediaShareItemEx> mediaShareItemIterator = list.iterator();
        Iterator<GroupData> groupDataIterator = groupList.iterator();
        // groupList is non-empty at this point, so the first next() succeeds. The iterator only
        // moves forward as positions increase.
        GroupData groupData = groupDataIterator.next();
        for (int curPosition = startPosition; curPosition <= endPosition; curPosition++) {
            // Only the current group's header is skipped here. The next group's header is reached
            // while the previous group is still current; it advances the group below and is then
            // skipped by the null check because its slot is already filled.
            if (curPosition == groupData.getPaddingHeaderIndex()) {
                // 以前の時点で追加済みのため、スキップ
                continue;
            }
            int resultIndex = curPosition - startPosition;
            int relativePosition = curPosition - groupData.getPaddingHeaderIndex();
            // Without placeholders, a group ends at header+cnt. With them, positions header+cnt+1
            // through header+cnt+padding become PlaceHolder cells, and only the position after
            // them moves to the next group.
            if (groupData.getPadding() == 0) {
                if (relativePosition > groupData.getCnt()) {
                    groupData = groupDataIterator.next();
                }
            } else if (relativePosition > groupData.getCnt() + groupData.getPadding()) {
                groupData = groupDataIterator.next();
            } else if (relativePosition > groupData.getCnt()) {
                // padding
                MediaShareItemEx paddingItem = new MediaShareItemEx(0L,
                        SourceType.PlaceHolder, 0L, 0L, 0L, 0L);
                paddingItem.setSelectFlag(0);
                paddingItem.setPosition(curPosition);
                result.set(resultIndex, new MediaItem(paddingItem));
                continue;
            }

            // Slots already filled by headers are not overwritten. If the read returned fewer
            // items than there are slots, the remaining slots stay null.
            if (result.get(resultIndex) == null && mediaShareItemIterator.hasNext()) {
                MediaShareItemEx item = mediaShareItemIterator.next();
                item.setPosition(curPosition);
                item.setHeaderPosition(groupData.getPaddingHeaderIndex());
                result.set(resultIndex, new MediaItem(item));
            }
        }
        // The full list length is returned together with the slots, which may still contain null
        // entries.
        return new RangeData(totalRecords, result);
    }

    /**
     * リクエスト範囲の実アイテム数を算出
     *
     * @param groupList アイテムカウント数情報
     * @param startGroup startPositionに対する該当のグループ情報
     * @param endGroup endPositionに対する該当のグループ情報
     * @param startPosition リクエスト開始位置
     * @param endPosition リクエスト終了位置
     * @return リクエスト範囲の実アイテム数（位置のHeaderPositionは除外）
     */
    private int calcItemCount(List<GroupData> groupList, GroupData startGroup, GroupData endGroup, int startPosition, int endPosition) {
        // Within one group without placeholders, the whole window is counted. With placeholders,
        // only positions up to the group's last item count, and max keeps a start inside the
        // placeholders at 0.
        if (startGroup.getGroupIndex() == endGroup.getGroupIndex()) {
            if (startGroup.getPadding() == 0) {
                return endPosition - startPosition + 1;
            } else {
                return Math.max(0, startGroup.getPaddingHeaderIndex() + startGroup.getCnt() - startPosition + 1);
            }
        } else {
            // 中間個数
            List<GroupData> items = new ArrayList<>(groupList);
            items.remove(0);
            items.remove(items.size()-1);
            // 始点からグループ終端まで
            int firstUnit = Math.max(0, startGroup.getPaddingHeaderIndex() + startGroup.getCnt() - startPosition + 1);
            // 終点位置がグループ実アイテム個数より後ろの場合は、ItemCall個数を知るため、実アイテム個数でアライメント
            int endInGroup = endPosition - endGroup.getPaddingHeaderIndex();
            endInGroup = endInGroup > endGroup.getCnt() ? endGroup.getCnt() : endInGroup;
            // グループ毎に加算
            int subTotal = 0;
            for (GroupData groupData : items) {
                subTotal += groupData.getCnt();
            }
            return firstUnit + subTotal + endInGroup;
        }
    }

    private static int calcItemPositionFromGroupInfo(int groupItemPosition, int startPositionForGroup) {
        return groupItemPosition - startPositionForGroup + 1;
    }

    /**
     * Turns a list position into a 1-based item number: the distance from the header plus the
     * items before the group. Position 6 in group B gives 6-5+3 = 4.
     */
    private static int calcItemPositionFromGroupInfoWithPadding(int groupItemPosition, @NonNull GroupData groupData) {
        return groupItemPosition - groupData.getPaddingHeaderIndex() + groupData.getCumulative();
    }
}
