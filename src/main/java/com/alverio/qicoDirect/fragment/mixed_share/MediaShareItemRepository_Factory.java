/*
 * Builds MediaShareItemRepository instances for the dagger graph from an Application provider;
 * create wraps a provider, and newInstance calls the constructor directly with an Application.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaShareItemRepository_Factory implements Factory<MediaShareItemRepository> {
  private final Provider<Application> applicationProvider;

  public MediaShareItemRepository_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public MediaShareItemRepository get() {
    // Each get reads the provider and constructs a new repository; this method by itself never
    // reuses an earlier one.
    return newInstance(applicationProvider.get());
  }

  public static MediaShareItemRepository_Factory create(Provider<Application> applicationProvider) {
    return new MediaShareItemRepository_Factory(applicationProvider);
  }

  public static MediaShareItemRepository newInstance(Application application) {
    return new MediaShareItemRepository(application);
  }
}
