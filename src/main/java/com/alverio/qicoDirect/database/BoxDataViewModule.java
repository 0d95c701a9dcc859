/*
 * Dagger module that supplies a view model factory and a ViewModelProvider built on it. The
 * provider's store owner is the application cast to PscApplication, so view models it hands out
 * live in the application's store. The factory builds BoxDataViewModel and its subclasses by
 * reflection, using their public (Application, BoxRepository) constructor. Any other class goes to
 * the base AndroidViewModelFactory.
 */
package com.alverio.qicoDirect.database;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.alverio.qicoDirect.PscApplication;

import dagger.Provides;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

@dagger.Module
public class BoxDataViewModule {
    @Provides
    public BoxDataViewModelProvider.BoxDataViewModelFactory provideViewModelFactory(Application application,
                                                                                         BoxRepository repository) {
        return new BoxDataViewModelProvider.BoxDataViewModelFactory(application, repository);
    }

    @Provides
    public BoxDataViewModelProvider provideBoxDataViewModelProvider(Application application,
                                                                 BoxDataViewModelProvider.BoxDataViewModelFactory factory) {
        // The Application must really be a PscApplication, or this cast throws ClassCastException.
        // That object then serves as the ViewModelStoreOwner.
        return new BoxDataViewModelProvider((PscApplication) application, factory);
    }

    public static class BoxDataViewModelProvider extends ViewModelProvider {

        public BoxDataViewModelProvider(ViewModelStoreOwner owner, Factory factory) {
            super(owner, factory);
        }

        public static class BoxDataViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {
            private final Application mApplication;
            private final BoxRepository mBoxRepository;

            public BoxDataViewModelFactory(Application application, BoxRepository repository) {
                super(application);
                mApplication = application;
                mBoxRepository = repository;
            }

            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                // isAssignableFrom also matches subclasses of BoxDataViewModel. Each one needs its
                // own public constructor with exactly these two parameter types, since
                // getConstructor finds only public ones.
                if (BoxDataViewModel.class.isAssignableFrom(modelClass)) {
                    try {
                        Constructor<T> constructor = modelClass.getConstructor(Application.class, BoxRepository.class);
                        // Passes the application and repository captured when the factory was
                        // built, so every view model made here shares that repository.
                        return constructor.newInstance(mApplication, mBoxRepository);
                    } catch (NoSuchMethodException e) {
                        // All four reflection failures are rethrown unchecked with the class name.
                        // For InvocationTargetException, the cause is the exception the
                        // constructor itself threw.
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InstantiationException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                    }
                }
                // Classes outside the BoxDataViewModel hierarchy are left to the base
                // AndroidViewModelFactory, with an unchecked cast back to T.
                T t = (T) super.create(modelClass);
                return t;
            }
        }
    }
}
