/*
 * Creates BoxDataViewModel objects for Dagger. create stores an Application provider and a
 * BoxRepository provider. Each get() pulls one value from each provider and passes them through
 * newInstance to the view model constructor.
 */
package com.alverio.qicoDirect.database;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BoxDataViewModel_Factory implements Factory<BoxDataViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<BoxRepository> boxRepositoryProvider;

  public BoxDataViewModel_Factory(Provider<Application> applicationProvider,
      Provider<BoxRepository> boxRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.boxRepositoryProvider = boxRepositoryProvider;
  }

  @Override
  public BoxDataViewModel get() {
    // Every call builds a new view model. It does not return a cached one.
    return newInstance(applicationProvider.get(), boxRepositoryProvider.get());
  }

  public static BoxDataViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<BoxRepository> boxRepositoryProvider) {
    return new BoxDataViewModel_Factory(applicationProvider, boxRepositoryProvider);
  }

  public static BoxDataViewModel newInstance(Application application,
      BoxRepository repository) {
    return new BoxDataViewModel(application, repository);
  }
}
