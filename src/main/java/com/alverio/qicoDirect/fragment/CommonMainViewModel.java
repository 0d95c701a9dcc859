/*
 * Collects close signals for the warning dialogs shown over the main screen, one
 * MutableLiveData<Boolean> per dialog. A dialog's button calls the matching set method, which
 * posts true. The matching clear method restores null, so a later observer is not handed the old
 * true. The dialog fragments in this package fetch this class through ViewModelProvider on their
 * activity, so the dialog and the screen that observes it share one instance.
 */
package com.alverio.qicoDirect.fragment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CommonMainViewModel extends ViewModel {
    /**
     * Each field is created once in the constructor and is final. Null means nothing is pending;
     * true means the dialog asked to close.
     */
    private final MutableLiveData<Boolean> mCloseConnectWiFiWarningDialogLiveData;
    private final MutableLiveData<Boolean> mCloseShareWarningDialogLiveData;
    private final MutableLiveData<Boolean> mCloseBleShareFailDialogLiveData;
    private final MutableLiveData<Boolean> mCloseFileServerNotReadyDialogLiveData;
    private final MutableLiveData<Boolean> mCloseIsChargingFirstLiveData;
    private final MutableLiveData<Boolean> mClosePhoneBatteryLevelTooLowDialogLiveData;
    private final MutableLiveData<Boolean> mCloseWarningForceBackupDialogLiveData;
    private final MutableLiveData<Boolean> mClosePhoneBatteryTooHotDialogLiveData;
    private final MutableLiveData<Boolean> mCloseReopenBluetoothDialogLiveData;

    public CommonMainViewModel() {
        mCloseConnectWiFiWarningDialogLiveData = new MutableLiveData<>();
        mCloseShareWarningDialogLiveData = new MutableLiveData<>();
        mCloseBleShareFailDialogLiveData = new MutableLiveData<>();
        mCloseFileServerNotReadyDialogLiveData = new MutableLiveData<>();
        mCloseIsChargingFirstLiveData = new MutableLiveData<>();
        mClosePhoneBatteryLevelTooLowDialogLiveData = new MutableLiveData<>();
        mCloseWarningForceBackupDialogLiveData = new MutableLiveData<>();
        mClosePhoneBatteryTooHotDialogLiveData = new MutableLiveData<>();
        mCloseReopenBluetoothDialogLiveData = new MutableLiveData<>();
    }

    /**
     * Returned as read-only LiveData, so observers cannot post values through it.
     */
    LiveData<Boolean> getCloseConnectWiFiWarningDialogLiveData() {
        return mCloseConnectWiFiWarningDialogLiveData;
    }

    /**
     * setValue must run on the main thread, which is where dialog button callbacks are delivered.
     */
    void setCloseConnectWiFiWarningDialog() {
        mCloseConnectWiFiWarningDialogLiveData.setValue(true);
    }

    /**
     * Null is the same value a freshly constructed field holds, so clearing returns the signal to
     * its initial state.
     */
    void clearCloseConnectWiFiWarningDialog() {
        mCloseConnectWiFiWarningDialogLiveData.setValue(null);
    }

    LiveData<Boolean> getCloseShareWarningDialogLiveData() {
        return mCloseShareWarningDialogLiveData;
    }

    void setCloseShareWarningDialog() {
        mCloseShareWarningDialogLiveData.setValue(true);
    }

    void clearCloseShareWarningDialog() {
        mCloseShareWarningDialogLiveData.setValue(null);
    }

    LiveData<Boolean> getCloseBleShareFailDialogLiveData() {
        return mCloseBleShareFailDialogLiveData;
    }

    void setCloseBleShareFailDialog() {
        mCloseBleShareFailDialogLiveData.setValue(true);
    }

    void clearCloseBleShareFailDialog() {
        mCloseBleShareFailDialogLiveData.setValue(null);
    }

    LiveData<Boolean> getCloseFileServerNotReadyDialogLiveData() {
        return mCloseFileServerNotReadyDialogLiveData;
    }

    void setCloseFileServerNotReadyDialog() {
        mCloseFileServerNotReadyDialogLiveData.setValue(true);
    }

    void clearCloseFileServerNotReadyDialog() {
        mCloseFileServerNotReadyDialogLiveData.setValue(null);
    }

    /**
     * The charging-first, battery-low, force-backup, battery-hot and reopen-Bluetooth signals
     * follow the same set-to-true and clear-to-null pattern.
     */
    void setCloseIsChargingFirstDialog() {mCloseIsChargingFirstLiveData.setValue(true);}
    void clearCloseIsChargingFirstDialog() {mCloseIsChargingFirstLiveData.setValue(null);}

    void setClosePhoneBatteryLevelTooLowDialog() {mClosePhoneBatteryLevelTooLowDialogLiveData.setValue(true);}
    void clearClosePhoneBatteryLevelTooLowDialog() {mClosePhoneBatteryLevelTooLowDialogLiveData.setValue(null);}

    /**
     * ContinueBackupCheckDialogFragment posts this from both of its buttons before it starts the
     * backup service.
     */
    void setCloseWarningForceBackupDialog() {mCloseWarningForceBackupDialogLiveData.setValue(true);}
    void clearCloseWarningForceBackupDialog() {mCloseWarningForceBackupDialogLiveData.setValue(null);}

    void setClosePhoneBatteryTooHotDialog() {mClosePhoneBatteryTooHotDialogLiveData.setValue(true);}
    void clearClosePhoneBatteryTooHotDialog() {mClosePhoneBatteryTooHotDialogLiveData.setValue(null);}

    /**
     * Follows the same true-then-null cycle as the other close signals.
     */
    void setCloseReopenBluetoothDialog(){mCloseReopenBluetoothDialogLiveData.setValue(true);}

    void clearCloseReopenBluetoothDialog(){mCloseReopenBluetoothDialogLiveData.setValue(null);}

}
