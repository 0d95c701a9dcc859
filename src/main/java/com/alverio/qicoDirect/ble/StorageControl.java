/*
 * Decodes a device's 4-byte storage status, a flag byte followed by a 24-bit free-space value, and
 * can substitute a status built from preference values when the test switch is on. init reads
 * every key into fields, and a change listener keeps them current until release.
 * requestStorageStatusLE sends the request command; notifications go through
 * receiveStorageStatusChange to the monitor callback, and command responses are returned from
 * receiveStorageStatusResponse. Both paths cross-check the StorageStatus against the raw flag bits
 * and free space, and an AssertionError escapes on any mismatch.
 */
package com.alverio.qicoDirect.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.alverio.qicoDirect.constant.BleCommand;
import com.alverio.qicoDirect.utility.DataUtility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

public class StorageControl implements IStorageControl {

    public static final String PAC_INTERNAL_PREFERENCE = "psc_internal_pref";

    public static final String PREFERENCE_KEY_STORAGE_STATUS_ENABLE_TEST = "KEY_STORAGE_CTRL_STORAGE_STATUS_ENABLE_TEST";

    public static final String PREFERENCE_KEY_STORAGE_CTRL_STORAGE_STATUS = "KEY_STORAGE_CTRL_STORAGE_STATUS";
    public static final String PREFERENCE_KEY_STORAGE_CTRL_IS_SD = "KEY_STORAGE_CTRL_IS_SD";

    public static final String PREFERENCE_KEY_STORAGE_CTRL_STORAGE_LOCATION_VALID = "KEY_STORAGE_CTRL_STORAGE_LOCATION_VALID";

    public static final String PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_PHOTO = "KEY_STORAGE_CTRL_OPTION_ENABLE_PHOTO";
    public static final String PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_VIDEO = "KEY_STORAGE_CTRL_OPTION_ENABLE_VIDEO";
    public static final String PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_CONTACT = "KEY_STORAGE_CTRL_OPTION_ENABLE_CONTACT";

    public static final String PREFERENCE_KEY_STORAGE_CTRL_CAPACITY = "KEY_STORAGE_CTRL_CAPACITY";

    /**
     * init walks this array, so every field is loaded once before the listener takes over. Adding
     * a key needs both an entry here and a case in readValue.
     */
    private final String[] keys = {
            PREFERENCE_KEY_STORAGE_STATUS_ENABLE_TEST,
            PREFERENCE_KEY_STORAGE_CTRL_STORAGE_STATUS,
            PREFERENCE_KEY_STORAGE_CTRL_IS_SD,
            PREFERENCE_KEY_STORAGE_CTRL_STORAGE_LOCATION_VALID,
            PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_PHOTO,
            PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_VIDEO,
            PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_CONTACT,
            PREFERENCE_KEY_STORAGE_CTRL_CAPACITY
    };

    private final Context context;

    private final ILeTaskStorageMonitor.ILeTaskCallbackStorageMonitor leTaskCallbackStorageMonitor;

    private SharedPreferences sharedPreferences;

    /**
     * These mirror the preference values. They only affect decoding while isEnableTest is on, when
     * createStorageStatus builds the status from them in place of the device bytes.
     */
    private boolean isEnableTest = false;
    private boolean isStorageStatus = false;
    private boolean isSd = false;
    private boolean isTargetStorageLocationValid = false;
    private boolean isOptionEnablePhoto = false;
    private boolean isOptionEnableVideo = false;
    private boolean isOptionEnableContact = false;

    /**
     * createStorageStatus uses only the low three bytes of this value.
     */
    private long capacity;

