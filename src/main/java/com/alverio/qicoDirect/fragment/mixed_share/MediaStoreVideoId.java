/*
 * One row per video media id, in a Room table keyed by that id; Room builds rows through the
 * no-argument constructor and the setter, because the other constructor is marked @Ignore.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "MediaStoreVideoId_table", indices = @Index("mediaId"))
public class MediaStoreVideoId {
    @PrimaryKey
    private long mediaId;

    MediaStoreVideoId() {
    }

    @Ignore
    MediaStoreVideoId(long mediaId) {
        this.mediaId = mediaId;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }
}
