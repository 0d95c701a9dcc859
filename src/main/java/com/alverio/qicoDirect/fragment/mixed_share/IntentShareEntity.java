package com.alverio.qicoDirect.fragment.mixed_share;

import android.net.Uri;

/**
 * One file handed over by another app's share intent, with its size in bytes. The uri is stored as
 * text through DataConverter.
 */
public class IntentShareEntity {
    private long id;
    private Uri uri;
    private long size;

    /**
     * id stays 0, so a new row id is assigned on insert.
     */
    public IntentShareEntity(Uri uri, long size) {
        this.uri = uri;
        this.size = size;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
