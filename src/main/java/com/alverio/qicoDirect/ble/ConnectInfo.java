/*
 * Immutable record of a connection outcome: whether it was a pairing connect, whether it
 * succeeded, and the device if one is known. It is Parcelable so it can cross component
 * boundaries, with BUNDLE_KEY as a public key string for storing it. Value equality over all three
 * fields lets callers compare an instance with EMPTY.
 */
package com.alverio.qicoDirect.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ConnectInfo implements Parcelable {

    public static final String BUNDLE_KEY = "key_connect_info";
    /**
     * Shared default with both flags false and no device; equals treats new ConnectInfo(false,
     * false) as equal to it.
     */
    public static final ConnectInfo EMPTY = new ConnectInfo();

    private final boolean pairingConnect;
    private final boolean connectSuccess;
    private final BluetoothDevice bluetoothDevice;

    private ConnectInfo() {
        this.pairingConnect = false;
        this.connectSuccess = false;
        this.bluetoothDevice = null;
    }

    public ConnectInfo(boolean pairingConnect, boolean connectSuccess) {
        this.pairingConnect = pairingConnect;
        this.connectSuccess = connectSuccess;
        this.bluetoothDevice = null;
    }

    public ConnectInfo(boolean pairingConnect, boolean connectSuccess, BluetoothDevice bluetoothDevice) {
        this.pairingConnect = pairingConnect;
        this.connectSuccess = connectSuccess;
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other scrambles the values. Any non-zero byte reads back as true.
     */
    protected ConnectInfo(Parcel in) {
        pairingConnect = in.readByte() != 0;
        connectSuccess = in.readByte() != 0;
        bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public static final Creator<ConnectInfo> CREATOR = new Creator<ConnectInfo>() {
        @Override
        public ConnectInfo createFromParcel(Parcel in) {
            return new ConnectInfo(in);
        }

        @Override
        public ConnectInfo[] newArray(int size) {
            return new ConnectInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans go out as the bytes 1 or 0. writeParcelable accepts a null device, which reads back
     * as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (pairingConnect ? 1 : 0));
        dest.writeByte((byte) (connectSuccess ? 1 : 0));
        dest.writeParcelable(bluetoothDevice, flags);
    }

    public boolean isPairingConnect() {
        return pairingConnect;
    }

    public boolean isConnectSuccess() {
        return connectSuccess;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a ConnectInfo;
        // Objects.equals lets either device be null.
        if (o == null || getClass() != o.getClass()) return false;
        ConnectInfo that = (ConnectInfo) o;
        return (pairingConnect == that.pairingConnect) &&
                (connectSuccess == that.connectSuccess) &&
                (Objects.equals(bluetoothDevice, that.bluetoothDevice));
    }

    @Override
    public int hashCode() {
        return Objects.hash(pairingConnect, connectSuccess, bluetoothDevice);
    }

    @Override
    public String toString() {
        return "ConnectInfo{" +
                "pairingConnect=" + pairingConnect +
                ", connectSuccess=" + connectSuccess +
                ", bluetoothDevice=" + bluetoothDevice +
                '}';
    }
}
