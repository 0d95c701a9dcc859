/*
 * Dagger factory for TaskViewModel: create wraps an Application provider, and get() passes that
 * provider's Application to newInstance, which calls the @Inject constructor.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TaskViewModel_Factory implements Factory<TaskViewModel> {
  private final Provider<Application> applicationProvider;

  public TaskViewModel_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public TaskViewModel get() {
    // Nothing is cached here, so each call builds a separate TaskViewModel.
    return newInstance(applicationProvider.get());
  }

  public static TaskViewModel_Factory create(Provider<Application> applicationProvider) {
    return new TaskViewModel_Factory(applicationProvider);
  }

  public static TaskViewModel newInstance(Application application) {
    return new TaskViewModel(application);
  }
}
