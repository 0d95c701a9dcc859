/*
 * Dagger MembersInjector that fills TransferProgressFragment's two @Inject provider fields.
 * injectMembers takes one value from each Provider at call time and assigns it to the fragment.
 * The static inject methods write a given value straight into a field, which works because those
 * fields are package-visible rather than private.
 */
package com.alverio.qicoDirect.fragment;

import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("QualifierOrScopeAnnotationMissing")
public final class TransferProgressFragment_MembersInjector implements MembersInjector<TransferProgressFragment> {
  private final Provider<TransferViewModule.TransferViewModelProvider> transferViewModelProvider;

  private final Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider;

  public TransferProgressFragment_MembersInjector(
      Provider<TransferViewModule.TransferViewModelProvider> transferViewModelProvider,
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    this.transferViewModelProvider = transferViewModelProvider;
    this.shareViewModelProvider = shareViewModelProvider;
  }

  public static MembersInjector<TransferProgressFragment> create(
      Provider<TransferViewModule.TransferViewModelProvider> transferViewModelProvider,
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    return new TransferProgressFragment_MembersInjector(transferViewModelProvider, shareViewModelProvider);
  }

  @Override
  public void injectMembers(TransferProgressFragment instance) {
    // Each call asks the providers again with get(), so the providers' own scoping decides whether
    // repeated injections share instances.
    injectTransferViewModelProvider(instance, transferViewModelProvider.get());
    injectShareViewModelProvider(instance, shareViewModelProvider.get());
  }

  public static void injectTransferViewModelProvider(
      TransferProgressFragment instance,
      TransferViewModule.TransferViewModelProvider transferViewModelProvider) {
    instance.transferViewModelProvider = transferViewModelProvider;
  }

  public static void injectShareViewModelProvider(TransferProgressFragment instance,
      ShareViewModule.ShareViewModelProvider shareViewModelProvider) {
    instance.shareViewModelProvider = shareViewModelProvider;
  }
}
