/*
 * Passes back presses from the sync dialog through LiveData: hitBack sets true and resetHitBack
 * clears it to null; because both use setValue, they must be called on the main thread.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MediaSyncDialogViewModel extends ViewModel {
    private final MutableLiveData<Boolean> mHitBackLiveData = new MutableLiveData<>();

    LiveData<Boolean> getHitBackLiveData() {
        return mHitBackLiveData;
    }

    void hitBack() {
        mHitBackLiveData.setValue(true);
    }

    void resetHitBack() {
        mHitBackLiveData.setValue(null);
    }
}
