/*
 * Derives whether the upload and share buttons are enabled from three inputs that callers push
 * through the setters: the Bluetooth connection flag, the LE handshake result and the transfer
 * type. Each button stream nests switchMap calls, so an inner source is followed only while every
 * outer condition holds. Each chain ends in one of two constant sources, false or true. A notify
 * flag re-reads the upload state on demand, and a separate flag reports a failed server ping. The
 * setters use setValue, so they must run on the main thread.
 */
package com.alverio.qicoDirect.fragment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.alverio.qicoDirect.task.TransferModel;

public class MainViewModel extends ViewModel {
    /**
     * Starts false, so both button chains take the disconnected branch and emit false until a
     * connection is reported.
     */
    private final MutableLiveData<Boolean> mBtConnectIndicatorLiveData = new MutableLiveData<>(false);
    private final MutableLiveData<TransferModel.TransferType> mTransferTypeLiveData = new MutableLiveData<>();
    /**
     * Drops repeated equal types, so setting the same type twice does not re-run the inner
     * switchMap lambdas.
     */
    private final LiveData<TransferModel.TransferType> mTransferType = Transformations.distinctUntilChanged(mTransferTypeLiveData);
    /**
     * These two sources are never written after construction. They act as fixed false and true
     * outputs that the chains return instead of computing a value.
     */
    private final LiveData<Boolean> mNegativeLiveData = new MutableLiveData<>(false);
    private final LiveData<Boolean> mConfirmLiveData = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> mShowPingServerResultFailLiveData = new MutableLiveData<>();
    /**
     * Emits true once even if setPingServerResultFail is called repeatedly, because equal
     * consecutive values are dropped; clearing to null counts as a change and is delivered.
     */
    private final LiveData<Boolean> mPingServerResultFail = Transformations.distinctUntilChanged(mShowPingServerResultFailLiveData);
    /**
     * Has no initial value, so a connected chain stays silent until the first handshake result
     * arrives.
     */
    private final MutableLiveData<Boolean> mLeHandshakeStatusLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mNotifyUnlockUploadButtonLiveData = new MutableLiveData<>();

    // Upload needs a connection and a completed handshake, and no backup, share or download in progress
    private final LiveData<Boolean> mEnableUploadButtonLiveData = Transformations.switchMap(
            Transformations.distinctUntilChanged(mBtConnectIndicatorLiveData), btConnect -> {
        // When a lambda returns null, switchMap detaches the previous inner source, so the result
        // keeps the value it last emitted.
        if (btConnect == null) return null;
        return btConnect ?
                Transformations.switchMap(mLeHandshakeStatusLiveData, leStatus -> {
                    if (leStatus == null) return null;
                    return leStatus ?
                            Transformations.switchMap(mTransferType, transferType -> {
                                if (transferType == null) return null;
                                // For example, connected, handshake true and type Idle resolve to
                                // the true source; switching to Download resolves to the false
                                // source and disables upload.
                                return transferType == TransferModel.TransferType.Backup ||
                                        transferType == TransferModel.TransferType.Share ||
                                        transferType == TransferModel.TransferType.Download ? mNegativeLiveData : mConfirmLiveData;
                            })
                    : mNegativeLiveData;
                })
                : mNegativeLiveData;
            });

    // Share needs a connection and a completed handshake, and a transfer type of Idle, Backup, Download or Share
    private final LiveData<Boolean> mEnableShareButtonLiveData = Transformations.switchMap(
            Transformations.distinctUntilChanged(mBtConnectIndicatorLiveData), btConnect -> {
        if (btConnect == null) return null;
        return btConnect ?
                Transformations.switchMap(mLeHandshakeStatusLiveData, leStatus -> {
                    if (leStatus == null) return null;
                    return leStatus ?
                            Transformations.switchMap(mTransferType, transferType -> {
                                if (transferType == null) return null;
                                // Unlike upload, a running backup, download or share keeps sharing
                                // enabled; any other type resolves to false.
                                return transferType == TransferModel.TransferType.Idle ||
                                        transferType == TransferModel.TransferType.Backup ||
                                        transferType == TransferModel.TransferType.Download ||
                                        transferType == TransferModel.TransferType.Share ? mConfirmLiveData : mNegativeLiveData;
                            })
                    : mNegativeLiveData;
                })
                : mNegativeLiveData;
            });

    /**
     * Follows the upload state only while the notify flag is true. After the reset sets null, the
     * lambda returns null and this stream holds its last value. The flag is not distinct-filtered,
     * so each setNotifyUnlockUploadButton call re-attaches the upload stream and re-delivers its
     * current value.
     */
    private final LiveData<Boolean> mFixUnlockUploadLiveData = Transformations.switchMap(mNotifyUnlockUploadButtonLiveData, notifyEnableUploadButton ->
            notifyEnableUploadButton != null && notifyEnableUploadButton ?
                    Transformations.switchMap(mEnableUploadButtonLiveData, enableUploadButton ->
                            enableUploadButton != null && enableUploadButton ? mConfirmLiveData : mNegativeLiveData)
                    : null);

    void setBtConnectIndicator(boolean connected) {
        mBtConnectIndicatorLiveData.setValue(connected);
    }

    void setTransferType(TransferModel.TransferType transferType) {
        mTransferTypeLiveData.setValue(transferType);
    }

    LiveData<Boolean> getEnableUploadButtonLiveData() {
        return mEnableUploadButtonLiveData;
    }

    LiveData<Boolean> getFixUnlockUploadLiveData() {
        return mFixUnlockUploadLiveData;
    }

    void setNotifyUnlockUploadButton() {
        mNotifyUnlockUploadButtonLiveData.setValue(true);
    }

    void resetNotifyUnlockUploadButton() {
        mNotifyUnlockUploadButtonLiveData.setValue(null);
    }

    LiveData<Boolean> getEnableShareButtonLiveData() {
        return mEnableShareButtonLiveData;
    }

    LiveData<Boolean> getPingServerResult() {
        return mPingServerResultFail;
    }

    void setPingServerResultFail() {
        mShowPingServerResultFailLiveData.setValue(true);
    }

    LiveData<Boolean> getLeHandshakeStatusLiveData() {
        return mLeHandshakeStatusLiveData;
    }

    /**
     * Setting null rather than false lets the next failure pass the distinct filter as a new
     * value.
     */
    void clearPingServerResultFail() {
        mShowPingServerResultFailLiveData.setValue(null);
    }

    void setLeHandshakeStatus(boolean isSuccessful) {
        mLeHandshakeStatusLiveData.setValue(isSuccessful);
    }
}
