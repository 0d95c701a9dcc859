/*
 * Builds ShareViewModel for dependency injection: on every get() call it pulls each constructor
 * argument from its Provider and passes them, in constructor order, to the public ShareViewModel
 * constructor.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ShareViewModel_Factory implements Factory<ShareViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider;

  private final Provider<MediaDataModel> mediaDataModelProvider;

  private final Provider<MediaShareDataSourceFactory> factoryProvider;

  public ShareViewModel_Factory(Provider<Application> applicationProvider,
      Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider,
      Provider<MediaDataModel> mediaDataModelProvider,
      Provider<MediaShareDataSourceFactory> factoryProvider) {
    this.applicationProvider = applicationProvider;
    this.mediaShareItemRepositoryProvider = mediaShareItemRepositoryProvider;
    this.mediaDataModelProvider = mediaDataModelProvider;
    this.factoryProvider = factoryProvider;
  }

  /**
   * Each call asks all four providers for a value, so whether dependencies are shared is decided
   * by those providers. The argument order must match the ShareViewModel constructor.
   */
  @Override
  public ShareViewModel get() {
    return newInstance(applicationProvider.get(), mediaShareItemRepositoryProvider.get(), mediaDataModelProvider.get(), factoryProvider.get());
  }

  /**
   * Only wraps the four providers; nothing is resolved until get().
   */
  public static ShareViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider,
      Provider<MediaDataModel> mediaDataModelProvider,
      Provider<MediaShareDataSourceFactory> factoryProvider) {
    return new ShareViewModel_Factory(applicationProvider, mediaShareItemRepositoryProvider, mediaDataModelProvider, factoryProvider);
  }

  /**
   * Direct construction path used by get(); callers that already hold the four dependencies can
   * use it without providers.
   */
  public static ShareViewModel newInstance(Application application,
      MediaShareItemRepository mediaShareItemRepository, MediaDataModel model,
      MediaShareDataSourceFactory factory) {
    return new ShareViewModel(application, mediaShareItemRepository, model, factory);
  }
}
