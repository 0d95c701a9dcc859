/*
 * Turns Android Bluetooth LE integer codes and bit masks into readable strings for logging, and
 * builds the fixed characteristic and descriptor UUIDs from four-hex-digit short codes placed on
 * the Bluetooth base UUID. The UUID constants are filled once in the static initializer through
 * uuidFromShortCode32, and shortCodeFromUuid does the reverse so that logged UUIDs on that base
 * shrink back to their short code. Every method is static and keeps no state. The nested helpers
 * decode characteristic and descriptor property, permission, write-type and format values. Most
 * switch-based dumps fall back to "Unknown(n)" for codes they don't list, while getFormatType
 * returns a plain "Unknown".
 */
package com.alverio.qicoDirect.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

import java.util.UUID;

public class BleUtility {

    /**
     * The last four groups of the Bluetooth base UUID, with a short code supplying the first
     * group. It is stored upper case, so shortCodeFromUuid lowercases it before comparing it with
     * UUID.toString output, which is lower case.
     */
    private static final String baseBluetoothUuidPostfix = "0000-1000-8000-00805F9B34FB";

    /**
     * Maps a connection state to its name by literal value, 0 through 3 in the order disconnected,
     * connecting, connected, disconnecting. Any other value, e.g. 7, yields "Unknown(7)" instead
     * of throwing, so the result can go straight into a log line.
     */
    public static String dumpGattState(int intState) {
        switch (intState) {
            case 0: {
                return "STATE_DISCONNECTED";
            }
            case 1: {
                return "STATE_CONNECTING";
            }
            case 2: {
                return "STATE_CONNECTED";
            }
            case 3: {
                return "STATE_DISCONNECTING";
            }
        }
        return "Unknown(" + intState + ")";
    }

    /**
     * Names scan failure codes 1 to 6 and treats 0 as NO_ERROR. The cases are literal numbers
     * rather than platform constants. Any other code returns e.g. "Unknown(9)".
     */
    public static String checkScanFailedCode(int errorCode){
        switch (errorCode){
            case 0:
                return "NO_ERROR";
            case 1:
                return "SCAN_FAILED_ALREADY_STARTED";
            case 2:
                return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
            case 3:
                return "SCAN_FAILED_INTERNAL_ERROR";
            case 4:
                return "SCAN_FAILED_FEATURE_UNSUPPORTED";
            case 5:
                return "SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES";
            case 6:
                return "SCAN_FAILED_SCANNING_TOO_FREQUENTLY";
        }

        return "Unknown(" + errorCode + ")";
    }



    /**
     * Package-private characteristic and descriptor UUIDs, assigned in the static block below.
     * Because they are declared final without initializers, each one must be set there exactly
     * once or the class does not compile.
     */
    static final UUID UUID_CHAR_WRITE,
        UUID_CHAR_NOTIFY,
        UUID_CHAR_20_BYTE_WRITE,
        UUID_CHAR_20_BYTE_NOTIFY,
        UUID_CHAR7_BYTE_WRITE,
        UUID_CHAR8_BYTE_NOTIFY,
        UUID_DESCRIPTOR;

    /**
     * Public so that code outside this package can address this characteristic; like the others,
     * it is built from a short code on the base UUID.
     */
    public static final UUID UUID_CHAR_PSC;

    static final UUID UUID_MODEL_NUMBER_STRING;

    public static final UUID UUID_TEST_PSC;

    static {
        // Each short code becomes the first UUID field, and UUID.fromString zero-extends it:
        // "DBA3" gives 0000dba3-0000-1000-8000-00805f9b34fb. The static block finishes before
        // other classes can read these fields, so they never see them as null.
        UUID_CHAR_WRITE         = uuidFromShortCode32("DBA3");
        UUID_CHAR_NOTIFY        = uuidFromShortCode32("DBA4");
        UUID_CHAR_20_BYTE_WRITE = uuidFromShortCode32("DBA5");
        UUID_CHAR_20_BYTE_NOTIFY= uuidFromShortCode32("DBA6");
        UUID_CHAR7_BYTE_WRITE   = uuidFromShortCode32("DBA7");
        UUID_CHAR8_BYTE_NOTIFY  = uuidFromShortCode32("DBA8");

        UUID_CHAR_PSC           = uuidFromShortCode32("DBAB");
        UUID_MODEL_NUMBER_STRING= uuidFromShortCode32("2A24");

        // Test PSC for the test only
        UUID_TEST_PSC           = uuidFromShortCode32("180A");

        // The order of these assignments doesn't matter, because each depends only on the constant
        // postfix.
        UUID_DESCRIPTOR         = uuidFromShortCode32("2902");
    }

