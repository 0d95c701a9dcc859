/*
 * Feeds a paged list of MediaItem values by position. The first load and each later range both go
 * through MediaDataModel.loadData with a start position and a count. The RangeData it returns
 * supplies the items, and on the first load it also supplies the total count. Load failures are
 * logged and turned into empty results instead of being thrown.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import androidx.annotation.NonNull;
import androidx.paging.PositionalDataSource;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

public class MediaShareDataSource extends PositionalDataSource<MediaItem> {
    private final MediaDataModel mMediaDataModel;

    MediaShareDataSource(MediaDataModel mediaDataModel) {
        mMediaDataModel = mediaDataModel;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams params,
                            @NonNull LoadInitialCallback<MediaItem> callback) {
        Timber.d("loadInitial, start position, %s, load size, %s, page size, %s, place holder, %s",
                params.requestedStartPosition, params.requestedLoadSize, params.pageSize, params.placeholdersEnabled);

        try {
            // The first page starts at the requested position, and its total count tells the
            // paging library how many placeholders to lay out around it.
            RangeData rangeData = mMediaDataModel.loadData(params.requestedStartPosition, params.requestedLoadSize);

            callback.onResult(rangeData.getMediaShareItemList(),
                    params.requestedStartPosition,
                    rangeData.getTotalCount());

        } catch (ExecutionException | InterruptedException e) {
            Timber.d(e);
            // On failure the initial load reports an empty list at position 0 with a total of zero,
            // so the paged list shows no items and no placeholders instead of throwing.
            callback.onResult(new ArrayList<>(),
                    0,
                    0);
        }
    }

    @Override
    public void loadRange(@NonNull LoadRangeParams params,
                          @NonNull LoadRangeCallback<MediaItem> callback) {
        Timber.d("loadRange, start position, %s, load size, %s", params.startPosition, params.loadSize);

        try {
            RangeData rangeData = mMediaDataModel.loadData(params.startPosition, params.loadSize);

            callback.onResult(rangeData.getMediaShareItemList());
        } catch (ExecutionException | InterruptedException e) {
            Timber.d(e);
            // A failed range reports an empty list for that range rather than an error.
            callback.onResult(new ArrayList<>());
        }
    }
}
