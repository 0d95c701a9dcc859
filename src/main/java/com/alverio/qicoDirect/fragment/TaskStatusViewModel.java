/*
 * Holds transfer and connection status as LiveData that other components set and observers read.
 * The connection indicator, transfer type and transfer state are exposed through
 * distinctUntilChanged, so observers see only changes. LED-setup enable, storage status,
 * no-transfer-needed and force-clear-up-UI are exposed directly and deliver every value. Setters
 * that use postValue can be called from any thread and deliver later on the main thread, while
 * those that use setValue must be called on the main thread and deliver at once. @Singleton makes
 * it one shared instance within the Dagger component that builds it.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.task.TransferModel;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TaskStatusViewModel extends AndroidViewModel {
    private final LiveData<Boolean> mBtConnectIndicator;
    private final LiveData<TransferModel.TransferType> mTransferType;
    private final LiveData<TransferModel.TransferState> mTransferState;
    /**
     * Starts false, so observers of the connection indicator first see the disconnected state.
     */
    private final MutableLiveData<Boolean> mBtConnectIndicatorLiveData = new MutableLiveData<>(false);
    /**
     * The transfer type starts as Idle, and the state below starts as Ignore, until a setter runs.
     */
    private final MutableLiveData<TransferModel.TransferType> mTransferTypeLiveData = new MutableLiveData<>(TransferModel.TransferType.Idle);
    private final MutableLiveData<StorageStatus> mStorageStatusLiveData = new MutableLiveData<>();
    private final MutableLiveData<TransferModel.TransferState> mTransferStateLiveData = new MutableLiveData<>(TransferModel.TransferState.Ignore);
    private final MutableLiveData<Boolean> mNoFileTransferNeededLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mLedSetupEnableLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mForceClearUpUiLiveData = new MutableLiveData<>();

    @Inject
    public TaskStatusViewModel(Application application) {
        super(application);

        // Example: setting Backup twice in a row reaches observers once, while Backup, Idle,
        // Backup reaches them three times.
        mBtConnectIndicator = Transformations.distinctUntilChanged(mBtConnectIndicatorLiveData);
        mTransferType = Transformations.distinctUntilChanged(mTransferTypeLiveData);
        mTransferState = Transformations.distinctUntilChanged(mTransferStateLiveData);
    }

    public LiveData<Boolean> getBtConnectIndicatorLiveData() {
        return mBtConnectIndicator;
    }

    public void setBtConnectIndicator(boolean isConnect) {
        // postValue keeps only the latest pending value: posting true and then false before the
        // main thread runs delivers only false.
        mBtConnectIndicatorLiveData.postValue(isConnect);
    }

    public LiveData<Boolean> getLedSetupEnableLiveData() {
        return mLedSetupEnableLiveData;
    }

    public void setLedSetupEnable(boolean isEnable) {
        mLedSetupEnableLiveData.postValue(isEnable);
    }

    LiveData<TransferModel.TransferType> getTransferTypeLiveData() {
        return mTransferType;
    }

    public void setTransferType(TransferModel.TransferType type) {
        mTransferTypeLiveData.setValue(type);
    }

    LiveData<TransferModel.TransferState> getTransferStateLiveData() {
        return mTransferState;
    }

    public LiveData<Boolean> getForceClearUpUiLiveData() {
        return mForceClearUpUiLiveData;
    }

    public void setForceClearUpUi(boolean isError) {
        // Posted, so it may be set from a background thread; repeated equal values are still
        // delivered.
        mForceClearUpUiLiveData.postValue(isError);
    }

    public void setTransferState(TransferModel.TransferState state) {
        mTransferStateLiveData.setValue(state);
    }

    LiveData<StorageStatus> getStorageStatusLiveData() {
        return mStorageStatusLiveData;
    }

    public void setStorageStatus(StorageStatus storageStatus) {
        mStorageStatusLiveData.setValue(storageStatus);
    }

    public LiveData<Boolean> getNoFileTransferNeededLiveData() {
        return mNoFileTransferNeededLiveData;
    }

    public void setNoFileTransferNeeded() {
        // Raised with true and reset to null by clearNoFileTransferNeeded, so observers must treat
        // null as the cleared state. The reset keeps a new observer from receiving a stale true.
        mNoFileTransferNeededLiveData.setValue(true);
    }

    public void clearNoFileTransferNeeded() {
        mNoFileTransferNeededLiveData.setValue(null);
    }
}
