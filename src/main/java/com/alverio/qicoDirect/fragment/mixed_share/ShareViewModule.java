/*
 * Supplies, through dependency injection, a ViewModelProvider bound to the application's
 * ViewModelStore and a factory that can build ShareViewModel with its repository and paging
 * dependencies. The factory checks the requested class against a fixed list of view model types,
 * in order, and builds the first match by reflection. It uses the four-argument constructor for
 * ShareViewModel and an Application-only constructor for the rest. Any other class falls through
 * to the standard AndroidViewModelFactory behaviour. provideShareViewModelProvider takes its
 * factory argument from provideViewModelFactory.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.database.ProgressViewModel;
import com.alverio.qicoDirect.fragment.ServiceConnectorSharedViewModel;
import com.alverio.qicoDirect.fragment.TaskStatusViewModel;
import com.alverio.qicoDirect.fragment.TaskViewModel;

import dagger.Module;
import dagger.Provides;

import java.lang.reflect.InvocationTargetException;

@Module
public class ShareViewModule {

    /**
     * Adds no behaviour to ViewModelProvider, so get() returns view models cached in the owner's
     * store and creates one through the given factory only on the first request for its class.
     */
    public static class ShareViewModelProvider extends ViewModelProvider {

        public static class ShareViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {

            /**
             * The four dependencies captured here are reused for every ShareViewModel this factory
             * creates; the Application is also the only argument given to the other listed view
             * model types.
             */
            private final Application mApplication;
            private final MediaShareItemRepository mMediaShareItemRepository;
            private final MediaDataModel mMediaDataModel;
            private final MediaShareDataSourceFactory mMediaShareDataSourceFactory;

            public ShareViewModelFactory(Application application,
                                         MediaShareItemRepository mediaShareItemRepository,
                                         MediaDataModel mediaDataModel,
                                         MediaShareDataSourceFactory mediaShareDataSourceFactory) {
                super(application);
                mApplication = application;
                mMediaShareItemRepository = mediaShareItemRepository;
                mMediaDataModel = mediaDataModel;
                mMediaShareDataSourceFactory = mediaShareDataSourceFactory;
            }

            /**
             * Branches are tested in order with isAssignableFrom, so a subclass matches the first
             * branch that names any of its supertypes. getConstructor only finds public
             * constructors with exactly the listed parameter types. A missing constructor, an
             * abstract class, or an exception thrown inside the constructor (wrapped in
             * InvocationTargetException) is rethrown as a RuntimeException naming the class. The
             * result is an instance of modelClass itself, which is why it can be returned as T.
             */
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {

                if (ShareViewModel.class.isAssignableFrom(modelClass)) {
                    try {
                        // Any ShareViewModel subclass must expose a public constructor with
                        // exactly these four parameter types, in this order.
                        return modelClass.getConstructor(Application.class, MediaShareItemRepository.class, MediaDataModel.class, MediaShareDataSourceFactory.class).newInstance(mApplication, mMediaShareItemRepository, mMediaDataModel, mMediaShareDataSourceFactory);
                    } catch (
                            NoSuchMethodException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InstantiationException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    }
                }

                // Each remaining listed view model is built from the Application alone. A matching
                // class without a public single-Application constructor fails here and never
                // reaches super.create.
                if (ProgressViewModel.class.isAssignableFrom(modelClass)) {
                    try {
                        return modelClass.getConstructor(Application.class).newInstance(mApplication);
                    } catch (
                            NoSuchMethodException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InstantiationException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    }
                }

                if (TaskStatusViewModel.class.isAssignableFrom(modelClass)) {
                    try {
                        return modelClass.getConstructor(Application.class).newInstance(mApplication);
                    } catch (
                            NoSuchMethodException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InstantiationException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    }
                }

                if (MediaSyncViewModel.class.isAssignableFrom(modelClass)) {
                    try {
                        return modelClass.getConstructor(Application.class).newInstance(mApplication);
                    } catch (
                            NoSuchMethodException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InstantiationException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    }
                }

                if (TaskViewModel.class.isAssignableFrom(modelClass)) {
                    try {
                        return modelClass.getConstructor(Application.class).newInstance(mApplication);
                    } catch (
                            NoSuchMethodException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InstantiationException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    }
                }

                if (ServiceConnectorSharedViewModel.class.isAssignableFrom(modelClass)) {
                    try {
                        return modelClass.getConstructor(Application.class).newInstance(mApplication);
                    } catch (
                            NoSuchMethodException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InstantiationException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    }
                }

                // Unlisted classes go to AndroidViewModelFactory, which builds AndroidViewModel
                // subclasses from their Application constructor and other classes from a
                // no-argument constructor.
                return super.create(modelClass);
            }
        }

        /**
         * The owner decides which ViewModelStore holds the created instances, and so how long they
         * live.
         */
        public ShareViewModelProvider(@NonNull ViewModelStoreOwner owner, @NonNull Factory factory) {
            super(owner, factory);
        }
    }

    /**
     * Each call builds a new factory around the injected dependencies, since this method carries
     * no scope annotation.
     */
    @Provides
    public ShareViewModelProvider.ShareViewModelFactory provideViewModelFactory(Application application,
                                                                         MediaShareItemRepository mediaShareItemRepository,
                                                                         MediaDataModel mediaDataModel,
                                                                         MediaShareDataSourceFactory mediaShareDataSourceFactory) {
        return new ShareViewModelProvider.ShareViewModelFactory(application, mediaShareItemRepository, mediaDataModel, mediaShareDataSourceFactory);
    }

    /**
     * The Application is cast to PscApplication and used as the ViewModelStoreOwner. View models
     * from this provider therefore live in the application's store for the whole process and are
     * shared by every caller. Any other Application class causes a ClassCastException here.
     */
    @Provides
    public ShareViewModelProvider provideShareViewModelProvider(Application application, ShareViewModelProvider.ShareViewModelFactory factory) {
        return new ShareViewModelProvider((PscApplication) application, factory);
    }
}
