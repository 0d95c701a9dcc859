/*
 * Builds MediaSyncViewModel for Dagger. Each get() takes an Application from the provider and
 * calls the constructor through newInstance, so every call gives a new instance; create wraps a
 * provider in a new factory.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaSyncViewModel_Factory implements Factory<MediaSyncViewModel> {
  private final Provider<Application> applicationProvider;

  public MediaSyncViewModel_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public MediaSyncViewModel get() {
    return newInstance(applicationProvider.get());
  }

  public static MediaSyncViewModel_Factory create(Provider<Application> applicationProvider) {
    return new MediaSyncViewModel_Factory(applicationProvider);
  }

  public static MediaSyncViewModel newInstance(Application application) {
    return new MediaSyncViewModel(application);
  }
}
