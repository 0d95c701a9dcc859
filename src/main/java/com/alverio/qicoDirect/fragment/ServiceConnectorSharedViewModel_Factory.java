/*
 * Builds ServiceConnectorSharedViewModel for injection. get() takes the Application from the
 * stored provider and passes it to newInstance, which calls the constructor, and create wraps a
 * provider in a new factory.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceConnectorSharedViewModel_Factory implements Factory<ServiceConnectorSharedViewModel> {
  private final Provider<Application> applicationProvider;

  public ServiceConnectorSharedViewModel_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public ServiceConnectorSharedViewModel get() {
    // Constructs a new object on every call, so whether one instance is shared depends on the
    // scoping applied around this factory.
    return newInstance(applicationProvider.get());
  }

  public static ServiceConnectorSharedViewModel_Factory create(
      Provider<Application> applicationProvider) {
    return new ServiceConnectorSharedViewModel_Factory(applicationProvider);
  }

  public static ServiceConnectorSharedViewModel newInstance(Application application) {
    return new ServiceConnectorSharedViewModel(application);
  }
}
