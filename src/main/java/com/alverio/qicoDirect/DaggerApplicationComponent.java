/*
 * Holds the dependency graph for the app's activity, fragments, backup service and socket task
 * wrappers. The Builder collects an Application and a Context, build creates the three view
 * modules and the component, and the constructor runs initialize once to wire the provider chain.
 * Each public inject call forwards to a private method that sets the target's fields through its
 * MembersInjector. Repositories, the media data model, the data source factory and the
 * ServiceConnector are cached per component through DoubleCheck, while the view-model factories
 * and view-model providers are obtained from their module methods anew on each injection.
 */
package com.alverio.qicoDirect;

import android.app.Application;
import android.content.Context;

import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.database.BackupRepository_Factory;
import com.alverio.qicoDirect.database.BoxDataViewModule;
import com.alverio.qicoDirect.database.BoxDataViewModule_ProvideBoxDataViewModelProviderFactory;
import com.alverio.qicoDirect.database.BoxDataViewModule_ProvideViewModelFactoryFactory;
import com.alverio.qicoDirect.database.BoxRepository;
import com.alverio.qicoDirect.database.BoxRepository_Factory;
import com.alverio.qicoDirect.database.FetchFileRepository;
import com.alverio.qicoDirect.database.FetchFileRepository_Factory;
import com.alverio.qicoDirect.fragment.BigBannerFragment;
import com.alverio.qicoDirect.fragment.BigBannerFragment_MembersInjector;
import com.alverio.qicoDirect.fragment.DownloadFileListFragment;
import com.alverio.qicoDirect.fragment.DownloadFileListFragment_MembersInjector;
import com.alverio.qicoDirect.fragment.InitSetupFragment;
import com.alverio.qicoDirect.fragment.InitSetupFragment_MembersInjector;
import com.alverio.qicoDirect.fragment.MainFragment;
import com.alverio.qicoDirect.fragment.MainFragment_MembersInjector;
import com.alverio.qicoDirect.fragment.SettingsAboutFragment;
import com.alverio.qicoDirect.fragment.SettingsAboutFragment_MembersInjector;
import com.alverio.qicoDirect.fragment.TransferProgressFragment;
import com.alverio.qicoDirect.fragment.TransferProgressFragment_MembersInjector;
import com.alverio.qicoDirect.fragment.TransferViewModule;
import com.alverio.qicoDirect.fragment.TransferViewModule_ProvideTransferViewModelProviderFactory;
import com.alverio.qicoDirect.fragment.TransferViewModule_ProvideViewModelFactoryFactory;
import com.alverio.qicoDirect.fragment.mixed_share.MediaDataModel;
import com.alverio.qicoDirect.fragment.mixed_share.MediaDataModel_Factory;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareDataSourceFactory;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareDataSourceFactory_Factory;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository_Factory;
import com.alverio.qicoDirect.fragment.mixed_share.ShareFragment;
import com.alverio.qicoDirect.fragment.mixed_share.ShareFragment_MediaSyncDialogFragment_MembersInjector;
import com.alverio.qicoDirect.fragment.mixed_share.ShareFragment_MembersInjector;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule_ProvideShareViewModelProviderFactory;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule_ProvideViewModelFactoryFactory;
import com.alverio.qicoDirect.permission.PermissionAccessCoarseLocationFragment;
import com.alverio.qicoDirect.permission.PermissionAccessCoarseLocationFragment_MembersInjector;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperBackFileToQicoDrive;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperBackFileToQicoDrive_MembersInjector;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperBackup;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperBackup_MembersInjector;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperGetPcFile;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperGetPcFile_MembersInjector;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperShare;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperShareToDrive;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperShareToDrive_MembersInjector;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperShare_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Caching is per component instance, so injected targets share repository objects only when they
 * are injected by the same component.
 */
