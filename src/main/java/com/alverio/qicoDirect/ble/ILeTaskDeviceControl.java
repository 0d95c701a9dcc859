package com.alverio.qicoDirect.ble;

import androidx.annotation.NonNull;

public interface ILeTaskDeviceControl extends ILeTask {
    void onDisconnect();

    void onConnect();

    void forgetDevice();

    void forgetDeviceFromPc();

    void ledSetup(int startColor, int endColor, int pattern, int status);

    interface ILeTaskCallbackDeviceControl extends ILeTask.ILeTaskCallback {
        void onForgetDevice(@NonNull byte[] value);
    }
}
