/*
 * Holds a storage report made of one flag byte, whose bits 0 to 6 are read through Flag, and a
 * capacity taken from the next three bytes of a little-endian payload. The byte-array constructor
 * parses the four-byte wire form. create builds that same form from a flag byte and a number, then
 * parses it back, so both paths give identical fields. The Parcel constructor and writeToParcel
 * carry the parsed fields between Android components.
 */
package com.alverio.qicoDirect.ble;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

public class StorageStatus implements Parcelable {
    /**
     * Placeholder with every flag bit set, so each isX method returns true, and a capacity of
     * 0xFFFF.
     */
    public static final StorageStatus EMPTY = new StorageStatus();

    public static final String BUNDLE_KEY = "key_storage_status";

    private final byte flagValue;
    private final long capacity;

    /**
     * Tests one bit, for example offset 3 gives mask 0b1000, so flag byte 0x08 returns true and
     * 0x07 false; the byte widens to int with its sign, which leaves masks up to bit 6 unaffected.
     */
    static boolean isFlagSet(byte flagValue, StorageStatus.Flag flag) {
        int mask = 1 << flag.getValue();
        return ((flagValue & mask) == mask);
    }

    private StorageStatus() {
        this.flagValue = (byte)0xFF;
        capacity = 0xFFFF;
    }

    /**
     * Needs at least four bytes, or ByteBuffer throws BufferUnderflowException; any bytes after
     * the fourth are ignored.
     */
    StorageStatus(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        flagValue = buffer.get();

        // Capacity is carried in the lower 3 bytes, little endian.
        byte[] bytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new byte[Long.BYTES] : new byte[Long.BYTES] ;
        // Copying only three bytes into a zeroed eight-byte array leaves the top five bytes zero,
        // so capacity ranges from 0 to 0xFFFFFF and is never negative; payload 05 10 27 00 yields
        // flags 0x05 (StorageStatus and TargetStorageLocationValid set) and capacity 0x002710 =
        // 10000.
        buffer.get(bytes, 0, 3);
        buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        capacity = buffer.getLong();
    }

    public static StorageStatus create(byte flagValue, long capacity) {
        byte[] bytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new byte[Long.BYTES] : new byte[Long.BYTES] ;
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Little-endian order puts the least significant byte first, so copying the first three
        // bytes keeps only the low 24 bits; a capacity of 0x01000010 comes back as 0x10 after
        // parsing.
        buffer.putLong(capacity);

        byte[] data = new byte[4];
        buffer = ByteBuffer.wrap(data);
        buffer.put(flagValue);
        buffer.put(bytes, 0, 3);
        return new StorageStatus(data);
    }

    /**
     * Reads in the order writeToParcel writes, byte then long, so the two methods must change
     * together.
     */
    protected StorageStatus(Parcel in) {
        flagValue = in.readByte();
        capacity = in.readLong();
    }

    public boolean isStorageStatus() {
        return isFlagSet(flagValue, Flag.StorageStatus);
    }

    public boolean isSd() {
        return isFlagSet(flagValue, Flag.Sd);
    }

    public boolean isTargetStorageLocationValid() {
        return isFlagSet(flagValue, Flag.TargetStorageLocationValid);
    }

    public boolean isOptionEnablePhoto() {
        return isFlagSet(flagValue, Flag.OptionEnablePhoto);
    }

    public boolean isOptionEnableVideo() {
        return isFlagSet(flagValue, Flag.OptionEnableVideo);
    }

    public boolean isOptionEnableContact() {
        return isFlagSet(flagValue, Flag.OptionEnableContact);
    }

    public boolean isOptionEnablePcFileServerNotReady() {
        return isFlagSet(flagValue, Flag.OptionEnablePcFileServerNotReady);
    }

    public long getCapacity() {
        return capacity;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeByte(flagValue);
        dest.writeLong(capacity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        StorageStatus that = (StorageStatus) o;

        if (flagValue != that.flagValue) {
            return false;
        }
        return capacity == that.capacity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(flagValue, capacity);
    }

    @Override
    public String toString() {
        return "StorageStatus{" +
                "flagValue=" + flagValue +
                ", storageStatus=" + isStorageStatus() +
                ", isSd=" + isSd() +
                ", isTargetValid=" + isTargetStorageLocationValid() +
                ", photo=" + isOptionEnablePhoto() +
                ", video=" + isOptionEnableVideo() +
                ", contacts=" + isOptionEnableContact() +
                ", pcFileServerNotReady=" + isOptionEnablePcFileServerNotReady() +
                ", capacity=" + capacity +
                '}';
    }

    /**
     * Each constant names a bit position in the flag byte; bit 7 has no constant.
     */
    enum Flag {
        StorageStatus(0),
        Sd(1),
        TargetStorageLocationValid(2),
        OptionEnablePhoto(3),
        OptionEnableVideo(4),
        OptionEnableContact(5),
        OptionEnablePcFileServerNotReady(6);

        private final int offset;

        Flag(int offset) {
            this.offset = offset;
        }

        public int getValue() {
            return offset;
        }

        @Override
        public String toString() {
            return "Flags{" +
                    "offset=" + offset +
                    '}';
        }
    }

    /**
     * Parcelable requires this creator, and it rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<StorageStatus> CREATOR = new Parcelable.Creator<StorageStatus>() {
        @Override
        public StorageStatus createFromParcel(Parcel in) {
            return new StorageStatus(in);
        }

        @Override
        public StorageStatus[] newArray(int size) {
            return new StorageStatus[size];
        }
    };
}
