/*
 * Entry point for scanning for and connecting to a device by MAC address; it is initialised with a
 * BoxRepository and released when done. ILeEvent is the listener side for connection progress,
 * pairing and disconnect events.
 */
package com.alverio.qicoDirect.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.alverio.qicoDirect.database.BoxRepository;

public interface ILeControl {

    void init(@NonNull BoxRepository boxRepository);

    void release();

    void startScan(String macAddress, String action);

    void stopScan();

    void startConnect(String macAddress, BluetoothDevice device, boolean requestBond);

    /**
     * Extends the device-control task callback, so a listener also receives onForgetDevice
     * alongside these connection events.
     */
    interface ILeEvent extends ILeTaskDeviceControl.ILeTaskCallbackDeviceControl {
        void onLeConnecting();

        void onLeChannelReady();

        void onReceiveConnectionCreate(String macAddress,
                                       String action,
                                       byte[] data);

        void onNewPairingDeviceConnect(String macAddress,
                                       String action,
                                       byte[] data);

        void onLeDisconnect(ConnectInfo connectInfo);

        void onBtReleased();

        void onInitPairing();

        void onIs2640Set(boolean is2640Set);

        void onIsMacSet(boolean pairingConnect);

        void onUpdateUi();
    }
}
