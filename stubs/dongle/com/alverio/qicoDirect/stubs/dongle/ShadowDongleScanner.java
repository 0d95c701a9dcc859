/*
 * Stand-in radio for the box (see DongleBox): a scan the app starts with
 * BluetoothLeScanner.startScan(filters, settings, callback) hears the box's advertisement.
 */
package com.alverio.qicoDirect.stubs.dongle;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothLeScanner.class)
public class ShadowDongleScanner extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        DongleBox.get().advertiseTo(filters, callback);
    }
}
