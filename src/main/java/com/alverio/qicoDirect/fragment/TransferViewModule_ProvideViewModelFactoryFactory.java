/*
 * Builds the TransferViewModelFactory for injection. get() pulls the Application,
 * FetchFileRepository, MediaShareItemRepository and BackupRepository from their providers and
 * hands them to TransferViewModule.provideViewModelFactory. The module instance is held so that
 * its non-static method can be called. A fresh factory object comes back from every get().
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;

import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.database.FetchFileRepository;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TransferViewModule_ProvideViewModelFactoryFactory implements Factory<TransferViewModule.TransferViewModelProvider.TransferViewModelFactory> {
    private final TransferViewModule module;

    /**
     * Each dependency is held as a Provider and resolved lazily, with one get() per dependency per
     * call.
     */
    private final Provider<Application> applicationProvider;

    private final Provider<FetchFileRepository> fetchFileRepositoryProvider;

    private final Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider;

    private final Provider<BackupRepository> backupRepositoryProvider;

    public TransferViewModule_ProvideViewModelFactoryFactory(TransferViewModule module,
                                                             Provider<Application> applicationProvider,
                                                             Provider<FetchFileRepository> fetchFileRepositoryProvider,
                                                             Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider,
                                                             Provider<BackupRepository> backupRepositoryProvider) {
        this.module = module;
        this.applicationProvider = applicationProvider;
        this.fetchFileRepositoryProvider = fetchFileRepositoryProvider;
        this.mediaShareItemRepositoryProvider = mediaShareItemRepositoryProvider;
        this.backupRepositoryProvider = backupRepositoryProvider;
    }

    @Override
    public TransferViewModule.TransferViewModelProvider.TransferViewModelFactory get() {
        // Arguments are resolved in the order of the module method's parameters. A provider that
        // throws stops construction before the module method runs.
        return provideViewModelFactory(module, applicationProvider.get(), fetchFileRepositoryProvider.get(), mediaShareItemRepositoryProvider.get(), backupRepositoryProvider.get());
    }

    /**
     * create stores the module and the providers unchanged, and the same module instance then
     * serves every later get().
     */
    public static TransferViewModule_ProvideViewModelFactoryFactory create(TransferViewModule module, Provider<Application> applicationProvider, Provider<FetchFileRepository> fetchFileRepositoryProvider, Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider, Provider<BackupRepository> backupRepositoryProvider) {
        return new TransferViewModule_ProvideViewModelFactoryFactory(module,
                applicationProvider, fetchFileRepositoryProvider, mediaShareItemRepositoryProvider, backupRepositoryProvider);
    }

    /**
     * This static entry calls the module method directly with ready values and, through
     * checkNotNullFromProvides, rejects a null result with a NullPointerException.
     */
    public static TransferViewModule.TransferViewModelProvider.TransferViewModelFactory provideViewModelFactory(TransferViewModule instance, Application app, FetchFileRepository fetchFileRepository, MediaShareItemRepository mediaShareItemRepository, BackupRepository backupRepository) {
        return Preconditions.checkNotNullFromProvides(instance.provideViewModelFactory(app, fetchFileRepository, mediaShareItemRepository, backupRepository));
    }
}
