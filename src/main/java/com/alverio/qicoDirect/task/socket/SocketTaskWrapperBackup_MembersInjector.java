/*
 * A Provider given at creation supplies the BackupRepository that injectMembers writes into a
 * SocketTaskWrapperBackup's mBackupRepository field.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.database.BackupRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SocketTaskWrapperBackup_MembersInjector implements MembersInjector<SocketTaskWrapperBackup> {
  private final Provider<BackupRepository> mBackupRepositoryProvider;

  public SocketTaskWrapperBackup_MembersInjector(
      Provider<BackupRepository> mBackupRepositoryProvider) {
    this.mBackupRepositoryProvider = mBackupRepositoryProvider;
  }

  public static MembersInjector<SocketTaskWrapperBackup> create(
      Provider<BackupRepository> mBackupRepositoryProvider) {
    return new SocketTaskWrapperBackup_MembersInjector(mBackupRepositoryProvider);
  }

  @Override
  public void injectMembers(SocketTaskWrapperBackup instance) {
    // Each call fetches from the provider again; a null instance fails with a NullPointerException
    // at the field write below.
    injectMBackupRepository(instance, mBackupRepositoryProvider.get());
  }

  public static void injectMBackupRepository(SocketTaskWrapperBackup instance,
      BackupRepository mBackupRepository) {
    // Overwrites any repository the instance already held, assigning the field directly rather
    // than through a setter.
    instance.mBackupRepository = mBackupRepository;
  }
}
