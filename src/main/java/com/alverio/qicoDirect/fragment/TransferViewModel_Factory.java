/*
 * Dagger Factory that builds TransferViewModel from an Application and three repositories. The
 * constructor stores four Providers; get() resolves each one and passes the results to
 * newInstance, which calls the view model constructor with the arguments in the same order. create
 * is the static entry point that wraps given providers in a factory.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;

import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.database.FetchFileRepository;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class TransferViewModel_Factory implements Factory<TransferViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<FetchFileRepository> fetchFileRepositoryProvider;

  private final Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider;

  private final Provider<BackupRepository> backupRepositoryProvider;

  public TransferViewModel_Factory(Provider<Application> applicationProvider,
      Provider<FetchFileRepository> fetchFileRepositoryProvider,
      Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider,
      Provider<BackupRepository> backupRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.fetchFileRepositoryProvider = fetchFileRepositoryProvider;
    this.mediaShareItemRepositoryProvider = mediaShareItemRepositoryProvider;
    this.backupRepositoryProvider = backupRepositoryProvider;
  }

  @Override
  public TransferViewModel get() {
    // Every get() call resolves all four providers and builds a new TransferViewModel; nothing is
    // cached in this factory.
    return newInstance(applicationProvider.get(), fetchFileRepositoryProvider.get(), mediaShareItemRepositoryProvider.get(), backupRepositoryProvider.get());
  }

  public static TransferViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<FetchFileRepository> fetchFileRepositoryProvider,
      Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider,
      Provider<BackupRepository> backupRepositoryProvider) {
    return new TransferViewModel_Factory(applicationProvider, fetchFileRepositoryProvider, mediaShareItemRepositoryProvider, backupRepositoryProvider);
  }

  // Lets callers that already hold the four dependencies build the view model directly, without
  // going through Providers.
  public static TransferViewModel newInstance(Application application,
      FetchFileRepository fetchFileRepository, MediaShareItemRepository mediaShareItemRepository,
      BackupRepository backupRepository) {
    return new TransferViewModel(application, fetchFileRepository, mediaShareItemRepository, backupRepository);
  }
}
