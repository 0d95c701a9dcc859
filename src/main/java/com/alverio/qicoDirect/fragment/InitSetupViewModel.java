/*
 * Holds two boolean flags for the initial setup screen, one for opening the pair-confirmation
 * dialog and one for the progress bar. Each is written through a MutableLiveData and exposed
 * through distinctUntilChanged, so observers hear only real changes.
 */
package com.alverio.qicoDirect.fragment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

public class InitSetupViewModel extends ViewModel {
    private final MutableLiveData<Boolean> mOpenConfirmPairDialogLiveData = new MutableLiveData<>();
    /**
     * Example: values true, true, false reach observers as true, false. Nothing is emitted until
     * the first set.
     */
    private final LiveData<Boolean> mOpenConfirmPairDialog = Transformations.distinctUntilChanged(mOpenConfirmPairDialogLiveData);
    private final MutableLiveData<Boolean> mShowProgressBarLiveData = new MutableLiveData<>();
    private final LiveData<Boolean> mShowProgressBar = Transformations.distinctUntilChanged(mShowProgressBarLiveData);

    LiveData<Boolean> getOpenConfirmPairDialogLiveData() {
        return mOpenConfirmPairDialog;
    }

    void setOpenConfirmPairDialog() {
        // setValue must be called on the main thread.
        mOpenConfirmPairDialogLiveData.setValue(true);
    }

    /**
     * Resetting to false after handling lets a later set emit true again; without it the repeated
     * true is filtered out.
     */
    void clearOpenConfirmPairDialog() {
        mOpenConfirmPairDialogLiveData.setValue(false);
    }

    LiveData<Boolean> getShowProgressLiveData() {
        return mShowProgressBar;
    }

    void showProgressBar() {
        mShowProgressBarLiveData.setValue(true);
    }

    void closeProgressBar() {
        mShowProgressBarLiveData.setValue(false);
    }
}
