/*
 * Builds a BoxRepository from the Application supplied by its provider; get asks the provider on
 * every call and creates a new repository each time, so reuse of one instance is left to whatever
 * wraps this factory.
 */
package com.alverio.qicoDirect.database;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BoxRepository_Factory implements Factory<BoxRepository> {
    private final Provider<Application> applicationProvider;

    public BoxRepository_Factory(Provider<Application> applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    @Override
    public BoxRepository get() {
        return newInstance(applicationProvider.get());
    }

    public static BoxRepository_Factory create(Provider<Application> applicationProvider) {
        return new BoxRepository_Factory(applicationProvider);
    }

    public static BoxRepository newInstance(Application application) {
        return new BoxRepository(application);
    }
}
