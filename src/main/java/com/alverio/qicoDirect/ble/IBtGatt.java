/*
 * Write and RSSI-read operations on a GATT connection, each marked for worker-thread callers. Only
 * the list overload takes an explicit reliable-write choice; the single-array overloads take none.
 */
package com.alverio.qicoDirect.ble;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;
import java.util.UUID;

public interface IBtGatt {
    @WorkerThread
    void writeCharacteristic(@NonNull UUID uuid, @NonNull List<byte[]> values,
                             boolean isEnableReliableWrite);

    @WorkerThread
    void writeCharacteristic(@NonNull UUID uuid, @NonNull byte[] value);

    @WorkerThread
    void writeCharacteristicForChargingStatus(@NonNull UUID uuid, @NonNull byte[] value);

    @WorkerThread
    void readRemoteRssi();
}
