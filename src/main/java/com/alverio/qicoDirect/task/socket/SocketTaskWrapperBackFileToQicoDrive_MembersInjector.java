/*
 * Puts a BackupRepository into the mBackupRepository field of an already built
 * SocketTaskWrapperBackFileToQicoDrive, taking it from the Provider given at creation.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.database.BackupRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SocketTaskWrapperBackFileToQicoDrive_MembersInjector implements MembersInjector<SocketTaskWrapperBackFileToQicoDrive> {
  private final Provider<BackupRepository> mBackupRepositoryProvider;

  public SocketTaskWrapperBackFileToQicoDrive_MembersInjector(
      Provider<BackupRepository> mBackupRepositoryProvider) {
    this.mBackupRepositoryProvider = mBackupRepositoryProvider;
  }

  public static MembersInjector<SocketTaskWrapperBackFileToQicoDrive> create(
      Provider<BackupRepository> mBackupRepositoryProvider) {
    return new SocketTaskWrapperBackFileToQicoDrive_MembersInjector(mBackupRepositoryProvider);
  }

  @Override
  public void injectMembers(SocketTaskWrapperBackFileToQicoDrive instance) {
    // Calls get on the provider for every instance injected, so whether instances share one
    // repository depends on how that provider was bound.
    injectMBackupRepository(instance, mBackupRepositoryProvider.get());
  }

  /**
   * Static so a caller holding a repository can set the field without a provider; the field is
   * written directly, so it must stay visible to this package.
   */
  public static void injectMBackupRepository(SocketTaskWrapperBackFileToQicoDrive instance,
      BackupRepository mBackupRepository) {
    instance.mBackupRepository = mBackupRepository;
  }
}
