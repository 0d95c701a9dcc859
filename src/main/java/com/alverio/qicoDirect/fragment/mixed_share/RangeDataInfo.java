/*
 * Value object that pairs a RangeData with a last position, a page number and a manual flag. All
 * four fields are final and set only in the constructor. equals and hashCode use every field,
 * including the nested RangeData, which itself compares its item list element by element.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import androidx.annotation.NonNull;

import java.util.Objects;

public class RangeDataInfo {

    //region variable
    private final int lastPosition;
    private final int currentPage;
    private final boolean manual;
    private final RangeData rangeData;
    //endregion

    RangeDataInfo(int lastPosition, int currentPage, boolean manual, RangeData rangeData) {
        this.lastPosition = lastPosition;
        this.currentPage = currentPage;
        this.manual = manual;
        this.rangeData = rangeData;
    }

    int getLastPosition() {
        return lastPosition;
    }

    /**
     * Private; it is read only by equals and hashCode.
     */
    private int getCurrentPage() {
        return currentPage;
    }

    RangeData getRangeData() {
        return rangeData;
    }

    public boolean isManual() {
        return manual;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RangeDataInfo)) return false;
        RangeDataInfo that = (RangeDataInfo) o;
        // Two infos with the same position, page and flag are still unequal if their RangeData
        // lists differ, for example by element order.
        return getLastPosition() == that.getLastPosition() && getCurrentPage() == that.getCurrentPage() && manual == that.manual && Objects.equals(getRangeData(), that.getRangeData());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getLastPosition(), getCurrentPage(), manual, getRangeData());
    }

    @NonNull
    @Override
    public String toString() {
        // The nested rangeData text comes from RangeData.toString, so it shows the item count
        // rather than the items.
        return "RangeDataInfo{" +
                "lastPosition=" + lastPosition +
                ", currentPage=" + currentPage +
                ", manual=" + manual +
                ", rangeData=" + rangeData +
                '}';
    }
}
