/*
 * Implements Dagger's MembersInjector to fill two view-model provider fields on InitSetupFragment.
 * The constructor or create stores one Provider for each field; injectMembers calls get on each
 * and passes the result to a static helper that assigns the field directly, box data first, then
 * share.
 */
package com.alverio.qicoDirect.fragment;

import com.alverio.qicoDirect.database.BoxDataViewModule;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InitSetupFragment_MembersInjector implements MembersInjector<InitSetupFragment> {
  private final Provider<BoxDataViewModule.BoxDataViewModelProvider> boxDataViewModelProvider;

  private final Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider;

  public InitSetupFragment_MembersInjector(
      Provider<BoxDataViewModule.BoxDataViewModelProvider> boxDataViewModelProvider,
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    this.boxDataViewModelProvider = boxDataViewModelProvider;
    this.shareViewModelProvider = shareViewModelProvider;
  }

  /**
   * Static factory returning the injector behind the MembersInjector interface; same effect as the
   * constructor.
   */
  public static MembersInjector<InitSetupFragment> create(
      Provider<BoxDataViewModule.BoxDataViewModelProvider> boxDataViewModelProvider,
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    return new InitSetupFragment_MembersInjector(boxDataViewModelProvider, shareViewModelProvider);
  }

  @Override
  public void injectMembers(InitSetupFragment instance) {
    // get runs on every injection, so whether fragments share one provider object depends on how
    // the Provider is bound.
    injectBoxDataViewModelProvider(instance, boxDataViewModelProvider.get());
    injectShareViewModelProvider(instance, shareViewModelProvider.get());
  }

  /**
   * Usable alone to set just this field; it assigns directly, so the field must be non-private and
   * visible in this package.
   */
  public static void injectBoxDataViewModelProvider(InitSetupFragment instance,
      BoxDataViewModule.BoxDataViewModelProvider boxDataViewModelProvider) {
    instance.boxDataViewModelProvider = boxDataViewModelProvider;
  }

  public static void injectShareViewModelProvider(InitSetupFragment instance,
      ShareViewModule.ShareViewModelProvider shareViewModelProvider) {
    instance.shareViewModelProvider = shareViewModelProvider;
  }
}
