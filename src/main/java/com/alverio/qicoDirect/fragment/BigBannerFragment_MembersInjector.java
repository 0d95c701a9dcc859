/*
 * Dagger members injector for BigBannerFragment. injectMembers takes a value from the Provider on
 * each call and writes it into the fragment's package-visible shareViewModelProvider field, which
 * is why that field can't be private. The static create and injectShareViewModelProvider let
 * callers build the injector or set the field directly.
 */
package com.alverio.qicoDirect.fragment;

import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BigBannerFragment_MembersInjector implements MembersInjector<BigBannerFragment> {
    private final Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider;

    public BigBannerFragment_MembersInjector(Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
        this.shareViewModelProvider = shareViewModelProvider;
    }

    public static MembersInjector<BigBannerFragment> create(Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
        return new BigBannerFragment_MembersInjector(shareViewModelProvider);
    }

    @Override
    public void injectMembers(BigBannerFragment instance) {
        injectShareViewModelProvider(instance, shareViewModelProvider.get());
    }

    public static void injectShareViewModelProvider(BigBannerFragment instance,
            ShareViewModule.ShareViewModelProvider shareViewModelProvider) {
        instance.shareViewModelProvider = shareViewModelProvider;
    }
}
