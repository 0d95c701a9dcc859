/*
 * Sets the two view-model provider fields of SettingsAboutFragment from Dagger Providers. create
 * wraps the two providers. injectMembers calls get on each Provider once per fragment and assigns
 * each result through the static inject methods.
 */
package com.alverio.qicoDirect.fragment;

import com.alverio.qicoDirect.database.BoxDataViewModule;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsAboutFragment_MembersInjector implements MembersInjector<SettingsAboutFragment> {
  private final Provider<BoxDataViewModule.BoxDataViewModelProvider> boxDataViewModelProvider;

  private final Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider;

  public SettingsAboutFragment_MembersInjector(
      Provider<BoxDataViewModule.BoxDataViewModelProvider> boxDataViewModelProvider,
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    this.boxDataViewModelProvider = boxDataViewModelProvider;
    this.shareViewModelProvider = shareViewModelProvider;
  }

  public static MembersInjector<SettingsAboutFragment> create(
      Provider<BoxDataViewModule.BoxDataViewModelProvider> boxDataViewModelProvider,
      Provider<ShareViewModule.ShareViewModelProvider> shareViewModelProvider) {
    return new SettingsAboutFragment_MembersInjector(boxDataViewModelProvider, shareViewModelProvider);
  }

  @Override
  public void injectMembers(
      SettingsAboutFragment instance) {
    // The box-data provider is set before the share provider, and both must be set before the
    // fragment's onActivityCreated calls get on them.
    injectBoxDataViewModelProvider(instance, boxDataViewModelProvider.get());
    injectShareViewModelProvider(instance, shareViewModelProvider.get());
  }

  public static void injectBoxDataViewModelProvider(SettingsAboutFragment instance,
      BoxDataViewModule.BoxDataViewModelProvider boxDataViewModelProvider) {
    // Direct field assignment works because the fragment's injected fields are package-private and
    // this class is in the same package.
    instance.boxDataViewModelProvider = boxDataViewModelProvider;
  }

  public static void injectShareViewModelProvider(SettingsAboutFragment instance,
      ShareViewModule.ShareViewModelProvider shareViewModelProvider) {
    instance.shareViewModelProvider = shareViewModelProvider;
  }
}
