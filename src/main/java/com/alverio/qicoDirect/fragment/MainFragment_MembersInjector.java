/*
 * Dagger members injector for MainFragment: it holds providers for the share view-model provider
 * and the media share item repository. On injectMembers it takes one instance from each provider
 * and assigns it straight to the fragment's fields. Because the static inject methods write those
 * fields directly, the fields must be visible within this package.
 */
package com.alverio.qicoDirect.fragment;

import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainFragment_MembersInjector implements MembersInjector<MainFragment> {
  private final Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider;

  private final Provider<MediaShareItemRepository> mMediaShareItemRepositoryProvider;

  public MainFragment_MembersInjector(Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider,
      Provider<MediaShareItemRepository> mMediaShareItemRepositoryProvider) {
    this.shareViewModelProvider = shareViewModelProvider;
    this.mMediaShareItemRepositoryProvider = mMediaShareItemRepositoryProvider;
  }

  public static MembersInjector<MainFragment> create(
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider,
      Provider<MediaShareItemRepository> mMediaShareItemRepositoryProvider) {
    return new MainFragment_MembersInjector(shareViewModelProvider, mMediaShareItemRepositoryProvider);
  }

  @Override
  public void injectMembers(MainFragment instance) {
    // get() is called on every injection, so whether fragments share an instance depends on how
    // each provider is scoped.
    injectShareViewModelProvider(instance, shareViewModelProvider.get());
    injectMMediaShareItemRepository(instance, mMediaShareItemRepositoryProvider.get());
  }

  public static void injectShareViewModelProvider(MainFragment instance,
      ShareViewModule.ShareViewModelProvider shareViewModelProvider) {
    instance.shareViewModelProvider = shareViewModelProvider;
  }

  public static void injectMMediaShareItemRepository(MainFragment instance,
      MediaShareItemRepository mMediaShareItemRepository) {
    instance.mMediaShareItemRepository = mMediaShareItemRepository;
  }
}