    /**
     * Names each listed status and appends the raw number to every one except GATT_SUCCESS, so
     * GATT_FAILURE becomes "GATT_FAILURE(257)". An unlisted status such as 1 comes back as
     * "Unknown(1)". The cases use the platform constants, so the values follow the SDK.
     */
    static String dumpGattStatus(int intStatus) {
        switch (intStatus) {
            case BluetoothGatt.GATT_SUCCESS: {
                return "GATT_SUCCESS";
            }
            case BluetoothGatt.GATT_READ_NOT_PERMITTED: {
                return "GATT_READ_NOT_PERMITTED(" + intStatus + ")";
            }
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: {
                return "GATT_WRITE_NOT_PERMITTED(" + intStatus + ")";
            }
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: {
                return "GATT_INSUFFICIENT_AUTHENTICATION(" + intStatus + ")";
            }
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: {
                return "GATT_REQUEST_NOT_SUPPORTED(" + intStatus + ")";
            }
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: {
                return "GATT_INSUFFICIENT_ENCRYPTION(" + intStatus + ")";
            }
            case BluetoothGatt.GATT_INVALID_OFFSET: {
                return "GATT_INVALID_OFFSET(" + intStatus + ")";
            }
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: {
                return "GATT_INVALID_ATTRIBUTE_LENGTH(" + intStatus + ")";
            }
            case BluetoothGatt.GATT_CONNECTION_CONGESTED: {
                return "GATT_CONNECTION_CONGESTED(" + intStatus + ")";
            }
            case BluetoothGatt.GATT_FAILURE: {
                return "GATT_FAILURE(" + intStatus + ")";
            }
        }
        return "Unknown(" + intStatus + ")";
    }

    /**
     * Concatenates the short code with the base postfix and parses the result. UUID.fromString
     * reads each dash-separated field as hex, so four digits land in the low half of the first
     * field. A code that isn't hex makes fromString throw IllegalArgumentException, which inside
     * the static block fails class initialization.
     */
    private static UUID uuidFromShortCode32(final String shortCode) {
        return UUID.fromString(shortCode + "-" + baseBluetoothUuidPostfix);
    }

    /**
     * Reverses uuidFromShortCode32 for display. A lowercased UUID that starts with "0000" and
     * contains the lowercased base postfix is cut to characters 4 to 7 and bracketed:
     * "0000dba3-0000-1000-8000-00805f9b34fb" gives "[DBA3]". Any other UUID is returned whole in
     * lower case.
     */
    static String shortCodeFromUuid(final UUID uuid) {
        String strUuid = uuid.toString().toLowerCase();
        String postfix = "-" + baseBluetoothUuidPostfix.toLowerCase();
        if (strUuid.startsWith("0000") && strUuid.contains(postfix)) {
            return "[" + strUuid.substring(4, 8).toUpperCase() + "]";
        }
        return strUuid;
    }

    /**
     * Names the adapter scan modes: none, connectable, and connectable and discoverable. Any other
     * value yields "Unknown(n)".
     */
    static String dumpScanMode(int intScanMode) {
        switch (intScanMode) {
            case BluetoothAdapter.SCAN_MODE_NONE: {
                return "SCAN_MODE_NONE";
            }
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE: {
                return "SCAN_MODE_CONNECTABLE";
            }
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE: {
                return "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
            }
        }
        return "Unknown(" + intScanMode + ")";
    }


    /**
     * Static decoders for descriptor-related bit masks; the nested class is static, so no
     * BleUtility instance is needed.
     */
    static class DescriptorHelper {

