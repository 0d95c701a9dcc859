package com.alverio.qicoDirect.fragment.mixed_share;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * One cell of the share grid: a photo, a video, a day header or a placeholder, all carried as a
 * MediaShareItemEx. Equality is the item's equality, so a changed selection flag makes the paged
 * list rebind the cell.
 */
public class MediaItem {
    private final MediaShareItemEx mediaShareItem;

    MediaItem(@NonNull MediaShareItemEx mediaShareItem) {
        this.mediaShareItem = mediaShareItem;
    }

    MediaShareItemEx getMediaShareItem() {
        return mediaShareItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaItem)) return false;
        MediaItem that = (MediaItem) o;
        return Objects.equals(getMediaShareItem(), that.getMediaShareItem());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getMediaShareItem());
    }

    @NonNull
    @Override
    public String toString() {
        return "MediaItem{" +
                "mediaShareItem=" + mediaShareItem +
                '}';
    }
}
