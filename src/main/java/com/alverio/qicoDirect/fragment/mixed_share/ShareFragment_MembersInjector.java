/*
 * Sets ShareFragment's ShareViewModelProvider field. injectMembers asks the wrapped Provider for a
 * value each time it runs and assigns it directly, so the field must stay visible within this
 * package. ShareFragment reads the field in onActivityCreated, so injection has to happen before
 * then.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ShareFragment_MembersInjector implements MembersInjector<ShareFragment> {
  private final Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider;

  public ShareFragment_MembersInjector(Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    this.shareViewModelProvider = shareViewModelProvider;
  }

  public static MembersInjector<ShareFragment> create(
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    return new ShareFragment_MembersInjector(shareViewModelProvider);
  }

  @Override
  public void injectMembers(ShareFragment instance) {
    injectShareViewModelProvider(instance, shareViewModelProvider.get());
  }

  public static void injectShareViewModelProvider(ShareFragment instance,
      ShareViewModule.ShareViewModelProvider shareViewModelProvider) {
    instance.shareViewModelProvider = shareViewModelProvider;
  }
}
