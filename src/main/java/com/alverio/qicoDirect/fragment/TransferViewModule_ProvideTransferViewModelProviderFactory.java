/*
 * Builds the TransferViewModelProvider for injection. get() pulls the Application and the
 * TransferViewModelFactory from their providers and passes them to
 * TransferViewModule.provideTransferViewModelProvider. Each call returns a new provider object,
 * and this class keeps no cache.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TransferViewModule_ProvideTransferViewModelProviderFactory implements Factory<TransferViewModule.TransferViewModelProvider> {
    private final TransferViewModule module;

    private final Provider<Application> applicationProvider;

    private final Provider<TransferViewModule.TransferViewModelProvider.TransferViewModelFactory> factoryProvider;

    public TransferViewModule_ProvideTransferViewModelProviderFactory(TransferViewModule module,
                                                                      Provider<Application> applicationProvider,
                                                                      Provider<TransferViewModule.TransferViewModelProvider.TransferViewModelFactory> factoryProvider) {
        this.module = module;
        this.applicationProvider = applicationProvider;
        this.factoryProvider = factoryProvider;
    }

    @Override
    public TransferViewModule.TransferViewModelProvider get() {
        // Both dependencies are fetched again on every call, so their own scoping decides whether
        // instances are shared.
        return provideTransferViewModelProvider(module, applicationProvider.get(), factoryProvider.get());
    }

    /**
     * create only stores the module and the providers; nothing is resolved until get() runs.
     */
    public static TransferViewModule_ProvideTransferViewModelProviderFactory create(TransferViewModule module, Provider<Application> applicationProvider, Provider<TransferViewModule.TransferViewModelProvider.TransferViewModelFactory> factoryProvider) {
        return new TransferViewModule_ProvideTransferViewModelProviderFactory(module,
                applicationProvider, factoryProvider);
    }

    /**
     * checkNotNullFromProvides turns a null result from the module method into a
     * NullPointerException instead of handing null to the caller.
     */
    public static TransferViewModule.TransferViewModelProvider provideTransferViewModelProvider(TransferViewModule instance, Application app, TransferViewModule.TransferViewModelProvider.TransferViewModelFactory factory) {
        return Preconditions.checkNotNullFromProvides(instance.provideTransferViewModelProvider(app, factory));
    }
}
