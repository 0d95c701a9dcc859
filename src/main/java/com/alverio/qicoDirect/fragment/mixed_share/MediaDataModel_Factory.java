/*
 * Builds MediaDataModel instances for injection. get() pulls a MediaShareItemRepository from its
 * provider and passes it to newInstance, which calls the constructor.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MediaDataModel_Factory implements Factory<MediaDataModel> {
  private final Provider<MediaShareItemRepository> itemRepositoryProvider;

  public MediaDataModel_Factory(Provider<MediaShareItemRepository> itemRepositoryProvider) {
    this.itemRepositoryProvider = itemRepositoryProvider;
  }

  @Override
  public MediaDataModel get() {
    return newInstance(itemRepositoryProvider.get());
  }

  // create wraps the provider without resolving it; the repository is fetched only when get()
  // runs.
  public static MediaDataModel_Factory create(
      Provider<MediaShareItemRepository> itemRepositoryProvider) {
    return new MediaDataModel_Factory(itemRepositoryProvider);
  }

  public static MediaDataModel newInstance(MediaShareItemRepository itemRepository) {
    return new MediaDataModel(itemRepository);
  }
}
