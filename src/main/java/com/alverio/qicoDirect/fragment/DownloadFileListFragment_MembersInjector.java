/*
 * A Dagger members injector that assigns a ShareViewModule.ShareViewModelProvider to the
 * non-private shareViewModelProvider field of DownloadFileListFragment. injectMembers asks the
 * Provider for an instance on every call. It then delegates to the static
 * injectShareViewModelProvider, which can also be called directly with a ready instance.
 */
package com.alverio.qicoDirect.fragment;

import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DownloadFileListFragment_MembersInjector implements MembersInjector<DownloadFileListFragment> {
  private final Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider;

  public DownloadFileListFragment_MembersInjector(
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    this.shareViewModelProvider = shareViewModelProvider;
  }

  public static MembersInjector<DownloadFileListFragment> create(
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    return new DownloadFileListFragment_MembersInjector(shareViewModelProvider);
  }

  @Override
  public void injectMembers(DownloadFileListFragment instance) {
    // Provider.get runs once per injection, so the binding's scope decides whether different
    // fragments receive the same instance.
    injectShareViewModelProvider(instance, shareViewModelProvider.get());
  }

  public static void injectShareViewModelProvider(DownloadFileListFragment instance,
      ShareViewModule.ShareViewModelProvider shareViewModelProvider) {
    instance.shareViewModelProvider = shareViewModelProvider;
  }
}
