/*
 * Dagger members injector that assigns a FetchFileRepository to the task's field, taking a value
 * from the Provider on each injectMembers call.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.database.FetchFileRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SocketTaskWrapperGetPcFile_MembersInjector implements MembersInjector<SocketTaskWrapperGetPcFile> {
  private final Provider<FetchFileRepository> mFetchFileRepositoryProvider;

  public SocketTaskWrapperGetPcFile_MembersInjector(
      Provider<FetchFileRepository> mFetchFileRepositoryProvider) {
    this.mFetchFileRepositoryProvider = mFetchFileRepositoryProvider;
  }

  public static MembersInjector<SocketTaskWrapperGetPcFile> create(
      Provider<FetchFileRepository> mFetchFileRepositoryProvider) {
    return new SocketTaskWrapperGetPcFile_MembersInjector(mFetchFileRepositoryProvider);
  }

  @Override
  public void injectMembers(SocketTaskWrapperGetPcFile instance) {
    injectMFetchFileRepository(instance, mFetchFileRepositoryProvider.get());
  }

  /**
   * A static helper that lets a component inject without an injector instance. It writes the field
   * directly, which works only because the field is package-visible in the same package.
   */
  public static void injectMFetchFileRepository(SocketTaskWrapperGetPcFile instance,
      FetchFileRepository mFetchFileRepository) {
    instance.mFetchFileRepository = mFetchFileRepository;
  }
}
