/*
 * Mutable pair of counts, total and transferred, for share progress. Equality and hashing use only
 * these two values, so records with the same counts are interchangeable as keys or in comparisons.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import java.util.Objects;

public class ProgressShareRecord {

    /**
     * Both counts are left at the int default of 0, so any record set to 0/0 equals EMPTY.
     */
    public static final ProgressShareRecord EMPTY = new ProgressShareRecord();
    private int total;
    private int transferred;

    //region getter setter
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTransferred() {
        return transferred;
    }

    public void setTransferred(int transferred) {
        this.transferred = transferred;
    }
    //endregion


    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProgressShareRecord)) return false;
        ProgressShareRecord that = (ProgressShareRecord) other;
        // Compares by value, so two records with total 5 and transferred 3 are equal even if they
        // are different objects.
        return getTotal() == that.getTotal() && getTransferred() == that.getTransferred();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTotal(), getTransferred());
    }

}
