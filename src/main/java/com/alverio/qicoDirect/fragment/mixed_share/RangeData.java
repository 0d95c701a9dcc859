/*
 * Immutable-reference holder for a total count and a list of media items, compared by value.
 * equals and hashCode include the list's contents, while toString prints only the list size.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RangeData {
    /**
     * Total 0 and a new empty list. Any RangeData with count 0 and an empty list equals it.
     */
    public static final RangeData EMPTY = new RangeData(0, new ArrayList<>());

    private int totalCount;
    private final List<MediaItem> mediaShareItemList;

    RangeData(int totalCount, List<MediaItem> mediaShareItemList) {
        this.totalCount = totalCount;
        this.mediaShareItemList = mediaShareItemList;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RangeData rangeData = (RangeData) o;
        // Objects.equals on the lists uses List.equals, so lists are equal when they have the same
        // MediaItem elements in the same order, by MediaItem.equals.
        return getTotalCount() == rangeData.getTotalCount() && Objects.equals(getMediaShareItemList(), rangeData.getMediaShareItemList());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTotalCount(), getMediaShareItemList());
    }

    int getTotalCount() {
        return totalCount;
    }

    List<MediaItem> getMediaShareItemList() {
        return mediaShareItemList;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the list size instead of its items, so a list of 40 items shows as
        // mediaShareItemList=40.
        return "RangeData{" +
                "totalCount=" + totalCount +
                ", mediaShareItemList=" + mediaShareItemList.size() +
                '}';
    }
}
