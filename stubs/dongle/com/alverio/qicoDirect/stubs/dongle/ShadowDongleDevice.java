/*
 * Stand-in radio for the box (see DongleBox): connectGatt reaches the box, and bonding with it
 * puts it among the adapter's bonded devices.
 */
package com.alverio.qicoDirect.stubs.dongle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowDongleDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport);
        DongleBox.get().onConnectGatt(device, gatt, callback);
        return gatt;
    }

    /**
     * Bonds at once and returns true, unlike Android, where createBond only starts an asynchronous
     * pairing.
     */
    @Implementation
    @Override
    protected boolean createBond() {
        DongleBox.get().onBondChanged(device, true);
        return true;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        DongleBox.get().onBondChanged(device, false);
        return true;
    }
}
