/*
 * Dagger members injector that sets mShareViewRepository on a SocketTaskWrapperShare instance from
 * a provider of MediaShareItemRepository; create builds it, and injectMembers takes one value from
 * the provider per call and hands it to the static setter.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SocketTaskWrapperShare_MembersInjector implements MembersInjector<SocketTaskWrapperShare> {
  private final Provider<MediaShareItemRepository> mShareViewRepositoryProvider;

  public SocketTaskWrapperShare_MembersInjector(
      Provider<MediaShareItemRepository> mShareViewRepositoryProvider) {
    this.mShareViewRepositoryProvider = mShareViewRepositoryProvider;
  }

  public static MembersInjector<SocketTaskWrapperShare> create(
      Provider<MediaShareItemRepository> mShareViewRepositoryProvider) {
    return new SocketTaskWrapperShare_MembersInjector(mShareViewRepositoryProvider);
  }

  @Override
  public void injectMembers(SocketTaskWrapperShare instance) {
    injectMShareViewRepository(instance, mShareViewRepositoryProvider.get());
  }

  public static void injectMShareViewRepository(SocketTaskWrapperShare instance,
      MediaShareItemRepository mShareViewRepository) {
    instance.mShareViewRepository = mShareViewRepository;
  }
}
