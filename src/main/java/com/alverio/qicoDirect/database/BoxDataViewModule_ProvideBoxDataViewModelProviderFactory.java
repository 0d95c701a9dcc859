/*
 * Dagger factory for the module's provideBoxDataViewModelProvider. It holds the module instance,
 * an Application provider and a provider of BoxDataViewModelFactory. Each get() resolves both
 * providers and calls the module method through the static helper, which rejects a null result.
 * Every call therefore yields a new ViewModelProvider. Because they all share the same store
 * owner, they return the same view model for a given class.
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
public final class BoxDataViewModule_ProvideBoxDataViewModelProviderFactory implements Factory<BoxDataViewModule.BoxDataViewModelProvider> {
  private final BoxDataViewModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<BoxDataViewModule.BoxDataViewModelProvider.BoxDataViewModelFactory> factoryProvider;

  public BoxDataViewModule_ProvideBoxDataViewModelProviderFactory(BoxDataViewModule module,
      Provider<Application> applicationProvider,
      Provider<BoxDataViewModule.BoxDataViewModelProvider.BoxDataViewModelFactory> factoryProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public BoxDataViewModule.BoxDataViewModelProvider get() {
    // Resolves the Application and the factory fresh on each call before delegating to the static
    // helper.
    return provideBoxDataViewModelProvider(module, applicationProvider.get(), factoryProvider.get());
  }

  public static BoxDataViewModule_ProvideBoxDataViewModelProviderFactory create(
      BoxDataViewModule module, Provider<Application> applicationProvider,
      Provider<BoxDataViewModule.BoxDataViewModelProvider.BoxDataViewModelFactory> factoryProvider) {
    return new BoxDataViewModule_ProvideBoxDataViewModelProviderFactory(module, applicationProvider, factoryProvider);
  }

  public static BoxDataViewModule.BoxDataViewModelProvider provideBoxDataViewModelProvider(
      BoxDataViewModule instance, Application application,
      BoxDataViewModule.BoxDataViewModelProvider.BoxDataViewModelFactory factory) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null, so
    // callers never receive null.
    return Preconditions.checkNotNullFromProvides(instance.provideBoxDataViewModelProvider(application, factory));
  }
}
