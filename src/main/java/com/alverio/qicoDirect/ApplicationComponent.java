/*
 * Declares the app-wide Dagger object graph: a singleton-scoped component built from the three
 * listed modules, with a Context and an Application bound at build time so they can be injected.
 * Activities, fragments, a service and socket task wrappers pass themselves to the matching inject
 * method to have their injectable fields filled from this graph. Both instances must be bound
 * before build is called, or Dagger's builder refuses to build.
 */
package com.alverio.qicoDirect;

import android.app.Application;
import android.content.Context;

import com.alverio.qicoDirect.database.BoxDataViewModule;
import com.alverio.qicoDirect.fragment.BigBannerFragment;
import com.alverio.qicoDirect.fragment.DownloadFileListFragment;
import com.alverio.qicoDirect.fragment.InitSetupFragment;
import com.alverio.qicoDirect.fragment.MainFragment;
import com.alverio.qicoDirect.fragment.SettingsAboutFragment;
import com.alverio.qicoDirect.fragment.TransferProgressFragment;
import com.alverio.qicoDirect.fragment.TransferViewModule;
import com.alverio.qicoDirect.fragment.mixed_share.ShareFragment;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.permission.PermissionAccessCoarseLocationFragment;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperBackFileToQicoDrive;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperBackup;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperGetPcFile;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperShare;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperShareToDrive;

import dagger.BindsInstance;
import dagger.Component;

import javax.inject.Singleton;

/**
 * Singleton-scoped bindings are created once per component instance, so objects share them only if
 * they are injected from the same component.
 */
@Singleton
@Component(
    modules = {
            ShareViewModule.class,
            TransferViewModule.class,
            BoxDataViewModule.class
    }
)

public interface ApplicationComponent {
    void inject(MainActivity activity);

    void inject(MainFragment mainHome);
   // Dagger picks the overload by the argument's static type, so a subclass passed as one of these
   // types gets only that type's fields injected.
   void inject(BackupFileService  backupFileService);
   void inject(InitSetupFragment        initSetupFragment            );
    void inject(SocketTaskWrapperBackup backup);
    void inject(SocketTaskWrapperBackFileToQicoDrive backFileToQicoDrive);
    void inject(SocketTaskWrapperShare socketTaskWrapperShare);
    void inject(SocketTaskWrapperShareToDrive socketTaskWrapperShareToDrive);
    void inject(SocketTaskWrapperGetPcFile socketTaskWrapperGetPcFile);
    void inject(TransferProgressFragment transferProgressHome);
    void inject(ShareFragment shareFilesHome);
    void inject(DownloadFileListFragment downloadFileListFragment);
    // The nested dialog fragment is a separate type, so it needs its own overload next to
    // ShareFragment's.
    void inject(ShareFragment.MediaSyncDialogFragment mediaSyncDialogFragment);
    void inject(BigBannerFragment bannerSection);
    void inject(PermissionAccessCoarseLocationFragment permissionsFragment);
    void inject(SettingsAboutFragment settingsAbout);

    @Component.Builder
    interface Builder {
        /**
         * Makes the given Context injectable as Context; it is a separate binding from the
         * Application below, even if the same object is passed to both.
         */
        @BindsInstance
        ApplicationComponent.Builder withContext(Context context);

        @BindsInstance
        ApplicationComponent.Builder application(Application application);
        ApplicationComponent build();
    }
}
