/*
 * Parses BLE advertisement bytes in two ways. parseBeaconRecord reads a beacon layout from a
 * manufacturer payload: a little-endian company id, a type byte and a length byte, then a
 * big-endian 16-byte UUID, major, minor and tx power. It returns null on any mismatch.
 * decodeScanRecord walks length-type-value entries into PscScanRecord objects and stops at the
 * first zero, negative, truncated or unknown entry. DataType maps each type byte to its enum
 * constant through a SparseArray lookup.
 */
package com.alverio.qicoDirect.ble;

import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import timber.log.Timber;

public class ScanUtility {
    /**
     * The input is expected to start at the company id, with no length or type header in front.
     * Fewer than 4 bytes cannot hold that id plus the type and length bytes, so null is returned.
     */
    public static BeaconRecord parseBeaconRecord(byte[] scanRecord) {
        if(scanRecord.length < 4){
            return null;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(scanRecord);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Little-endian order means bytes 4C 00 give 0x4C, the only accepted company id.
        short companyId = byteBuffer.getShort();
        if(BeaconRecord.COMPANY_ID_APPLE != companyId){
            return null;
        }

        byte type = byteBuffer.get();
        if(BeaconRecord.TYPE_BEACON != type){
            return null;
        }

        // The length is a signed byte, so a value above 127 reads as negative and fails the first
        // check. With a 25-byte input, 21 bytes remain here; a length of 0x15 (21) passes, and 21
        // bytes are exactly enough for the reads below.
        byte length = byteBuffer.get();
        if(BeaconRecord.BEACON_DATA_LENGTH <= length
                && BeaconRecord.BEACON_DATA_LENGTH <= byteBuffer.remaining()
                && length <= byteBuffer.remaining()){
            // The UUID and the major and minor values are read big-endian, unlike the company id.
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
            long msb = byteBuffer.getLong();
            long lsb = byteBuffer.getLong();

            UUID uuid = new UUID(msb, lsb);

            String uuidString = uuid.toString();

            short major = byteBuffer.getShort();
            short minor = byteBuffer.getShort();

            // txPower is a signed byte, later widened to int, so 0xC5 becomes -59.
            byte txPower = byteBuffer.get();
            return new BeaconRecord(uuid, major, minor, txPower);
        }

        return null;
    }

    public static class BeaconRecord{
        private static short COMPANY_ID_APPLE = 0x4C;
        private static byte TYPE_BEACON = 0x02;
        /**
         * 21 = 16 UUID bytes + 2 major + 2 minor + 1 tx power.
         */
        public static int BEACON_DATA_LENGTH = 21;

        private final UUID uuid;
        private final short major;
        private final short minor;
        private final int txPower;

        public BeaconRecord(UUID uuid, short major, short minor, int txPower) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.txPower = txPower;
        }

        public UUID getUuid() {
            return uuid;
        }

        public short getMajor() {
            return major;
        }

        public short getMinor() {
            return minor;
        }

        public int getTxPower() {
            return txPower;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            BeaconRecord that = (BeaconRecord) other;
            return major == that.major
                    && minor == that.minor
                    && txPower == that.txPower
                    && Objects.equals(uuid, that.uuid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(uuid, major, minor, txPower);
        }

        @Override
        public String toString() {
            return "BeaconRecord{" +
                    "uuid=" + uuid +
                    ", major=" + major +
                    ", minor=" + minor +
                    ", txPower=" + txPower +
                    '}';
        }
    }


    public static class PscScanRecord {
        /**
         * Each constant's value is the advertising type code read from the byte after an entry's
         * length.
         */
        public enum DataType{
            Flags(0x01),
            ServiceUuidPartial16(0x02),
            ServiceUuidComplete16(0x03),
            ServiceUuidPartial32(0x04),
            ServiceUuidComplete32(0x05),
            ServiceUuidPartial128(0x06),
            ServiceUuidComplete128(0x07),
            LocalNameShort(0x08),
            LocalNameComplete(0x09),
            TxPowerLevel(0x0A),
            ServiceData16(0x16),
            ServiceData32(0x20),
            ServiceData128(0x21),
            /**
             * The cast makes this value -1, not 255. That matches decodeScanRecord, which passes
             * the type as a sign-extended byte.
             */
            ManufacturerSpecificData((byte) 0xFF);

            /**
             * Built in a static block because enum constructors cannot touch static fields. A code
             * missing from the table looks up as null.
             */
            static final SparseArray<DataType> Table;
            static {
                Table = new SparseArray<>();
                Table.append(DataType.Flags.value, DataType.Flags);
                Table.append(DataType.ServiceUuidPartial16.value, DataType.ServiceUuidPartial16);
                Table.append(DataType.ServiceUuidComplete16.value, DataType.ServiceUuidComplete16);
                Table.append(DataType.ServiceUuidPartial32.value, DataType.ServiceUuidPartial32);
                Table.append(DataType.ServiceUuidComplete32.value, DataType.ServiceUuidComplete32);
                Table.append(DataType.ServiceUuidPartial128.value, DataType.ServiceUuidPartial128);
                Table.append(DataType.ServiceUuidComplete128.value, DataType.ServiceUuidComplete128);
                Table.append(DataType.LocalNameShort.value, DataType.LocalNameShort);
                Table.append(DataType.LocalNameComplete.value, DataType.LocalNameComplete);
                Table.append(DataType.TxPowerLevel.value, DataType.TxPowerLevel);
                Table.append(DataType.ServiceData16.value, DataType.ServiceData16);
                Table.append(DataType.ServiceData32.value, DataType.ServiceData32);
                Table.append(DataType.ServiceData128.value, DataType.ServiceData128);
                Table.append(DataType.ManufacturerSpecificData.value, DataType.ManufacturerSpecificData);
            }
            private int value;

            DataType(int value){
                this.value = value;
            }

            /**
             * Narrowing to a byte restores the wire form, so ManufacturerSpecificData gives 0xFF
             * again.
             */
            byte getTypeByte(){
                return (byte) value;
            }

            public int getValue(){
                return this.value;
            }

            @Override
            public String toString() {
                return "DataType{" +
                        "value=" + this.getClass().getSimpleName() + "(" + this.value +")" +
                        '}';
            }

            /**
             * The argument is expected in signed-byte form, for example -1 for 0xFF. An unlisted
             * code returns null.
             */
            static DataType getDataType(int value){
                return Table.get(value);
            }
        }

        private final DataType dataType;
        private final byte[] data;

        PscScanRecord(DataType dataType, byte[] data){
            this.dataType = dataType;
            this.data = data;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            PscScanRecord that = (PscScanRecord) other;
            // The payloads are compared by content, so two records from separate scans with the
            // same type and bytes are equal.
            return dataType == that.dataType && Arrays.equals(data, that.data);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(dataType);
            result = 31 * result + Arrays.hashCode(data);
            return result;
        }

        public DataType getDataType() {
            return dataType;
        }

        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "PscScanRecord{" +
                    "dataType=" + dataType +
                    ", data=" + Arrays.toString(data) +
                    '}';
        }
    }
    /**
     * For example, the input 02 01 06 03 03 0F 18 gives Flags with [06] and then
     * ServiceUuidComplete16 with [0F 18]. Little-endian order has no effect here, since only
     * single bytes are read.
     */
    public static List<PscScanRecord> decodeScanRecord(byte[] scanRecord){
        List<PscScanRecord> list = new ArrayList<>();
        byte[] buffer;
        int count;

        ByteBuffer byteBuffer = ByteBuffer.wrap(scanRecord);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        while (byteBuffer.hasRemaining()){
            // The length is signed, and it counts the type byte plus the payload. A zero length
            // (trailing padding), a negative length, or a length larger than the bytes left ends
            // the walk.
            count  = byteBuffer.get();
            if(count > 0 && byteBuffer.remaining() > 0 && byteBuffer.remaining() >= count){
                byte dataType = byteBuffer.get();
                PscScanRecord.DataType type = PscScanRecord.DataType.getDataType(dataType);
                if(null == type){
                    Timber.d("skip unrecognized scan record data type, %s", dataType);
                    // An unknown type stops the whole walk, so valid entries after it are not
                    // returned.
                    break;
                }else{
                    // A length of 1 means a type with no payload, which gives an empty data array.
                    buffer = new byte[count-1];
                    if(count-1 > 0){
                        byteBuffer.get(buffer);
                    }
                    PscScanRecord pscScanRecord = new PscScanRecord(type, buffer);
                    list.add(pscScanRecord);
                }
            }else{
                break;
            }
        }

        return list;
    }
}
