/*
 * A device-control task that reacts to connect and disconnect, forgets the device from either
 * side, and sets the LED from a type plus red, green and blue values.
 */
package com.alverio.qicoDirect.ble;

import androidx.annotation.NonNull;

public interface ILeTaskDeviceControl extends ILeTask {
    void onDisconnect();

    void onConnect();

    void forgetDevice();

    void forgetDeviceFromPc();

    void ledSetup(int type, int red, int green, int blue);

    interface ILeTaskCallbackDeviceControl extends ILeTask.ILeTaskCallback {
        void onForgetDevice(@NonNull byte[] value);
    }
}
