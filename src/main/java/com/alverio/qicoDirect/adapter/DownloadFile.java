/*
 * A snapshot of one file's path, name, size and modification time, read once at creation, plus a
 * selection flag used by the list adapter.
 */
package com.alverio.qicoDirect.adapter;

import java.io.File;

public class DownloadFile {
    private String filepath;
    private String name;
    private long length;
    /**
     * Holds lastModified(), in milliseconds since the epoch, not a true creation time.
     */
    private long createTime;
    /**
     * Starts false; only code in this package can change it, through setSelected.
     */
    private boolean isSelected;

    private DownloadFile(File file) {
        this.filepath = file.getPath();
        this.name = file.getName();
        this.length = file.length();
        this.createTime = file.lastModified();
    }

    public static DownloadFile create(File file) {
        return new DownloadFile(file);
    }

    public String getFilepath() {
        return filepath;
    }

    public String getName() {
        return name;
    }

    public long getLength() {
        return length;
    }

    long getCreateTime() {
        return createTime;
    }

    public boolean isSelected() {
        return isSelected;
    }

    void setSelected(boolean selected) {
        this.isSelected = selected;
    }
}
