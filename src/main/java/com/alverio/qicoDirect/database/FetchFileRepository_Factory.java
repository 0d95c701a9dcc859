/*
 * Dagger factory for FetchFileRepository: get asks the Application provider for its value and
 * builds a new repository from it on each call, with no caching of its own.
 */
package com.alverio.qicoDirect.database;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class FetchFileRepository_Factory implements Factory<FetchFileRepository> {
  private final Provider<Application> applicationProvider;

  public FetchFileRepository_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public FetchFileRepository get() {
    return newInstance(applicationProvider.get());
  }

  public static FetchFileRepository_Factory create(Provider<Application> applicationProvider) {
    return new FetchFileRepository_Factory(applicationProvider);
  }

  // Builds the repository directly from an Application, without going through a provider.
  public static FetchFileRepository newInstance(Application application) {
    return new FetchFileRepository(application);
  }
}
