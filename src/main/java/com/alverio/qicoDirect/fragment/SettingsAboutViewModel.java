/*
 * Combines the connection state and transfer type pushed in by SettingsAboutFragment into two
 * outputs. getTransferType reports Idle while not connected and otherwise follows the last type
 * set, suppressing repeats. getPcNameFlag is true exactly while connected and also suppresses
 * repeats, so observers see only transitions. Both setters use setValue and so must be called on
 * the main thread.
 */
package com.alverio.qicoDirect.fragment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.alverio.qicoDirect.task.TransferModel;

public class SettingsAboutViewModel extends ViewModel {
    private final LiveData<Boolean> mPcNameFlag;

    /**
     * Starts at false, so before any connection is reported the transfer type is Idle and the
     * PC-name flag is false.
     */
    private final MutableLiveData<Boolean> mBtConnectIndicatorLiveData = new MutableLiveData<>(false);

    private final MutableLiveData<TransferModel.TransferType> mTransferTypeLiveData = new MutableLiveData<>();
    private final LiveData<TransferModel.TransferType> mTransferType;

    private final MediatorLiveData<Boolean> mPcNameFlagLiveData = new MediatorLiveData<>();

    public SettingsAboutViewModel() {
        // Report Idle while not connected
        mTransferType = Transformations.distinctUntilChanged(
                Transformations.switchMap(
                        mBtConnectIndicatorLiveData,
                        isConnected -> {
                            // Example: when connected is true and Backup has been set, the output
                            // is Backup. Switching to false gives Idle, and a later true gives
                            // Backup again from the held value.
                            if (isConnected == null || !isConnected) {
                                // A fresh LiveData holding Idle is created for each disconnected
                                // emission, and distinctUntilChanged drops it when the previous
                                // output was already Idle.
                                return new MutableLiveData<>(TransferModel.TransferType.Idle);
                            }
                            return mTransferTypeLiveData;
                        }
                )
        );

        mPcNameFlagLiveData.addSource(
                mBtConnectIndicatorLiveData,
                isBtConnect -> {
                    if (isBtConnect == null || !isBtConnect) {
                        mPcNameFlagLiveData.setValue(false);
                    } else {
                        mPcNameFlagLiveData.setValue(true);
                    }
                }
        );
        mPcNameFlag = Transformations.distinctUntilChanged(mPcNameFlagLiveData);
    }

    void setBtConnectIndicator(boolean isConnect) {
        mBtConnectIndicatorLiveData.setValue(isConnect);
    }

    void setTransferType(TransferModel.TransferType type) {
        mTransferTypeLiveData.setValue(type);
    }

    LiveData<TransferModel.TransferType> getTransferType() {
        return mTransferType;
    }

    LiveData<Boolean> getPcNameFlag() {
        return mPcNameFlag;
    }
}
