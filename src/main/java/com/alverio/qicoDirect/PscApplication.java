/*
 * Application entry point that starts logging and builds the Dagger ApplicationComponent in
 * onCreate, and serves as a process-wide ViewModelStoreOwner.
 */
package com.alverio.qicoDirect;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public class PscApplication extends Application implements ViewModelStoreOwner {

    private ApplicationComponent mApplicationComponent;

    /**
     * Static mutable flags shared across the process; they start as false and true and return to
     * those values only when the process restarts.
     */
    public static boolean phoneAndBoardBtStatus = false;// phone and board bt status
    public static boolean pcAndBoardBtStatus = true;// pc and board bt status

    private final ViewModelStore mViewModelStore;

    public PscApplication() {
        // One store for the whole application; nothing here clears it, so ViewModels kept in it
        // live as long as the process.
        mViewModelStore = new ViewModelStore();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TimberLogImplementation.init(this);
        mApplicationComponent = DaggerApplicationComponent.builder()
                .application(this)
                .withContext(getApplicationContext())
                .build();

    }

    /**
     * Null until onCreate has built the component.
     */
    public ApplicationComponent getApplicationComponent() {
        return mApplicationComponent;
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return mViewModelStore;
    }
}
