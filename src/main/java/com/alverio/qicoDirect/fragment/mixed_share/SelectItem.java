package com.alverio.qicoDirect.fragment.mixed_share;

/**
 * One selected cell of the share grid. id is MediaShareItem.id; a row's presence means selected.
 */
public class SelectItem {
    private long id;

    public SelectItem(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
