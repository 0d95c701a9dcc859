/*
 * Creates BackupRepository objects for Dagger. create wraps an Application provider in a new
 * factory. get pulls the Application from that provider and passes it through newInstance to the
 * constructor.
 */
package com.alverio.qicoDirect.database;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BackupRepository_Factory implements Factory<BackupRepository> {
  private final Provider<Application> applicationProvider;

  public BackupRepository_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public BackupRepository get() {
    // Each call builds a new repository. Any reuse of a single instance has to happen outside this
    // class.
    return newInstance(applicationProvider.get());
  }

  public static BackupRepository_Factory create(Provider<Application> applicationProvider) {
    return new BackupRepository_Factory(applicationProvider);
  }

  public static BackupRepository newInstance(Application application) {
    return new BackupRepository(application);
  }
}
