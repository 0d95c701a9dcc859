/*
 * Holds two navigation requests as LiveData<Boolean>: open settings and open the download page. A
 * setter posts true, and the matching clear call restores null so the request is not redelivered
 * to a new observer.
 */
package com.alverio.qicoDirect.fragment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CommonSettingsViewModel extends ViewModel {
    private final MutableLiveData<Boolean> mOpenSettingsLiveData;
    private final MutableLiveData<Boolean> mOpenDownloadPageLiveData;

    public CommonSettingsViewModel() {
        mOpenSettingsLiveData = new MutableLiveData<>();
        mOpenDownloadPageLiveData = new MutableLiveData<>();
    }

    LiveData<Boolean> getOpenSettingsLiveData() {
        return mOpenSettingsLiveData;
    }

    void setOpenSettings() {
        mOpenSettingsLiveData.setValue(true);
    }

    void clearOpenSettings() {
        mOpenSettingsLiveData.setValue(null);
    }

    /**
     * Unlike the settings pair, the download-page methods are public, so code outside this package
     * can reach them.
     */
    public LiveData<Boolean> getOpenDownloadPageLiveData() {
        return mOpenDownloadPageLiveData;
    }

    public void setOpenDownloadPage() {
        mOpenDownloadPageLiveData.setValue(true);
    }

    public void clearOpenDownloadPage() {
        mOpenDownloadPageLiveData.setValue(null);
    }

}
