/*
 * Holds two Boolean signals that dialogs post and a screen observes: one closes the
 * unsupported-file-type warning, the other carries the delete decision. Setters use setValue, so
 * they must run on the main thread. The clear methods put null back, so an observer that
 * subscribes later is not handed an old value.
 */
package com.alverio.qicoDirect.fragment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CommonDownloadFileViewModel extends ViewModel {
    private final MutableLiveData<Boolean> mCloseFileTypeNotSupportWarningDialogLiveData;
    /**
     * Has three states: true after confirm, false after cancel, and null before any choice or once
     * cleared.
     */
    private final MutableLiveData<Boolean> mConfirmFileDeleteLiveData;

    public CommonDownloadFileViewModel() {
        mCloseFileTypeNotSupportWarningDialogLiveData = new MutableLiveData<>();
        mConfirmFileDeleteLiveData = new MutableLiveData<>();
    }

    LiveData<Boolean> getCloseFileTypeNotSupportWarningDialogLiveData() {
        return mCloseFileTypeNotSupportWarningDialogLiveData;
    }

    void setCloseFileTypeNotSupportWarningDialog() {
        mCloseFileTypeNotSupportWarningDialogLiveData.setValue(true);
    }

    void clearCloseFileTypeNotSupportWarningDialog() {
        mCloseFileTypeNotSupportWarningDialogLiveData.setValue(null);
    }

    LiveData<Boolean> getConfirmFileDeleteLiveData() {
        return mConfirmFileDeleteLiveData;
    }

    void setConfirmFileDelete() {
        mConfirmFileDeleteLiveData.setValue(true);
    }

    void setCancelFileDelete() {
        mConfirmFileDeleteLiveData.setValue(false);
    }

    void clearFileDelete() {
        mConfirmFileDeleteLiveData.setValue(null);
    }
}
