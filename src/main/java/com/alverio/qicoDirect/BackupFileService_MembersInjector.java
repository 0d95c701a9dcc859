/*
 * Fills four fields of a BackupFileService (two repositories, a share view-model provider and a
 * service connector) from providers given at construction. The providers are stored but not
 * queried until injectMembers runs, and each injection asks each provider again, so whether a
 * field gets a fresh or a shared object depends on that provider's scope. The static inject
 * methods set one field each by direct assignment, which requires those fields to be visible from
 * this package.
 */
package com.alverio.qicoDirect;

import com.alverio.qicoDirect.database.BoxRepository;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BackupFileService_MembersInjector implements MembersInjector<BackupFileService> {
  private final Provider<MediaShareItemRepository> mMediaShareItemRepositoryProvider;

  private final Provider<BoxRepository> mBoxRepositoryProvider;

  private final Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider;

  private final Provider<ServiceConnector> mServiceConnectorProvider;

  public BackupFileService_MembersInjector(
      Provider<MediaShareItemRepository> mMediaShareItemRepositoryProvider,
      Provider<BoxRepository> mBoxRepositoryProvider,
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider,
      Provider<ServiceConnector> mServiceConnectorProvider) {
    this.mMediaShareItemRepositoryProvider = mMediaShareItemRepositoryProvider;
    this.mBoxRepositoryProvider = mBoxRepositoryProvider;
    this.shareViewModelProvider = shareViewModelProvider;
    this.mServiceConnectorProvider = mServiceConnectorProvider;
  }

  /**
   * Only wraps the four providers; none of them is called here.
   */
  public static MembersInjector<BackupFileService> create(
      Provider<MediaShareItemRepository> mMediaShareItemRepositoryProvider,
      Provider<BoxRepository> mBoxRepositoryProvider,
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider,
      Provider<ServiceConnector> mServiceConnectorProvider) {
    return new BackupFileService_MembersInjector(mMediaShareItemRepositoryProvider, mBoxRepositoryProvider, shareViewModelProvider, mServiceConnectorProvider);
  }

  /**
   * Fields are set in the order of these four calls, so if a provider throws partway, the earlier
   * fields stay set and the later ones are left untouched.
   */
  @Override
  public void injectMembers(BackupFileService instance) {
    injectMMediaShareItemRepository(instance, mMediaShareItemRepositoryProvider.get());
    injectMBoxRepository(instance, mBoxRepositoryProvider.get());
    injectShareViewModelProvider(instance, shareViewModelProvider.get());
    injectMServiceConnector(instance, mServiceConnectorProvider.get());
  }

  public static void injectMMediaShareItemRepository(BackupFileService instance,
      MediaShareItemRepository mMediaShareItemRepository) {
    instance.mMediaShareItemRepository = mMediaShareItemRepository;
  }

  public static void injectMBoxRepository(BackupFileService instance,
      BoxRepository mBoxRepository) {
    instance.mBoxRepository = mBoxRepository;
  }

  public static void injectShareViewModelProvider(BackupFileService instance,
      ShareViewModule.ShareViewModelProvider shareViewModelProvider) {
    instance.shareViewModelProvider = shareViewModelProvider;
  }

  /**
   * The value arrives as Object and is cast, so anything that is not a ServiceConnector fails with
   * ClassCastException before the field is set.
   */
  public static void injectMServiceConnector(BackupFileService instance, Object mServiceConnector) {
    instance.mServiceConnector = (ServiceConnector) mServiceConnector;
  }
}
