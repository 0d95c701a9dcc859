/*
 * Supplies MediaShareDataSourceFactory instances to the dagger graph by reading a MediaDataModel
 * from its provider and passing it to the constructor; create wraps a provider in a new factory,
 * and newInstance builds the object directly.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaShareDataSourceFactory_Factory implements Factory<MediaShareDataSourceFactory> {
  private final Provider<MediaDataModel> mediaDataModelProvider;

  public MediaShareDataSourceFactory_Factory(Provider<MediaDataModel> mediaDataModelProvider) {
    this.mediaDataModelProvider = mediaDataModelProvider;
  }

  @Override
  public MediaShareDataSourceFactory get() {
    // Each get call asks the provider again and constructs a new object.
    return newInstance(mediaDataModelProvider.get());
  }

  public static MediaShareDataSourceFactory_Factory create(
      Provider<MediaDataModel> mediaDataModelProvider) {
    return new MediaShareDataSourceFactory_Factory(mediaDataModelProvider);
  }

  public static MediaShareDataSourceFactory newInstance(MediaDataModel mediaDataModel) {
    return new MediaShareDataSourceFactory(mediaDataModel);
  }
}
