/*
 * Dagger factory for the module's provideViewModelFactory. It keeps the module plus Application
 * and BoxRepository providers. Each get() resolves both providers and calls the module method
 * through a static helper that rejects null. Every call therefore builds a new
 * BoxDataViewModelFactory around whatever repository the provider supplies.
 */
package com.alverio.qicoDirect.database;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BoxDataViewModule_ProvideViewModelFactoryFactory implements Factory<BoxDataViewModule.BoxDataViewModelProvider.BoxDataViewModelFactory> {
  private final BoxDataViewModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<BoxRepository> boxRepositoryProvider;

  public BoxDataViewModule_ProvideViewModelFactoryFactory(BoxDataViewModule module,
      Provider<Application> applicationProvider, Provider<BoxRepository> boxRepositoryProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.boxRepositoryProvider = boxRepositoryProvider;
  }

  @Override
  public BoxDataViewModule.BoxDataViewModelProvider.BoxDataViewModelFactory get() {
    // Both providers are resolved on every call. Whether the repository instance is shared depends
    // on how its provider is scoped.
    return provideViewModelFactory(module, applicationProvider.get(), boxRepositoryProvider.get());
  }

  public static BoxDataViewModule_ProvideViewModelFactoryFactory create(BoxDataViewModule module,
      Provider<Application> applicationProvider, Provider<BoxRepository> boxRepositoryProvider) {
    return new BoxDataViewModule_ProvideViewModelFactoryFactory(module, applicationProvider, boxRepositoryProvider);
  }

  public static BoxDataViewModule.BoxDataViewModelProvider.BoxDataViewModelFactory provideViewModelFactory(
      BoxDataViewModule instance, Application application, BoxRepository repository) {
    // Throws NullPointerException instead of returning null if the module method ever yields null.
    return Preconditions.checkNotNullFromProvides(instance.provideViewModelFactory(application, repository));
  }
}
