/*
 * Mutable tally of a header build: counts of total, unchanged and changed items, plus the file the
 * header was written to. All counters start at zero and the file stays null until setHeaderFile is
 * called. The setters do not check that unchanged plus changed equals the total.
 */
package com.alverio.qicoDirect.task.socket;

import java.io.File;

public class HeaderBuilderResult {
    private int mTotal;
    private int mUnchanged;
    private int mChanged;
    private File mHeaderFile;

    public HeaderBuilderResult() {
        mTotal = 0;
        mUnchanged = 0;
        mChanged = 0;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int total) {
        mTotal = total;
    }

    public int getUnchanged() {
        return mUnchanged;
    }

    public void setUnchanged(int unchanged) {
        mUnchanged = unchanged;
    }

    public int getChanged() {
        return mChanged;
    }

    public void setChanged(int changed) {
        mChanged = changed;
    }

    public File getHeaderFile() {
        return mHeaderFile;
    }

    public void setHeaderFile(File file) {
        mHeaderFile = file;
    }

    /**
     * Prints every field, including a null header file, for logging.
     */
    @Override
    public String toString() {
        return "HeaderBuilderResult{" +
                "mTotal=" + mTotal +
                ", mUnchanged=" + mUnchanged +
                ", mChanged=" + mChanged +
                ", mHeaderFile=" + mHeaderFile +
                '}';
    }
}
