/*
 * Creates a new MediaShareDataSource on each create call, and every one of them shares the single
 * injected MediaDataModel; because the factory is a singleton, one instance serves every paged
 * list built from it.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import androidx.annotation.NonNull;
import androidx.paging.DataSource;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaShareDataSourceFactory extends DataSource.Factory<Integer, MediaItem> {
    private final MediaDataModel mMediaDataModel;

    @Inject
    public MediaShareDataSourceFactory(@NonNull MediaDataModel mediaDataModel) {
        mMediaDataModel = mediaDataModel;
    }

    @NonNull
    @Override
    public DataSource<Integer, MediaItem> create() {
        return new MediaShareDataSource(mMediaDataModel);
    }
}
