/*
 * Holds one group's counts and list positions, keyed by its day value, for the paged media list,
 * in which each group shows a header cell, its items and trailing placeholder cells.
 * MediaDataModel reads these values to map list positions to item offsets. equals and hashCode
 * cover all eight fields, and toString feeds the debug logs.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import java.util.Objects;

public class GroupData {
    private long day;
    /**
     * Number of real items in the group; they sit at positions header+1 through header+cnt.
     */
    private int cnt;
    /**
     * Added to a position's distance from the header to give a 1-based item number, so it acts as
     * the count of items before this group. For example, with header 5 and cumulative 3, position
     * 6 gives item 4.
     */
    private int cumulative;
    private int groupIndex;
    private int headerIndex;
    /**
     * Placeholder cells after the group's items, at positions header+cnt+1 through
     * header+cnt+padding; the next group's header follows them.
     */
    private int padding;
    private int cumulativePadding;
    /**
     * Absolute list position of the group's header cell, counting all earlier headers, items and
     * placeholders.
     */
    private int paddingHeaderIndex;

    public long getDay() {
        return day;
    }

    public void setDay(long day) {
        this.day = day;
    }

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public int getCumulative() {
        return cumulative;
    }

    public void setCumulative(int cumulative) {
        this.cumulative = cumulative;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public int getHeaderIndex() {
        return headerIndex;
    }

    public void setHeaderIndex(int headerIndex) {
        this.headerIndex = headerIndex;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public int getCumulativePadding() {
        return cumulativePadding;
    }

    public void setCumulativePadding(int cumulativePadding) {
        this.cumulativePadding = cumulativePadding;
    }

    public int getPaddingHeaderIndex() {
        return paddingHeaderIndex;
    }

    public void setPaddingHeaderIndex(int paddingHeaderIndex) {
        this.paddingHeaderIndex = paddingHeaderIndex;
    }

    /**
     * Two groups are equal only when every field matches, including the derived positions.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupData)) return false;
        GroupData groupData = (GroupData) o;
        return (getDay() != groupData.getDay() ||
                getCnt() != groupData.getCnt() ||
                getCumulative() != groupData.getCumulative() ||
                getGroupIndex() != groupData.getGroupIndex() ||
                getHeaderIndex() != groupData.getHeaderIndex() ||
                getPadding() != groupData.getPadding() ||
                getCumulativePadding() != groupData.getCumulativePadding() ||
                getPaddingHeaderIndex() != groupData.getPaddingHeaderIndex() ? false : true);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDay(), getCnt(), getCumulative(), getGroupIndex(),
                getHeaderIndex(), getPadding(), getCumulativePadding(),
                getPaddingHeaderIndex());
    }

    @Override
    public String toString() {
        return "GroupData{" +
                "day=" + day +
                ", cnt=" + cnt +
                ", cumulative=" + cumulative +
                ", groupIndex=" + groupIndex +
                ", headerIndex=" + headerIndex +
                ", padding=" + padding +
                ", cumulativePadding=" + cumulativePadding +
                ", paddingHeaderIndex=" + paddingHeaderIndex +
                '}';
    }
}
