/*
 * Stand-in radio for the box (see DongleBox): the GATT client calls of a connection to the box go
 * to the box, which answers through the connection's BluetoothGattCallback.
 */
package com.alverio.qicoDirect.stubs.dongle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowDongleGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean discoverServices() {
        return DongleBox.get().discoverServices(gatt);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        return DongleBox.get().getService(gatt, uuid);
    }

    /**
     * Ignores both arguments: the box notifies once the CCCD descriptor write enables it, while
     * Android also needs this call before it passes notifications on.
     */
    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return DongleBox.get().getService(gatt, DongleBox.SERVICE) != null;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return DongleBox.get().writeDescriptor(gatt, descriptor);
    }

    @Implementation
    @Override
    protected boolean beginReliableWrite() {
        return DongleBox.get().beginReliableWrite(gatt);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return DongleBox.get().writeCharacteristic(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean executeReliableWrite() {
        return DongleBox.get().executeReliableWrite(gatt);
    }

    @Implementation
    @Override
    protected void abortReliableWrite() {
        DongleBox.get().abortReliableWrite(gatt);
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return DongleBox.get().readCharacteristic(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        return DongleBox.get().readRemoteRssi(gatt);
    }

    @Implementation
    @Override
    protected void disconnect() {
        super.disconnect();
        DongleBox.get().disconnect(gatt);
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        DongleBox.get().close(gatt);
    }
}
