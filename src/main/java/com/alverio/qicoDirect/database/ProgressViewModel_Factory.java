/*
 * Builds ProgressViewModel instances for Dagger. The get method takes an Application from the held
 * provider and passes it to the constructor through newInstance, and create wraps a provider in a
 * new factory.
 */
package com.alverio.qicoDirect.database;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProgressViewModel_Factory implements Factory<ProgressViewModel> {
  private final Provider<Application> applicationProvider;

  public ProgressViewModel_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public ProgressViewModel get() {
    // Each call makes a new view model, because this factory keeps no instance of its own.
    return newInstance(applicationProvider.get());
  }

  public static ProgressViewModel_Factory create(Provider<Application> applicationProvider) {
    return new ProgressViewModel_Factory(applicationProvider);
  }

  public static ProgressViewModel newInstance(Application application) {
    return new ProgressViewModel(application);
  }
}
