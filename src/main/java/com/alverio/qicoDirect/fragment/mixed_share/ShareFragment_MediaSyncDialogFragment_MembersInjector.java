/*
 * Supplies ShareFragment.MediaSyncDialogFragment with its ShareViewModelProvider. create wraps a
 * Provider, and injectMembers asks that Provider for a value on each call and writes it straight
 * into the dialog's field. That field must stay non-private and in this package for the assignment
 * to compile.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ShareFragment_MediaSyncDialogFragment_MembersInjector implements MembersInjector<ShareFragment.MediaSyncDialogFragment> {
  private final Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider;

  public ShareFragment_MediaSyncDialogFragment_MembersInjector(
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    this.shareViewModelProvider = shareViewModelProvider;
  }

  public static MembersInjector<ShareFragment.MediaSyncDialogFragment> create(
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    return new ShareFragment_MediaSyncDialogFragment_MembersInjector(shareViewModelProvider);
  }

  @Override
  public void injectMembers(ShareFragment.MediaSyncDialogFragment instance) {
    injectShareViewModelProvider(instance, shareViewModelProvider.get());
  }

  /**
   * Static entry point for setting the field with an already-resolved provider, without going
   * through a Provider.
   */
  public static void injectShareViewModelProvider(ShareFragment.MediaSyncDialogFragment instance,
      ShareViewModule.ShareViewModelProvider shareViewModelProvider) {
    instance.shareViewModelProvider = shareViewModelProvider;
  }
}
