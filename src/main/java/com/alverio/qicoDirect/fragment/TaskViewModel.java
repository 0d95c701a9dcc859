/*
 * Holds screen state as LiveData that callers change through update, set and clear methods and
 * that observers watch through getters typed as read-only LiveData. Most boolean flags pair a set
 * method that writes true with a clear method that writes false, so a flag stays true until it is
 * cleared. Every write uses setValue except the reader attachment, which uses postValue.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Dagger scope makes one component hand the same instance to every injection site that asks
 * for TaskViewModel.
 */
@Singleton
public class TaskViewModel extends AndroidViewModel {
    /**
     * Starts at "Not Connected", so an observer gets a label before the first updateNetworkName
     * call.
     */
    private final MutableLiveData<String> mNetworkNameLiveData = new MutableLiveData<>("Not Connected");
    private final MutableLiveData<Boolean> mWrongOrWithoutIpLiveData = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> mCheckRestartLiveData = new MutableLiveData<>(false);
    /**
     * These fields have no initial value: observers receive nothing and getValue returns null
     * until the first write.
     */
    private final MutableLiveData<String> mPcNameLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mModel2640LiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mModelMacLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mDisableUploadButtonLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mCheckWifiUpdateLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mMiraCastLiveData = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> mBondingFromSettingPageLiveData = new MutableLiveData<>(false);
    /**
     * Starts at 0 and otherwise holds whatever int connection type was last posted; this class
     * gives the values no meaning.
     */
    private final MutableLiveData<Integer> mQicoReaderAttachedLiveData = new MutableLiveData<>(0);
    private final MutableLiveData<Boolean> mQicoReaderSetupLiveData = new MutableLiveData<>(false);
    /**
     * Unlike the other flags, this one reads true from the start until clearContinueBackup writes
     * false.
     */
    private final MutableLiveData<Boolean> mContinueBackupLiveData = new MutableLiveData<>(true);

    /**
     * Reached through TaskViewModel_Factory; the Application is kept by AndroidViewModel and is
     * available through getApplication().
     */
    @Inject
    public TaskViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<String> getNetworkNameLiveData() {
        return mNetworkNameLiveData;
    }

    /**
     * setValue notifies active observers at once and throws if it is called off the main thread,
     * so every setValue-based method here must run there.
     */
    public void updateNetworkName(String networkName) {
        mNetworkNameLiveData.setValue(networkName);
    }

    /**
     * Package-private, so only classes in this fragment package can observe this flag or clear it.
     */
    LiveData<Boolean> getWrongOrWithoutIpLiveData() {
        return mWrongOrWithoutIpLiveData;
    }

    void clearWrongOrWithoutIp() {
        mWrongOrWithoutIpLiveData.setValue(false);
    }

    public void setWrongOrWithoutIp() {
        mWrongOrWithoutIpLiveData.setValue(true);
    }

    public LiveData<Boolean> getCheckRestartLiveData() {
        return mCheckRestartLiveData;
    }

    public void clearCheckRestart() {
        mCheckRestartLiveData.setValue(false);
    }

    public void setCheckRestart() {
        mCheckRestartLiveData.setValue(true);
    }

    LiveData<String> getPcNameLiveData() {
        return mPcNameLiveData;
    }

    public void updatePcName(String pcName) {
        mPcNameLiveData.setValue(pcName);
    }

    LiveData<Boolean> getModel2640LiveData() {
        return mModel2640LiveData;
    }

    public void updateModel2640(boolean value) {
        mModel2640LiveData.setValue(value);
    }

    public void updateModelMac(boolean value) {
        mModelMacLiveData.setValue(value);
    }

    LiveData<Boolean> getDisableUploadButtonLiveData() {
        return mDisableUploadButtonLiveData;
    }

    void clearDisableUploadButton() {
        mDisableUploadButtonLiveData.setValue(false);
    }

    public void updateDisableUploadButton() {
        mDisableUploadButtonLiveData.setValue(true);
    }

    public LiveData<Boolean> getCheckWifiUpdateLiveData() {
        return mCheckWifiUpdateLiveData;
    }

    public void setCheckWifiUpdateLiveData() {
        mCheckWifiUpdateLiveData.setValue(true);
    }

    public LiveData<Boolean> getMiraCastLiveData() {
        return mMiraCastLiveData;
    }

    public void clearMiraCast() {
        mMiraCastLiveData.setValue(false);
    }

    public void setMiraCast() {
        mMiraCastLiveData.setValue(true);
    }

    public LiveData<Boolean> getBondingFromSettingPageLiveData() {
        return mBondingFromSettingPageLiveData;
    }

    public void clearBondingFromSettingPage() {
        mBondingFromSettingPageLiveData.setValue(false);
    }

    public void setBondingFromSettingPage() {
        mBondingFromSettingPageLiveData.setValue(true);
    }

    /**
     * postValue may be called from any thread; observers see the value later on the main thread,
     * and if several posts arrive before that dispatch, only the last one is delivered.
     */
    public void setQicoReaderAttached(int connectionType) {
        mQicoReaderAttachedLiveData.postValue(connectionType);
    }

    public LiveData<Integer> getQicoReaderAttachedLiveData() {
        return mQicoReaderAttachedLiveData;
    }

    public LiveData<Boolean> getContinueBackupLiveData() {
        return mContinueBackupLiveData;
    }
    public void clearContinueBackup() {
        mContinueBackupLiveData.setValue(false);
    }

    public void setContinueBackup() {
        mContinueBackupLiveData.setValue(true);
    }
}