    StorageControl(Context context, ILeTaskStorageMonitor.ILeTaskCallbackStorageMonitor leTaskCallbackStorageMonitor) {
        this.context = context;
        this.leTaskCallbackStorageMonitor = leTaskCallbackStorageMonitor;
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = (sharedPreferences, key) -> readValue(sharedPreferences, key);

    /**
     * Keys without a case are ignored, so other keys in the same file, such as ShareLink's
     * settings, leave these fields unchanged.
     */
    private void readValue(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case PREFERENCE_KEY_STORAGE_CTRL_STORAGE_STATUS:
                isStorageStatus = sharedPreferences.getBoolean(PREFERENCE_KEY_STORAGE_CTRL_STORAGE_STATUS, false);
                Timber.d("PREFERENCE_KEY_STORAGE_CTRL_STORAGE_STATUS, %s", isStorageStatus);
                break;
            case PREFERENCE_KEY_STORAGE_STATUS_ENABLE_TEST:
                isEnableTest = sharedPreferences.getBoolean(PREFERENCE_KEY_STORAGE_STATUS_ENABLE_TEST, false);
                Timber.d("PREFERENCE_KEY_STORAGE_STATUS_ENABLE_TEST, %s", isEnableTest);
                break;
            case PREFERENCE_KEY_STORAGE_CTRL_IS_SD:
                isSd = sharedPreferences.getBoolean(PREFERENCE_KEY_STORAGE_CTRL_IS_SD, false);
                Timber.d("PREFERENCE_KEY_STORAGE_CTRL_IS_SD, %s", isSd);
                break;
            case PREFERENCE_KEY_STORAGE_CTRL_STORAGE_LOCATION_VALID:
                isTargetStorageLocationValid = sharedPreferences.getBoolean(PREFERENCE_KEY_STORAGE_CTRL_STORAGE_LOCATION_VALID, false);
                Timber.d("PREFERENCE_KEY_STORAGE_CTRL_STORAGE_LOCATION_VALID, %s", isTargetStorageLocationValid);
                break;

            case PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_PHOTO:
                isOptionEnablePhoto = sharedPreferences.getBoolean(PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_PHOTO, false);
                Timber.d("PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_PHOTO, %s", isOptionEnablePhoto);
                break;
            case PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_VIDEO:
                isOptionEnableVideo = sharedPreferences.getBoolean(PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_VIDEO, false);
                Timber.d("PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_VIDEO, %s", isOptionEnableVideo);
                break;
            case PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_CONTACT:
                isOptionEnableContact = sharedPreferences.getBoolean(PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_CONTACT, false);
                Timber.d("PREFERENCE_KEY_STORAGE_CTRL_OPTION_ENABLE_CONTACT, %s", isOptionEnableContact);
                break;

            case PREFERENCE_KEY_STORAGE_CTRL_CAPACITY:
                capacity = sharedPreferences.getLong(PREFERENCE_KEY_STORAGE_CTRL_CAPACITY, 0);
                Timber.d("PREFERENCE_KEY_STORAGE_CTRL_CAPACITY, %s", capacity);
                break;

        }

    }

