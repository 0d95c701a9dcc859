/*
 * Supplies, through Dagger, a ViewModelProvider whose ViewModels live in the application's store
 * and are built by a factory that holds three repositories. provideViewModelFactory bundles the
 * Application and the repositories into TransferViewModelFactory. provideTransferViewModelProvider
 * pairs that factory with the application as store owner. When the provider is asked for a
 * TransferViewModel or a subclass, the factory calls its four-argument constructor reflectively;
 * any other class goes down the standard AndroidViewModelFactory path.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.database.FetchFileRepository;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;

import dagger.Module;
import dagger.Provides;

import java.lang.reflect.InvocationTargetException;

@Module
public class TransferViewModule {

    @Provides
    public TransferViewModelProvider.TransferViewModelFactory provideViewModelFactory(
            Application app,
            FetchFileRepository fetchFileRepository,
            MediaShareItemRepository mediaShareItemRepository,
            BackupRepository backupRepository) {
        return new TransferViewModelProvider.TransferViewModelFactory(app, fetchFileRepository, mediaShareItemRepository, backupRepository);
    }

    @Provides
    public TransferViewModelProvider provideTransferViewModelProvider(
            Application app, TransferViewModelProvider.TransferViewModelFactory factory) {
        // The cast requires the injected Application to be PscApplication, which must be a
        // ViewModelStoreOwner, or it throws ClassCastException. ViewModels obtained through this
        // provider are therefore kept for the application's lifetime, not for a single activity's.
        return new TransferViewModelProvider((PscApplication) app, factory);
    }

    public static class TransferViewModelProvider extends ViewModelProvider {

        public TransferViewModelProvider(@NonNull ViewModelStoreOwner owner, @Nullable Factory factory) {
            super(owner, factory);
        }

        public static class TransferViewModelFactory extends AndroidViewModelFactory {
            private final Application mApplication;
            private final FetchFileRepository mFetchFileRepository;
            private final MediaShareItemRepository mMediaShareItemRepository;
            private final BackupRepository mBackupRepository;

            public TransferViewModelFactory(Application application,
                                            FetchFileRepository fetchFileRepository,
                                            MediaShareItemRepository mediaShareItemRepository,
                                            BackupRepository backupRepository) {
                // The superclass keeps the application as well, for the fallback path in create.
                super(application);
                mApplication = application;
                mFetchFileRepository = fetchFileRepository;
                mMediaShareItemRepository = mediaShareItemRepository;
                mBackupRepository = backupRepository;
            }

            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                // isAssignableFrom accepts TransferViewModel itself and any subclass. The class
                // must declare a public constructor with exactly these four parameter types in
                // this order, because getConstructor only finds public constructors.
                if (TransferViewModel.class.isAssignableFrom(modelClass)) {
                    try {
                        return modelClass.getConstructor(Application.class, FetchFileRepository.class, MediaShareItemRepository.class, BackupRepository.class).newInstance(mApplication, mFetchFileRepository, mMediaShareItemRepository, mBackupRepository);
                    } catch (NoSuchMethodException e) {
                        // Each reflective failure, including an exception thrown inside the
                        // constructor, is wrapped in the same unchecked exception with its cause
                        // kept.
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InstantiationException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    }
                }
                // Other ViewModel classes fall back to AndroidViewModelFactory, which handles
                // classes whose constructor takes only an Application or takes nothing.
                return super.create(modelClass);
            }
        }
    }
}
