/*
 * Adapts ShareViewModule.provideShareViewModelProvider to the Factory interface: get() resolves
 * the Application and the view model factory from their providers and passes them, with the module
 * instance, to that method.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ShareViewModule_ProvideShareViewModelProviderFactory implements Factory<ShareViewModule.ShareViewModelProvider> {
  /**
   * Module instance whose provideShareViewModelProvider method builds the value.
   */
  private final ShareViewModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<ShareViewModule.ShareViewModelProvider.ShareViewModelFactory> factoryProvider;

  public ShareViewModule_ProvideShareViewModelProviderFactory(ShareViewModule module,
      Provider<Application> applicationProvider,
      Provider<ShareViewModule.ShareViewModelProvider.ShareViewModelFactory> factoryProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.factoryProvider = factoryProvider;
  }

  /**
   * A new ShareViewModelProvider is built on every call; this class keeps no instance.
   */
  @Override
  public ShareViewModule.ShareViewModelProvider get() {
    return provideShareViewModelProvider(module, applicationProvider.get(), factoryProvider.get());
  }

  public static ShareViewModule_ProvideShareViewModelProviderFactory create(
      ShareViewModule module, Provider<Application> applicationProvider,
      Provider<ShareViewModule.ShareViewModelProvider.ShareViewModelFactory> factoryProvider) {
    return new ShareViewModule_ProvideShareViewModelProviderFactory(module, applicationProvider, factoryProvider);
  }

  /**
   * checkNotNullFromProvides throws a NullPointerException if the module method returns null, so a
   * null provider surfaces when it is injected.
   */
  public static ShareViewModule.ShareViewModelProvider provideShareViewModelProvider(
      ShareViewModule instance, Application application,
      ShareViewModule.ShareViewModelProvider.ShareViewModelFactory factory) {
    return Preconditions.checkNotNullFromProvides(instance.provideShareViewModelProvider(application, factory));
  }
}
