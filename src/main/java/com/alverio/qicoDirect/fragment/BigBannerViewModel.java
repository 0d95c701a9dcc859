/*
 * Holds phone storage figures for BigBannerFragment in LiveData that lives as long as the
 * fragment, and publishes a new value only when it differs from the current one.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class BigBannerViewModel extends AndroidViewModel {


    private final MutableLiveData<PhoneStorageData> mPhoneStorageLiveData = new MutableLiveData<>();

    public BigBannerViewModel(@NonNull Application application) {
        super(application);
    }


    LiveData<PhoneStorageData> getPhoneStorageLiveData() { return mPhoneStorageLiveData; }

    /**
     * data must not be null, because equals is called on it. Skipping equal values spares
     * observers a redraw, and setValue must be called on the main thread.
     */
    void setPhoneStorageData(PhoneStorageData data) {
        if (data.equals(mPhoneStorageLiveData.getValue())) {
            return;
        }
        mPhoneStorageLiveData.setValue(data);
    }
}
