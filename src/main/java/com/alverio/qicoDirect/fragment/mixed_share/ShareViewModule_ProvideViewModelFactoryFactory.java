/*
 * Adapts ShareViewModule.provideViewModelFactory to the Factory interface. On each get() it
 * resolves the Application, repository, data model and data source factory from their providers
 * and passes them, with the module instance, to that method. The result is checked for null before
 * it is returned.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ShareViewModule_ProvideViewModelFactoryFactory implements Factory<ShareViewModule.ShareViewModelProvider.ShareViewModelFactory> {
  /**
   * Module instance whose provideViewModelFactory method produces the value.
   */
  private final ShareViewModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider;

  private final Provider<MediaDataModel> mediaDataModelProvider;

  private final Provider<MediaShareDataSourceFactory> mediaShareDataSourceFactoryProvider;

  public ShareViewModule_ProvideViewModelFactoryFactory(ShareViewModule module,
      Provider<Application> applicationProvider,
      Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider,
      Provider<MediaDataModel> mediaDataModelProvider,
      Provider<MediaShareDataSourceFactory> mediaShareDataSourceFactoryProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.mediaShareItemRepositoryProvider = mediaShareItemRepositoryProvider;
    this.mediaDataModelProvider = mediaDataModelProvider;
    this.mediaShareDataSourceFactoryProvider = mediaShareDataSourceFactoryProvider;
  }

  /**
   * Every call resolves all four providers again and builds a new ShareViewModelFactory, so a
   * caller that wants one shared factory has to keep the result.
   */
  @Override
  public ShareViewModule.ShareViewModelProvider.ShareViewModelFactory get() {
    return provideViewModelFactory(module, applicationProvider.get(), mediaShareItemRepositoryProvider.get(), mediaDataModelProvider.get(), mediaShareDataSourceFactoryProvider.get());
  }

  /**
   * Only stores the module and the providers; no dependency is resolved until get().
   */
  public static ShareViewModule_ProvideViewModelFactoryFactory create(
      ShareViewModule module, Provider<Application> applicationProvider,
      Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider,
      Provider<MediaDataModel> mediaDataModelProvider,
      Provider<MediaShareDataSourceFactory> mediaShareDataSourceFactoryProvider) {
    return new ShareViewModule_ProvideViewModelFactoryFactory(module, applicationProvider, mediaShareItemRepositoryProvider, mediaDataModelProvider, mediaShareDataSourceFactoryProvider);
  }

  /**
   * Argument order mirrors provideViewModelFactory's parameters. checkNotNullFromProvides turns a
   * null result from the module method into a NullPointerException.
   */
  public static ShareViewModule.ShareViewModelProvider.ShareViewModelFactory provideViewModelFactory(
      ShareViewModule instance, Application application,
      MediaShareItemRepository mediaShareItemRepository, MediaDataModel mediaDataModel,
      MediaShareDataSourceFactory mediaShareDataSourceFactory) {
    return Preconditions.checkNotNullFromProvides(instance.provideViewModelFactory(application, mediaShareItemRepository, mediaDataModel, mediaShareDataSourceFactory));
  }
}
