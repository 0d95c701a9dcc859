/*
 * Carries connection and warning events from the code that detects them to the screens that
 * observe them, with one LiveData per event. Each event has a set method that stores true or a
 * payload and a getter that exposes it read-only. Most events also have a clear method that resets
 * the value to false or null. LiveData gives its latest value to each observer that starts
 * observing, so a set value stays pending until it is cleared. All setters are public, while most
 * getters and clearers are visible only inside the fragment package.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.alverio.qicoDirect.ble.ConnectInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServiceConnectorSharedViewModel extends AndroidViewModel {
    /**
     * Every field except mForceClearUpUiLiveData starts with no value, so observers receive
     * nothing until the first set.
     */
    private final MutableLiveData<Boolean> mOnLeConnectingLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnLeConnectedLiveData = new MutableLiveData<>();
    /**
     * Holds the ConnectInfo of the disconnect rather than a flag, and holds null after
     * clearOnLeDisconnected, so observers have to skip null.
     */
    private final MutableLiveData<ConnectInfo> mOnLeDisconnectedLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnConnectionEndLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnCheckIsMainScreenLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnForgetDeviceLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnTransferDuplicateLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnPcServerDisconnectedLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnPcServerDisconnectedLiveDataAfterPairing = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnPingServerForTransferResultLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnBleShareLinkResultLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnNotifyOtherTaskIsRunningLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnNotifyIsChargingFirstLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnNotifyPhoneBatteryLevelTooLowLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnNotifyWarningForceBackupLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnNotifyPhoneBatteryTooHotLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mOnNotifyReopenBluetoothLiveData = new MutableLiveData<>();

    private final MutableLiveData<Boolean> mOnFileServerNotReadyLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mLeHandshakeStatusLiveData = new MutableLiveData<>();
    /**
     * Starts at false, so an observer that registers before any set gets false straight away.
     */
    private final MutableLiveData<Boolean> mForceClearUpUiLiveData = new MutableLiveData<>(false);

    /**
     * The Application goes to AndroidViewModel, which makes it available through getApplication().
     */
    @Inject
    public ServiceConnectorSharedViewModel(Application application) {
        super(application);
    }

    /**
     * Uses setValue, so it has to be called on the main thread, and observers are notified before
     * it returns.
     */
    public void setOnLeConnecting() {
        mOnLeConnectingLiveData.setValue(true);
    }

    /**
     * Resets to false rather than null, so a screen that observes again later sees false instead
     * of the old connecting event.
     */
    void clearOnLeConnecting() {
        mOnLeConnectingLiveData.setValue(false);
    }

    LiveData<Boolean> getOnLeConnectingLiveData() {
        return mOnLeConnectingLiveData;
    }

    public void setOnLeConnected() {
        mOnLeConnectedLiveData.setValue(true);
    }

    /**
     * Nothing in this class resets this value, so once it is set, every later observer receives
     * true.
     */
    public LiveData<Boolean> getOnLeConnected() {
        return mOnLeConnectedLiveData;
    }

    public void setOnLeDisconnected(ConnectInfo connectInfo) {
        mOnLeDisconnectedLiveData.setValue(connectInfo);
    }

    void clearOnLeDisconnected() {
        mOnLeDisconnectedLiveData.setValue(null);
    }

    LiveData<ConnectInfo> getOnLeDisconnectedLiveData() {
        return mOnLeDisconnectedLiveData;
    }

    public void setOnConnectionEnd() {
        mOnConnectionEndLiveData.setValue(true);
    }

    void clearOnConnectionEnd() {
        mOnConnectionEndLiveData.setValue(false);
    }

    LiveData<Boolean> getOnConnectionEndLiveData() {
        return mOnConnectionEndLiveData;
    }

    /**
     * Has no clear method, so the true value is replayed to every new observer.
     */
    public void setOnCheckIsMainScreen() {
        mOnCheckIsMainScreenLiveData.setValue(true);
    }

    public LiveData<Boolean> getOnCheckIsMainScreenLiveData() {
        return mOnCheckIsMainScreenLiveData;
    }

    public void setOnForgetDevice() {
        mOnForgetDeviceLiveData.setValue(true);
    }

    public void clearOnForgetDevice() {
        mOnForgetDeviceLiveData.setValue(false);
    }

    public LiveData<Boolean> getOnForgetDeviceLiveData() {
        return mOnForgetDeviceLiveData;
    }

    /**
     * Uses postValue, so it can be called from any thread, and observers get the value only after
     * the main thread runs the posted task. If clearOnTransferDuplicate runs before that task, the
     * pending true replaces the cleared false.
     */
    public void setOnTransferDuplicate() {
        mOnTransferDuplicateLiveData.postValue(true);
    }

    void clearOnTransferDuplicate() {
        mOnTransferDuplicateLiveData.setValue(false);
    }

    LiveData<Boolean> getOnTransferDuplicateLiveData() {
        return mOnTransferDuplicateLiveData;
    }

    public void setOnPcServerDisconnected() {
        mOnPcServerDisconnectedLiveData.setValue(true);
    }

    /**
     * Resets to null, not false, so observers of this event have to ignore null as well as act on
     * true.
     */
    public void clearOnPcServerDisconnected() {
        mOnPcServerDisconnectedLiveData.setValue(null);
    }

    LiveData<Boolean> getOnPcServerDisconnectedLiveData() {
        return mOnPcServerDisconnectedLiveData;
    }

    public void setOnPcServerDisconnectedAfterPairing() {
        mOnPcServerDisconnectedLiveDataAfterPairing.setValue(true);
    }

    public void clearOnPcServerDisconnectedAfterPairing() {
        mOnPcServerDisconnectedLiveDataAfterPairing.setValue(null);
    }

    LiveData<Boolean> getOnPcServerDisconnectedLiveDataAfterPairing() {
        return mOnPcServerDisconnectedLiveDataAfterPairing;
    }

    /**
     * Carries the ping result itself, so observers get either true or false. If two posts happen
     * before the main thread runs, only the later result is delivered.
     */
    public void setOnPingServerForTransferResult(boolean isOk) {
        mOnPingServerForTransferResultLiveData.postValue(isOk);
    }

    void clearOnPingServerForTransferResult() {
        mOnPingServerForTransferResultLiveData.setValue(null);
    }

    LiveData<Boolean> getOnPingServerForTransferResultLiveData() {
        return mOnPingServerForTransferResultLiveData;
    }

    /**
     * Has no clear method, so the last posted result is replayed to every new observer.
     */
    public void setOnBleShareLinkResult(boolean ok) {
        mOnBleShareLinkResultLiveData.postValue(ok);
    }

    LiveData<Boolean> getOnBleShareLinkResultLiveData() {
        return mOnBleShareLinkResultLiveData;
    }

    /**
     * These notify setters all use postValue, so they may run on a background thread. A clear done
     * before the posted task runs is overwritten by that task.
     */
    public void setOnNotifyOtherTaskIsRunning() {
        mOnNotifyOtherTaskIsRunningLiveData.postValue(true);
    }

    public void setOnNotifyIsChargingFirst() {
        mOnNotifyIsChargingFirstLiveData.postValue(true);
    }

    public void setOnNotifyPhoneBatteryLevelTooLow() {
        mOnNotifyPhoneBatteryLevelTooLowLiveData.postValue(true);
    }

    public void setOnNotifyWarningForceBackup() {
        mOnNotifyWarningForceBackupLiveData.postValue(true);
    }

    public void setOnNotifyPhoneBatteryTooHot() {
        mOnNotifyPhoneBatteryTooHotLiveData.postValue(true);
    }

    public void setOnReopenBluetooth() {
        mOnNotifyReopenBluetoothLiveData.postValue(true);
    }

    /**
     * These clears use setValue(null), so they have to run on the main thread, and they leave null
     * for any later observer.
     */
    void clearOnNotifyIsChargingFirst() {
        mOnNotifyIsChargingFirstLiveData.setValue(null);
    }

    void clearOnNotifyOtherTaskIsRunning() {
        mOnNotifyOtherTaskIsRunningLiveData.setValue(null);
    }

    void clearOnNotifyPhoneBatteryLevelTooLow() {
        mOnNotifyPhoneBatteryLevelTooLowLiveData.setValue(null);
    }

    void clearOnNotifyWarningForceBackup() {
        mOnNotifyWarningForceBackupLiveData.setValue(null);
    }

    void clearOnNotifyPhoneBatteryTooHot() {
        mOnNotifyPhoneBatteryTooHotLiveData.setValue(null);
    }

    void clearOnNotifyReopenBluetooth() {
        mOnNotifyReopenBluetoothLiveData.setValue(null);
    }

    LiveData<Boolean> getOnNotifyOtherTaskIsRunningLiveData() {
        return mOnNotifyOtherTaskIsRunningLiveData;
    }

    LiveData<Boolean> getOnNotifyIsChargingFirstLiveData() {
        return mOnNotifyIsChargingFirstLiveData;
    }

    LiveData<Boolean> getOnNotifyPhoneBatteryLevelTooLowLiveData() {
        return mOnNotifyPhoneBatteryLevelTooLowLiveData;
    }

    LiveData<Boolean> getOnNotifyWarningForceBackupLiveData() {
        return mOnNotifyWarningForceBackupLiveData;
    }

    LiveData<Boolean> getOnNotifyPhoneBatteryTooHotLiveData() {
        return mOnNotifyPhoneBatteryTooHotLiveData;
    }

    LiveData<Boolean> getOnNotifyReopenBluetoothLiveData() {
        return mOnNotifyReopenBluetoothLiveData;
    }

    /**
     * Unlike the notify setters, this uses setValue, so callers have to be on the main thread.
     */
    public void setOnFileServerNotReadyLiveData() {
        mOnFileServerNotReadyLiveData.setValue(true);
    }

    void clearOnFileServerNotReady() {
        mOnFileServerNotReadyLiveData.setValue(null);
    }

    LiveData<Boolean> getOnFileServerNotReadyLiveData() {
        return mOnFileServerNotReadyLiveData;
    }

    /**
     * The handshake flag is the only event whose set, clear and getter are all public, so code
     * outside the fragment package can both raise and reset it.
     */
    public void setLeHandshakeStatus() {
        mLeHandshakeStatusLiveData.setValue(true);
    }

    /**
     * Resets to false, so observers see an explicit false rather than null.
     */
    public void clearLeHandshakeStatus() {
        mLeHandshakeStatusLiveData.setValue(false);
    }

    public LiveData<Boolean> getLeHandshakeStatusLiveData() {
        return mLeHandshakeStatusLiveData;
    }

    /**
     * Only this flag has an initial value (false), so setting true is always a change that
     * observers see.
     */
    public void setForceClearUpUiLiveData() {
        mForceClearUpUiLiveData.setValue(true);
    }

    /**
     * Resets to false, matching the initial value, so a screen that observes again after a clear
     * behaves as if no forced clean-up had been requested.
     */
    void clearForceClearUpUi() {
        mForceClearUpUiLiveData.setValue(false);
    }

    LiveData<Boolean> getForceClearUpUiLiveData() {
        return mForceClearUpUiLiveData;
    }
}
