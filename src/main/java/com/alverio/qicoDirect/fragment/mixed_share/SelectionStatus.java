package com.alverio.qicoDirect.fragment.mixed_share;

/**
 * The selection as a whole: marks is the number of selected items, so any value above 0 means
 * something is selected.
 */
public class SelectionStatus {
    private int marks;

    public int getMarks() {
        return marks;
    }

    public void setMarks(int marks) {
        this.marks = marks;
    }

    @Override
    public String toString() {
        return "SelectionStatus{" +
                "marks=" + marks +
                '}';
    }
}
