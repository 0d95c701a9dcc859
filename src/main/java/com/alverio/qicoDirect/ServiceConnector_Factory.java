/*
 * Dagger factory for ServiceConnector. Each get() reads a ShareViewModelProvider from the held
 * Provider and builds a new ServiceConnector with it. Any single-instance reuse comes from
 * whatever wraps this factory.
 */
package com.alverio.qicoDirect;

import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceConnector_Factory implements Factory<ServiceConnector> {
    private final Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider;

    public ServiceConnector_Factory(Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
        this.shareViewModelProvider = shareViewModelProvider;
    }

    @Override
    public ServiceConnector get() {
        return newInstance(this.shareViewModelProvider.get());
    }

    public static ServiceConnector_Factory create(Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
        return new ServiceConnector_Factory(shareViewModelProvider);
    }

    /**
     * Builds directly from an instance, without a Provider.
     */
    public static ServiceConnector newInstance(ShareViewModule.ShareViewModelProvider shareViewModelProvider) {
        return new ServiceConnector(shareViewModelProvider);
    }
}
