package com.alverio.qicoDirect.fragment.mixed_share;

/**
 * A row of the GroupSelectItem view: a day that has at least one selected item, with flag 1 when
 * every item of that day is selected and 0 otherwise.
 */
public class GroupSelectItem {
    private long day;
    private int flag;

    public long getDay() {
        return day;
    }

    public void setDay(long day) {
        this.day = day;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        return "GroupSelectItem{" +
                "day=" + day +
                ", flag=" + flag +
                '}';
    }
}