    @Override
    public void init() {
        // get shared preferences
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PAC_INTERNAL_PREFERENCE, Context.MODE_PRIVATE);
        // Every key is loaded before the listener is registered, so the fields hold the stored
        // values even if no change event ever arrives.
        for (String key : keys) {
            readValue(sharedPreferences, key);
        }
        // set onSharedPreferenceChangeListener
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Requires an earlier init, because sharedPreferences is assigned only there.
     */
    @Override
    public void release() {
        // remove onSharedPreferenceChangeListener
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void requestStorageStatusLE(IBtGatt btGatt) {
        btGatt.writeCharacteristic(BleUtility.UUID_CHAR_WRITE, BleCommand.COMMAND_REQUEST_STORAGE_STATUS);
    }

    @Override
    public void receiveStorageStatusChange(byte[] data) {
        /*
         * Storage status: 4 bytes starting at index 2,
         * a flag byte followed by the free space (little endian).
         */
        if (!hasStorageStatus(2, data)) {
            Timber.d("storage status change too short");
            return;
        }
        // The check above needs at least 6 bytes, covering indexes 2 through 5.
        StorageStatus storageStatus = internalDecoding(2, data);
        leTaskCallbackStorageMonitor.onReportStorageStatus(storageStatus);
    }

    @Override
    public StorageStatus receiveStorageStatusResponse(byte[] data) {
        // A response decodes only when byte 2 equals 1 and the array reaches index 6 (length 7 or
        // more). Anything else, including null, yields StorageStatus.EMPTY instead of an error.
        if (data != null && data.length > 2 && data[2] == 1 && hasStorageStatus(3, data)) {
            return internalDecoding(3, data);
        }
        return StorageStatus.EMPTY;
    }

    private static boolean hasStorageStatus(int position, byte[] data) {
        return data != null && data.length >= position + 4;
    }

    /**
     * Copies the four status bytes at position. In test mode they are replaced by
     * createStorageStatus output, so the device data then appears only in the first log line.
     */
    private StorageStatus internalDecoding(int position, byte[] data) {
        Timber.d("value pos :  " + position + " ->" + DataUtility.toHex(data[position]));
        StorageStatus storageStatus;
        byte flag;
        byte[] storageStatusByte = new byte[4];
        ByteBuffer.wrap(storageStatusByte).put(data, position, 4);
        if (isEnableTest) {
            storageStatusByte = createStorageStatus();
            flag = storageStatusByte[0];
            storageStatus = new StorageStatus(storageStatusByte);
        } else {
            flag = data[position];
            storageStatus = new StorageStatus(storageStatusByte);
        }

        // Bit 7
        int bit = DataUtility.getBit(flag, 7);
        // Bits 7 down to 1 must each agree with the matching StorageStatus getter, and bit 0 is
        // never checked. The ints saved from these checks only feed the log lines below.
        if ((bit == 1) != storageStatus.isStorageStatus()) {
            throw new AssertionError();
        }
        int storageStatusValue = bit;

        // Bit 6
        bit = DataUtility.getBit(flag, 6);
        if ((bit == 1) != storageStatus.isSd()) {
            throw new AssertionError();
        }
        int isOurSD = bit;

        // Bit 5
        bit = DataUtility.getBit(flag, 5);
        if ((bit == 1) != storageStatus.isTargetStorageLocationValid()) {
            throw new AssertionError();
        }
        int foundTargetStorageLocation = bit;

        // Bit 4
        bit = DataUtility.getBit(flag, 4);
        if ((bit == 1) != storageStatus.isOptionEnablePhoto()) {
            throw new AssertionError();
        }
        int optPhoto = bit;

        // Bit 3
        bit = DataUtility.getBit(flag, 3);
        if ((bit == 1) != storageStatus.isOptionEnableVideo()) {
            throw new AssertionError();
        }
        int optVideo = bit;

        // Bit 2
        bit = DataUtility.getBit(flag, 2);
        if ((bit == 1) != storageStatus.isOptionEnableContact()) {
            throw new AssertionError();
        }
        int optContact = bit;

        // Bit 1
        bit = DataUtility.getBit(flag, 1);
        if ((bit == 1) != storageStatus.isOptionEnablePcFileServerNotReady()) {
            throw new AssertionError();
        }
        int optPcFileServerNotReady = bit;

        Timber.d("storageStatus : %s", storageStatusValue);
        Timber.d("isOurSD : %s", isOurSD);
        Timber.d("foundTargetStorageLocation : %s", foundTargetStorageLocation);
        Timber.d("optPhoto : %s", optPhoto);
        Timber.d("optVideo : %s", optVideo);
        Timber.d("optContact : %s", optContact);
        Timber.d("optPcFileServerNotReady : %s", optPcFileServerNotReady);

        // 3 free space bytes, little endian
        String remainingSpaceHex = DataUtility.toHex(storageStatusByte[3]) + DataUtility.toHex(storageStatusByte[2]) + DataUtility.toHex(storageStatusByte[1]);

        long freeSpace = Long.parseLong(remainingSpaceHex, 16);
        Timber.d("Free space, %s", freeSpace);
        // The StorageStatus built from the same four bytes must report exactly this capacity.
        if (freeSpace != storageStatus.getCapacity()) {
            throw new AssertionError();
        }

        return storageStatus;
    }

    /**
     * Builds the same layout the device sends: the flag at index 0 and the capacity in indexes 1
     * to 3. Each enabled option ORs in the bit given by its StorageStatus.Flag value.
     */
    private byte[] createStorageStatus() {

        byte[] bytes = new byte[4];

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        /*
         * Flag
         */
        byte flag = 0;

        if (isStorageStatus) {
            flag |= 1 << StorageStatus.Flag.StorageStatus.getValue();
        }
        if (isSd) {
            flag |= 1 << StorageStatus.Flag.Sd.getValue();
        }
        if (isTargetStorageLocationValid) {
            flag |= 1 << StorageStatus.Flag.TargetStorageLocationValid.getValue();
        }
        if (isOptionEnablePhoto) {
            flag |= 1 << StorageStatus.Flag.OptionEnablePhoto.getValue();
        }
        if (isOptionEnableVideo) {
            flag |= 1 << StorageStatus.Flag.OptionEnableVideo.getValue();
        }
        if (isOptionEnableContact) {
            flag |= 1 << StorageStatus.Flag.OptionEnableContact.getValue();
        }

        byteBuffer.put(flag);

        /*
         * Capacity
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Reassigning bytes leaves byteBuffer wrapping the original 4-byte array, and that
            // array is what array() returns. The new 8-byte array only holds the capacity for the
            // copy below.
            bytes = new byte[8];
        } else {
            bytes = new byte[8];
        }

        ByteBuffer capacityByteBuffer = ByteBuffer.wrap(bytes);
        capacityByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian putLong writes the lowest byte first, so copying the first three bytes
        // keeps the low 24 bits. Capacity 70000 (0x011170) gives 0x70, 0x11, 0x01, and any value
        // above 0xFFFFFF loses its higher bytes.
        capacityByteBuffer.putLong(capacity);

        byteBuffer.put(bytes, 0, 3);

        return byteBuffer.array();
    }

}