public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * The module instances are kept because every static provide method takes its module as the
   * first argument on each call.
   */
  private final ShareViewModule shareViewModule;

  /**
   * Passed directly to the view-model provider methods; applicationProvider wraps the same object
   * for the cached factories.
   */
  private final Application application;

  private final BoxDataViewModule boxDataViewModule;

  private final TransferViewModule transferViewModule;

  private Provider<Application> applicationProvider;

  /**
   * A single cached repository reaches the share and transfer view-model factories, MainActivity,
   * MainFragment, BackupFileService and both share socket wrappers.
   */
  private Provider<MediaShareItemRepository> mediaShareItemRepositoryProvider;

  private Provider<MediaDataModel> mediaDataModelProvider;

  private Provider<MediaShareDataSourceFactory> mediaShareDataSourceFactoryProvider;

  /**
   * Not cached; its only use is as an input to provideShareViewModelProvider, which in turn feeds
   * serviceConnectorProvider.
   */
  private Provider<ShareViewModule.ShareViewModelProvider.ShareViewModelFactory> provideViewModelFactoryProvider;

  private Provider<ShareViewModule.ShareViewModelProvider> provideShareViewModelProvider;

  /**
   * The ServiceConnector itself is cached, but it is built from the uncached share chain, so each
   * get on that chain runs the module methods again.
   */
  private Provider<ServiceConnector> serviceConnectorProvider;

  private Provider<BoxRepository> boxRepositoryProvider;

  private Provider<FetchFileRepository> fetchFileRepositoryProvider;

  private Provider<BackupRepository> backupRepositoryProvider;

  /**
   * Reached only through Builder.build; it stores the modules and the application, then runs
   * initialize so that every provider field is set before any inject call.
   */
  private DaggerApplicationComponent(ShareViewModule shareViewModuleParam,
      TransferViewModule transferViewModuleParam, BoxDataViewModule boxDataViewModuleParam,
      Application applicationParam, Context withContextParam) {
    this.shareViewModule = shareViewModuleParam;
    this.application = applicationParam;
    this.boxDataViewModule = boxDataViewModuleParam;
    this.transferViewModule = transferViewModuleParam;
    initialize(shareViewModuleParam, transferViewModuleParam, boxDataViewModuleParam, applicationParam, withContextParam);

  }

  /**
   * Callers must chain application(...) and withContext(...) before build(), or build fails.
   */
  public static ApplicationComponent.Builder builder() {
    return new Builder();
  }

  private ShareFragment injectShareFragment(ShareFragment instance) {
    // shareViewModelProvider() calls the module methods afresh, so each injected target gets a
    // provider from its own call rather than a shared cached one.
    ShareFragment_MembersInjector.injectShareViewModelProvider(instance, shareViewModelProvider());
    return instance;
  }

  private ShareFragment.MediaSyncDialogFragment injectMediaSyncDialogFragment(ShareFragment.MediaSyncDialogFragment instance) {
    ShareFragment_MediaSyncDialogFragment_MembersInjector.injectShareViewModelProvider(instance, shareViewModelProvider());
    return instance;
  }

  /**
   * Assembled from the share module, the application and the three cached share-side objects;
   * nothing here is cached, so two calls invoke the module method twice.
   */
  private ShareViewModule.ShareViewModelProvider.ShareViewModelFactory shareViewModelFactory(
      ) {
    return ShareViewModule_ProvideViewModelFactoryFactory.provideViewModelFactory(shareViewModule, application, mediaShareItemRepositoryProvider.get(), mediaDataModelProvider.get(), mediaShareDataSourceFactoryProvider.get());
  }

  /**
   * Each call also runs shareViewModelFactory, so one provider request builds its own factory
   * first.
   */
  private ShareViewModule.ShareViewModelProvider shareViewModelProvider() {
    return ShareViewModule_ProvideShareViewModelProviderFactory.provideShareViewModelProvider(shareViewModule, application, shareViewModelFactory());
  }

  private MainFragment injectMainFragment(MainFragment instance) {
    MainFragment_MembersInjector.injectShareViewModelProvider(instance, shareViewModelProvider());
    // The same cached repository instance that the share view-model factory receives.
    MainFragment_MembersInjector.injectMMediaShareItemRepository(instance, mediaShareItemRepositoryProvider.get());
    return instance;
  }

  private InitSetupFragment injectInitSetupFragment(InitSetupFragment instance) {
    // Gets both a box and a share view-model provider, each obtained fresh for this injection.
    InitSetupFragment_MembersInjector.injectBoxDataViewModelProvider(instance, boxDataViewModelProvider());
    InitSetupFragment_MembersInjector.injectShareViewModelProvider(instance, shareViewModelProvider());
    return instance;
  }

  private BoxDataViewModule.BoxDataViewModelProvider.BoxDataViewModelFactory boxDataViewModelFactory(
      ) {
    // boxRepositoryProvider.get() returns the single cached BoxRepository, created on first use.
    return BoxDataViewModule_ProvideViewModelFactoryFactory.provideViewModelFactory(boxDataViewModule, application, boxRepositoryProvider.get());
  }

  private BoxDataViewModule.BoxDataViewModelProvider boxDataViewModelProvider() {
    return BoxDataViewModule_ProvideBoxDataViewModelProviderFactory.provideBoxDataViewModelProvider(boxDataViewModule, application, boxDataViewModelFactory());
  }

  private TransferProgressFragment injectTransferProgressFragment(TransferProgressFragment instance) {
    TransferProgressFragment_MembersInjector.injectTransferViewModelProvider(instance, transferViewModelProvider());
    TransferProgressFragment_MembersInjector.injectShareViewModelProvider(instance, shareViewModelProvider());
    return instance;
  }

  private TransferViewModule.TransferViewModelProvider.TransferViewModelFactory transferViewModelFactory(
      ) {
    // The transfer factory combines three cached repositories: fetch-file, share-item and backup.
    return TransferViewModule_ProvideViewModelFactoryFactory.provideViewModelFactory(transferViewModule, application, fetchFileRepositoryProvider.get(), mediaShareItemRepositoryProvider.get(), backupRepositoryProvider.get());
  }

  private TransferViewModule.TransferViewModelProvider transferViewModelProvider() {
    return TransferViewModule_ProvideTransferViewModelProviderFactory.provideTransferViewModelProvider(transferViewModule, application, transferViewModelFactory());
  }

  private DownloadFileListFragment injectDownloadFileListFragment(DownloadFileListFragment instance) {
    DownloadFileListFragment_MembersInjector.injectShareViewModelProvider(instance, shareViewModelProvider());
    return instance;
  }

  private BigBannerFragment injectBigBannerFragment(BigBannerFragment instance) {
    BigBannerFragment_MembersInjector.injectShareViewModelProvider(instance, shareViewModelProvider());
    return instance;
  }

  private SettingsAboutFragment injectSettingsAboutFragment(SettingsAboutFragment instance) {
    SettingsAboutFragment_MembersInjector.injectBoxDataViewModelProvider(instance, boxDataViewModelProvider());
    SettingsAboutFragment_MembersInjector.injectShareViewModelProvider(instance, shareViewModelProvider());
    return instance;
  }

  private SocketTaskWrapperShare injectSocketTaskWrapperShare(SocketTaskWrapperShare instance) {
    // The share socket wrapper gets only the cached share-item repository and no view-model
    // provider.
    SocketTaskWrapperShare_MembersInjector.injectMShareViewRepository(instance, mediaShareItemRepositoryProvider.get());
    return instance;
  }

  private SocketTaskWrapperGetPcFile injectSocketTaskWrapperGetPcFile(
      SocketTaskWrapperGetPcFile instance) {
    // Receives the cached FetchFileRepository, the same instance that the transfer view-model
    // factory uses.
    SocketTaskWrapperGetPcFile_MembersInjector.injectMFetchFileRepository(instance, fetchFileRepositoryProvider.get());
    return instance;
  }

  private PermissionAccessCoarseLocationFragment injectPermissionAccessCoarseLocationFragment(
      PermissionAccessCoarseLocationFragment instance) {
    PermissionAccessCoarseLocationFragment_MembersInjector.injectShareViewModelProvider(instance, shareViewModelProvider());
    return instance;
  }

  private SocketTaskWrapperBackup injectSocketTaskWrapperBackup(SocketTaskWrapperBackup instance) {
    // Receives the cached BackupRepository, shared with the transfer factory and the drive backup
    // wrapper.
    SocketTaskWrapperBackup_MembersInjector.injectMBackupRepository(instance, backupRepositoryProvider.get());
    return instance;
  }

  private SocketTaskWrapperShareToDrive injectSocketTaskWrapperShareToDrive(
      SocketTaskWrapperShareToDrive instance) {
    SocketTaskWrapperShareToDrive_MembersInjector.injectMShareViewRepository(instance, mediaShareItemRepositoryProvider.get());
    return instance;
  }

  private SocketTaskWrapperBackFileToQicoDrive injectSocketTaskWrapperBackFileToQicoDrive(
      SocketTaskWrapperBackFileToQicoDrive instance) {
    SocketTaskWrapperBackFileToQicoDrive_MembersInjector.injectMBackupRepository(instance, backupRepositoryProvider.get());
    return instance;
  }

  /**
   * BackupFileService gets the widest set: two cached repositories, a freshly built share
   * view-model provider and the cached ServiceConnector.
   */
  private BackupFileService injectBackupFileService(BackupFileService instance) {
    BackupFileService_MembersInjector.injectMMediaShareItemRepository(instance, mediaShareItemRepositoryProvider.get());
    BackupFileService_MembersInjector.injectMBoxRepository(instance, boxRepositoryProvider.get());
    BackupFileService_MembersInjector.injectShareViewModelProvider(instance, shareViewModelProvider());
    BackupFileService_MembersInjector.injectMServiceConnector(instance, serviceConnectorProvider.get());
    return instance;
  }

  private MainActivity injectMainActivity(MainActivity instance) {
    // MainActivity gets three fields: fresh share and box view-model providers and the cached
    // share-item repository.
    MainActivity_MembersInjector.injectShareViewModelProvider(instance, shareViewModelProvider());
    MainActivity_MembersInjector.injectMMediaShareItemRepository(instance, mediaShareItemRepositoryProvider.get());
    MainActivity_MembersInjector.injectBoxDataViewModelProvider(instance, boxDataViewModelProvider());
    return instance;
  }

  /**
   * The raw (Provider) casts around the factory results are what the unchecked suppression covers.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final ShareViewModule shareViewModuleParam,
      final TransferViewModule transferViewModuleParam,
      final BoxDataViewModule boxDataViewModuleParam, final Application applicationParam,
      final Context withContextParam) {
    // InstanceFactory wraps the already-built Application so that it can be handed to factories
    // that expect a Provider.
    this.applicationProvider = InstanceFactory.create(applicationParam);
    // DoubleCheck makes the wrapped factory lazy: the repository is created on the first get under
    // a lock, and the same instance is returned afterwards.
    this.mediaShareItemRepositoryProvider = DoubleCheck.provider((Provider) MediaShareItemRepository_Factory.create(applicationProvider));
    this.boxRepositoryProvider = DoubleCheck.provider((Provider) BoxRepository_Factory.create(applicationProvider));
    // Order matters: this line reads mediaShareItemRepositoryProvider, so it must stay after that
    // assignment; moving it up would give the factory a null provider that fails on first get.
    this.mediaDataModelProvider = DoubleCheck.provider((Provider) MediaDataModel_Factory.create(mediaShareItemRepositoryProvider));
    // Depends on mediaDataModelProvider from the line above, for the same ordering reason.
    this.mediaShareDataSourceFactoryProvider = DoubleCheck.provider((Provider) MediaShareDataSourceFactory_Factory.create(mediaDataModelProvider));
    // Not wrapped in DoubleCheck, so each get on this provider yields a fresh factory from the
    // module.
    this.provideViewModelFactoryProvider = ShareViewModule_ProvideViewModelFactoryFactory.create(shareViewModuleParam, applicationProvider, mediaShareItemRepositoryProvider, mediaDataModelProvider, mediaShareDataSourceFactoryProvider);
    this.provideShareViewModelProvider = ShareViewModule_ProvideShareViewModelProviderFactory.create(shareViewModuleParam, applicationProvider, provideViewModelFactoryProvider);
    // Needs provideShareViewModelProvider, assigned on the previous line, before the
    // ServiceConnector factory can be created.
    this.serviceConnectorProvider = DoubleCheck.provider((Provider) ServiceConnector_Factory.create(provideShareViewModelProvider));
    // The fetch-file and backup repositories depend only on the application, so their position
    // after the share chain is not constrained.
    this.fetchFileRepositoryProvider = DoubleCheck.provider((Provider) FetchFileRepository_Factory.create(applicationProvider));
    this.backupRepositoryProvider = DoubleCheck.provider((Provider) BackupRepository_Factory.create(applicationProvider));
  }

  /**
   * Each public inject only delegates; the target's fields are set in place and nothing is
   * returned.
   */
  @Override
  public void inject(BackupFileService backupFileService) {
    injectBackupFileService(backupFileService);
  }

  @Override
  public void inject(MainActivity activity) {
    injectMainActivity(activity);
  }

  @Override
  public void inject(SettingsAboutFragment fragment) {
    injectSettingsAboutFragment(fragment);
  }

  @Override
  public void inject(ShareFragment fragment) {
    injectShareFragment(fragment);
  }

  @Override
  public void inject(TransferProgressFragment fragment) {
    injectTransferProgressFragment(fragment);
  }

  @Override
  public void inject(DownloadFileListFragment fragment) {
    injectDownloadFileListFragment(fragment);
  }

  @Override
  public void inject(MainFragment fragment) {
    injectMainFragment(fragment);
  }

  @Override
  public void inject(BigBannerFragment fragment) {
    injectBigBannerFragment(fragment);
  }

  @Override
  public void inject(PermissionAccessCoarseLocationFragment fragment) {
    injectPermissionAccessCoarseLocationFragment(fragment);
  }

  @Override
  public void inject(InitSetupFragment fragment) {
    injectInitSetupFragment(fragment);
  }

  @Override
  public void inject(ShareFragment.MediaSyncDialogFragment fragment) {
    injectMediaSyncDialogFragment(fragment);
  }

  @Override
  public void inject(SocketTaskWrapperGetPcFile socketTaskWrapperGetPcFile) {
    injectSocketTaskWrapperGetPcFile(socketTaskWrapperGetPcFile);
  }

  @Override
  public void inject(SocketTaskWrapperShare socketTaskWrapperShare) {
    injectSocketTaskWrapperShare(socketTaskWrapperShare);
  }

  @Override
  public void inject(SocketTaskWrapperBackup socketTaskWrapperBackup) {
    injectSocketTaskWrapperBackup(socketTaskWrapperBackup);
  }

  @Override
  public void inject(SocketTaskWrapperShareToDrive socketTaskWrapperShareToDrive) {
    injectSocketTaskWrapperShareToDrive(socketTaskWrapperShareToDrive);
  }

  @Override
  public void inject(SocketTaskWrapperBackFileToQicoDrive socketTaskWrapperBackFileToQicoDrive) {
    injectSocketTaskWrapperBackFileToQicoDrive(socketTaskWrapperBackFileToQicoDrive);
  }

  /**
   * Both setters reject null at once through checkNotNull, and build checks that each one was
   * called.
   */
  private static final class Builder implements ApplicationComponent.Builder {
    private Application application;

    private Context withContext;

    @Override
    public Builder application(Application applicationParam) {
      // A null argument throws NullPointerException here rather than later during injection.
      this.application = Preconditions.checkNotNull(applicationParam);
      return this;
    }

    @Override
    public Builder withContext(Context withContextParam) {
      this.withContext = Preconditions.checkNotNull(withContextParam);
      return this;
    }

    @Override
    public ApplicationComponent build() {
      // Throws IllegalStateException when application(...) was never called; the next line does
      // the same for withContext.
      Preconditions.checkBuilderRequirement(application, Application.class);
      Preconditions.checkBuilderRequirement(withContext, Context.class);
      // The modules are created here with their no-argument constructors, so the builder offers no
      // way to supply other module instances.
      return new DaggerApplicationComponent(new ShareViewModule(), new TransferViewModule(), new BoxDataViewModule(), application, withContext);
    }
  }
}
