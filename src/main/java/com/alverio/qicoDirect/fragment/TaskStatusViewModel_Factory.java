/*
 * Dagger factory for TaskStatusViewModel: create wraps an Application provider, and get() passes
 * that provider's Application to newInstance, which constructs the view model.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TaskStatusViewModel_Factory implements Factory<TaskStatusViewModel> {
  private final Provider<Application> applicationProvider;

  public TaskStatusViewModel_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public TaskStatusViewModel get() {
    // The provider is read on every call and nothing is cached, so each get() returns a separate
    // view model.
    return newInstance(applicationProvider.get());
  }

  public static TaskStatusViewModel_Factory create(Provider<Application> applicationProvider) {
    return new TaskStatusViewModel_Factory(applicationProvider);
  }

  public static TaskStatusViewModel newInstance(Application application) {
    return new TaskStatusViewModel(application);
  }
}
