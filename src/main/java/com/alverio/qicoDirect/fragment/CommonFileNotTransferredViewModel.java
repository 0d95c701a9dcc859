/*
 * Carries one close signal for the file-not-transferred warning: the set method posts true, and
 * the clear method restores null so an observer attaching later does not receive the old true
 * again.
 */
package com.alverio.qicoDirect.fragment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CommonFileNotTransferredViewModel extends ViewModel {
    private final MutableLiveData<Boolean> mCloseFileNotTransferredDialogLiveData;

    public CommonFileNotTransferredViewModel() {
        mCloseFileNotTransferredDialogLiveData = new MutableLiveData<>();
    }

    LiveData<Boolean> getCloseFileNotTransferredDialogLiveData() {
        return mCloseFileNotTransferredDialogLiveData;
    }

    void setCloseFileNotTransferredDialog() {
        mCloseFileNotTransferredDialogLiveData.setValue(true);
    }

    void clearCloseFileNotTransferredDialog() {
        mCloseFileNotTransferredDialogLiveData.setValue(null);
    }
}
