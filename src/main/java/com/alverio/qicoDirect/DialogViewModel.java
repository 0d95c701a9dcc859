/*
 * Holds two independent confirmation flags, pair and forget, as observable LiveData. Each set
 * method publishes true and its matching clear method publishes null, so observers see true only
 * between a set and the next clear.
 */
package com.alverio.qicoDirect;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DialogViewModel extends ViewModel {
    private final MutableLiveData<Boolean> mConfirmPairLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mConfirmForgetLiveData = new MutableLiveData<>();

    public LiveData<Boolean> getConfirmPairLiveData() {
        return mConfirmPairLiveData;
    }
    public void clearConfirmPair(){
        // setValue has to run on the main thread; calling it from another thread throws.
        mConfirmPairLiveData.setValue(null);
    }
    public void setConfirmPair(){
        mConfirmPairLiveData.setValue(true);
    }

    public LiveData<Boolean> getConfirmForgetLiveData() {
        return mConfirmForgetLiveData;
    }
    public void setConfirmForget(){
        mConfirmForgetLiveData.setValue(true);
    }
    public void clearConfirmForget(){
        mConfirmForgetLiveData.setValue(null);
    }



}
