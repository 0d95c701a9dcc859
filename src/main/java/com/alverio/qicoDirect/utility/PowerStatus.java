/*
 * Carries a battery reading together with dock, phone and wireless charging flags as one
 * Parcelable value, for example in a Bundle under BUNDLE_KEY. writeToParcel and the Parcel
 * constructor must walk the fields in the same order: battery info first, then the three flags as
 * bytes. equals and hashCode cover all four fields.
 */
package com.alverio.qicoDirect.utility;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class PowerStatus implements Parcelable {
    public static final String BUNDLE_KEY = "key_power_status";
    /**
     * Shared instance holding BatteryInfo.EMPTY and false flags; its flags can still be changed
     * through the setters.
     */
    public static  final PowerStatus EMPTY = new PowerStatus();

    /**
     * The reference is final, but the three flags below have setters, and equals and hashCode
     * depend on them, so changing a flag changes both.
     */
    private final BatteryUtility.BatteryInfo batteryInfo;
    private boolean dockChargingStatus;
    private boolean phoneChargingStatus;
    private boolean phoneWirelessCharging;


    private PowerStatus() {
        this.batteryInfo = BatteryUtility.BatteryInfo.EMPTY;
        this.dockChargingStatus = false;
        this.phoneChargingStatus = false;
        this.phoneWirelessCharging = false;
    }

    public PowerStatus(BatteryUtility.BatteryInfo info, boolean dock, boolean phone,boolean wireless) {
        this.batteryInfo = info;
        this.dockChargingStatus = dock;
        this.phoneChargingStatus = phone;
        this.phoneWirelessCharging = wireless;
    }

    /**
     * Reads in the order writeToParcel writes. Any nonzero byte reads as true, and swapping two
     * reads would silently swap their flags.
     */
    protected PowerStatus(Parcel in) {
        // BatteryInfo's class loader lets the Parcel rebuild that Parcelable type.
        batteryInfo = in.readParcelable(BatteryUtility.BatteryInfo.class.getClassLoader());
        dockChargingStatus = in.readByte() != 0;
        phoneChargingStatus = in.readByte() != 0;
        phoneWirelessCharging = in.readByte() != 0;
    }

    public BatteryUtility.BatteryInfo getBatteryInfo() {
        return batteryInfo;
    }

    public boolean isDockChargingStatus() {
        return dockChargingStatus;
    }

    public void setDockChargingStatus(boolean dockChargingStatus) {
        this.dockChargingStatus = dockChargingStatus;
    }

    public boolean isPhoneChargingStatus() {
        return phoneChargingStatus;
    }

    public void setPhoneChargingStatus(boolean phoneChargingStatus) {
        this.phoneChargingStatus = phoneChargingStatus;
    }

    public boolean isPhoneWirelessCharging() {
        return phoneWirelessCharging;
    }

    public void setPhoneWirelessCharging(boolean phoneWirelessCharging) {
        this.phoneWirelessCharging = phoneWirelessCharging;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(batteryInfo, flags);
        dest.writeByte((byte) (dockChargingStatus ? 1 : 0));
        dest.writeByte((byte) (phoneChargingStatus ? 1 : 0));
        dest.writeByte((byte) (phoneWirelessCharging ? 1 : 0));
    }

    public static final Creator<PowerStatus> CREATOR = new Creator<PowerStatus>() {
        @Override
        public PowerStatus createFromParcel(Parcel in) {
            return new PowerStatus(in);
        }

        @Override
        public PowerStatus[] newArray(int size) {
            return new PowerStatus[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals a PowerStatus.
        if (o == null || getClass() != o.getClass()) return false;
        PowerStatus that = (PowerStatus) o;
        // Battery info is compared with Objects.equals, so two null readings count as equal.
        return dockChargingStatus == that.dockChargingStatus && phoneChargingStatus == that.phoneChargingStatus && phoneWirelessCharging == that.phoneWirelessCharging && Objects.equals(batteryInfo, that.batteryInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances have equal hashes.
        return Objects.hash(batteryInfo, dockChargingStatus, phoneChargingStatus, phoneWirelessCharging);
    }

    @Override
    public String toString() {
        return "PowerStatus{" + "batteryInfo=" + batteryInfo + ", dockChargingStatus=" + dockChargingStatus + ", phoneChargingStatus=" + phoneChargingStatus + ", phoneWirelessCharging=" + phoneWirelessCharging + '}';
    }
}
