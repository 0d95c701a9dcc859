/*
 * Dagger member injector for MainActivity: it holds one Provider per @Inject field and, in
 * injectMembers, takes a value from each provider and writes it straight into that field. The
 * fields are package-private, so this class sits in the same package. The component's inject(this)
 * call in MainActivity.onCreate leads here, before the activity reads any of the fields.
 */
package com.alverio.qicoDirect;

import com.alverio.qicoDirect.database.BoxDataViewModule;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Providers are kept rather than values, so each injectMembers call asks them again; whether
   * that yields a new or a shared object depends on the provider's scope.
   */
  private final Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider;

  private final Provider<MediaShareItemRepository> mMediaShareItemRepositoryProvider;

  private final Provider<BoxDataViewModule.BoxDataViewModelProvider> boxDataViewModelProvider;

  public MainActivity_MembersInjector(
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider,
      Provider<MediaShareItemRepository> mMediaShareItemRepositoryProvider,
      Provider<BoxDataViewModule.BoxDataViewModelProvider> boxDataViewModelProvider) {
    this.shareViewModelProvider = shareViewModelProvider;
    this.mMediaShareItemRepositoryProvider = mMediaShareItemRepositoryProvider;
    this.boxDataViewModelProvider = boxDataViewModelProvider;
  }

  /**
   * Static factory taking the providers in the constructor's order.
   */
  public static MembersInjector<MainActivity> create(
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider,
      Provider<MediaShareItemRepository> mMediaShareItemRepositoryProvider,
      Provider<BoxDataViewModule.BoxDataViewModelProvider> boxDataViewModelProvider) {
    return new MainActivity_MembersInjector(shareViewModelProvider, mMediaShareItemRepositoryProvider, boxDataViewModelProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectShareViewModelProvider(instance, shareViewModelProvider.get());
    injectMMediaShareItemRepository(instance, mMediaShareItemRepositoryProvider.get());
    injectBoxDataViewModelProvider(instance, boxDataViewModelProvider.get());
  }

  /**
   * The static setters let each field be assigned on its own without building an injector.
   */
  public static void injectShareViewModelProvider(MainActivity instance,
      ShareViewModule.ShareViewModelProvider shareViewModelProvider) {
    instance.shareViewModelProvider = shareViewModelProvider;
  }

  public static void injectMMediaShareItemRepository(MainActivity instance,
      MediaShareItemRepository mMediaShareItemRepository) {
    instance.mMediaShareItemRepository = mMediaShareItemRepository;
  }

  public static void injectBoxDataViewModelProvider(MainActivity instance,
      BoxDataViewModule.BoxDataViewModelProvider boxDataViewModelProvider) {
    instance.boxDataViewModelProvider = boxDataViewModelProvider;
  }
}
