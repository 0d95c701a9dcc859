/*
 * Fills the injected field of PermissionAccessCoarseLocationFragment. The Provider given at
 * construction is queried on each injectMembers call, and the value is written straight into the
 * fragment through the static injectShareViewModelProvider, which can also be called alone with a
 * value already in hand.
 */
package com.alverio.qicoDirect.permission;

import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger member injector. It assigns PermissionAccessCoarseLocationFragment's field directly, so
 * that field must not be private.
 */
public final class PermissionAccessCoarseLocationFragment_MembersInjector implements MembersInjector<PermissionAccessCoarseLocationFragment> {
  private final Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider;

  public PermissionAccessCoarseLocationFragment_MembersInjector(
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    this.shareViewModelProvider = shareViewModelProvider;
  }

  public static MembersInjector<PermissionAccessCoarseLocationFragment> create(
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    return new PermissionAccessCoarseLocationFragment_MembersInjector(shareViewModelProvider);
  }

  @Override
  public void injectMembers(PermissionAccessCoarseLocationFragment instance) {
    // A fresh get() runs for every injection, so whether two fragments receive the same
    // ShareViewModelProvider rests on how the Provider is bound.
    injectShareViewModelProvider(instance, shareViewModelProvider.get());
  }

  public static void injectShareViewModelProvider(PermissionAccessCoarseLocationFragment instance,
      ShareViewModule.ShareViewModelProvider shareViewModelProvider) {
    instance.shareViewModelProvider = shareViewModelProvider;
  }
}