        /**
         * Builds a comma-separated list of the characteristic property flags present, in the order
         * of the checks below; cnt only decides whether a separator goes before the next name. For
         * example, 0x1A (READ 0x02, WRITE 0x08, NOTIFY 0x10) gives "PROPERTY_READ, PROPERTY_WRITE,
         * PROPERTY_NOTIFY", and 0 gives an empty string. Set bits with no matching check are
         * dropped without notice. The logic matches CharacteristicHelper.dumpProperties, so a
         * change here needs making in both.
         */
        static String dumpProperties(int properties) {
            StringBuilder sb = new StringBuilder();
            int cnt = 0;
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_BROADCAST)) {
                cnt++;
                sb.append("PROPERTY_BROADCAST");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_READ)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_READ");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_WRITE_NO_RESPONSE");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_WRITE)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_WRITE");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_NOTIFY");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_INDICATE");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_SIGNED_WRITE");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_EXTENDED_PROPS");
            }
            return sb.toString();
        }

        /**
         * Same pattern over BluetoothGattDescriptor's permission flags. For example, 0x11
         * (PERMISSION_READ 0x01, PERMISSION_WRITE 0x10) gives "PERMISSION_READ, PERMISSION_WRITE",
         * and 0 gives an empty string.
         */
        static String dumpPermissions(int properties) {
            StringBuilder sb = new StringBuilder();
            int cnt = 0;
            if (isBitSet(properties, BluetoothGattDescriptor.PERMISSION_READ)) {
                cnt++;
                sb.append("PERMISSION_READ");
            }
            if (isBitSet(properties, BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_READ_ENCRYPTED");
            }
            if (isBitSet(properties, BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_READ_ENCRYPTED_MITM");
            }
            if (isBitSet(properties, BluetoothGattDescriptor.PERMISSION_WRITE)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_WRITE");
            }
            if (isBitSet(properties, BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_WRITE_ENCRYPTED");
            }
            if (isBitSet(properties, BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_WRITE_ENCRYPTED_MITM");
            }
            if (isBitSet(properties, BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_WRITE_SIGNED");
            }
            if (isBitSet(properties, BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_WRITE_SIGNED_MITM");
            }
            return sb.toString();
        }

        /**
         * True only when every bit of mask is set in value, not merely one of them; a zero mask
         * always gives true.
         */
        static boolean isBitSet(int value, int mask) {
            return (value & mask) == mask;
        }

        final SparseArray<String> values = new SparseArray<>();

    }

    /**
     * Static decoders for characteristic fields; dumpProperties and isBitSet here duplicate those
     * in DescriptorHelper.
     */
    static class CharacteristicHelper {

        static String dumpProperties(int properties) {
            StringBuilder sb = new StringBuilder();
            int cnt = 0;
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_BROADCAST)) {
                cnt++;
                sb.append("PROPERTY_BROADCAST");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_READ)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_READ");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_WRITE_NO_RESPONSE");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_WRITE)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_WRITE");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_NOTIFY");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_INDICATE");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_SIGNED_WRITE");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PROPERTY_EXTENDED_PROPS");
            }
            return sb.toString();
        }

        /**
         * Decodes permission bits using BluetoothGattCharacteristic's constants, with the same
         * order and output format as DescriptorHelper.dumpPermissions.
         */
        static String dumpPermissions(int properties) {
            StringBuilder sb = new StringBuilder();
            int cnt = 0;
            if (isBitSet(properties, BluetoothGattCharacteristic.PERMISSION_READ)) {
                cnt++;
                sb.append("PERMISSION_READ");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_READ_ENCRYPTED");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_READ_ENCRYPTED_MITM");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PERMISSION_WRITE)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_WRITE");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_WRITE_ENCRYPTED");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_WRITE_ENCRYPTED_MITM");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_WRITE_SIGNED");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("PERMISSION_WRITE_SIGNED_MITM");
            }
            return sb.toString();
        }

        /**
         * Lists the write types whose bits are all set. With the SDK values DEFAULT 2, NO_RESPONSE
         * 1 and SIGNED 4, an input of 3 gives "WRITE_TYPE_DEFAULT, WRITE_TYPE_NO_RESPONSE", while
         * a single write type decodes to one name.
         */
        static String dumpWriteTypes(int properties) {
            StringBuilder sb = new StringBuilder();
            int cnt = 0;
            if (isBitSet(properties, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
                cnt++;
                sb.append("WRITE_TYPE_DEFAULT");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("WRITE_TYPE_NO_RESPONSE");
            }
            if (isBitSet(properties, BluetoothGattCharacteristic.WRITE_TYPE_SIGNED)) {
                if (cnt > 0)
                    sb.append(", ");
                cnt++;
                sb.append("WRITE_TYPE_SIGNED");
            }
            return sb.toString();
        }

        /**
         * Names a value format constant. Unlike the other switch-based dumps, an unlisted value
         * returns plain "Unknown" without the number.
         */
        static String getFormatType(int formatType) {
            switch (formatType) {
                case BluetoothGattCharacteristic.FORMAT_SINT8: {
                    return "FORMAT_SINT8";
                }
                case BluetoothGattCharacteristic.FORMAT_SINT16: {
                    return "FORMAT_SINT16";
                }
                case BluetoothGattCharacteristic.FORMAT_SFLOAT: {
                    return "FORMAT_SFLOAT";
                }
                case BluetoothGattCharacteristic.FORMAT_SINT32: {
                    return "FORMAT_SINT32";
                }
                case BluetoothGattCharacteristic.FORMAT_FLOAT: {
                    return "FORMAT_FLOAT";
                }
                case BluetoothGattCharacteristic.FORMAT_UINT16: {
                    return "FORMAT_UINT16";
                }
                case BluetoothGattCharacteristic.FORMAT_UINT8: {
                    return "FORMAT_UINT8";
                }
                case BluetoothGattCharacteristic.FORMAT_UINT32: {
                    return "FORMAT_UINT32";
                }
            }
            return "Unknown";
        }

        static boolean isBitSet(int value, int mask) {
            return (value & mask) == mask;
        }

        final SparseArray<String> values = new SparseArray<>();
    }

}
