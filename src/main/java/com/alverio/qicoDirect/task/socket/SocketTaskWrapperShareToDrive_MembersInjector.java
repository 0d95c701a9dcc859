/*
 * Dagger members injector that fills mShareViewRepository on a SocketTaskWrapperShareToDrive with
 * a value taken from a provider.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SocketTaskWrapperShareToDrive_MembersInjector implements MembersInjector<SocketTaskWrapperShareToDrive> {
  private final Provider<MediaShareItemRepository> mShareViewRepositoryProvider;

  public SocketTaskWrapperShareToDrive_MembersInjector(
      Provider<MediaShareItemRepository> mShareViewRepositoryProvider) {
    this.mShareViewRepositoryProvider = mShareViewRepositoryProvider;
  }

  public static MembersInjector<SocketTaskWrapperShareToDrive> create(
      Provider<MediaShareItemRepository> mShareViewRepositoryProvider) {
    return new SocketTaskWrapperShareToDrive_MembersInjector(mShareViewRepositoryProvider);
  }

  @Override
  public void injectMembers(SocketTaskWrapperShareToDrive instance) {
    // The provider is asked once per injection; whether that gives a fresh repository or a shared
    // one depends on how the provider is bound.
    injectMShareViewRepository(instance, mShareViewRepositoryProvider.get());
  }

  public static void injectMShareViewRepository(SocketTaskWrapperShareToDrive instance,
      MediaShareItemRepository mShareViewRepository) {
    // Assigns the field directly, which works because the field is package-private and this class
    // is in the same package.
    instance.mShareViewRepository = mShareViewRepository;
  }
}
