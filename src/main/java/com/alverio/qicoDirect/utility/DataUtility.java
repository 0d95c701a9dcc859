/*
 * Static helpers that convert between hex strings and byte arrays, format short hex dumps for logs
 * and read single bits of a byte.
 */
package com.alverio.qicoDirect.utility;

import java.math.BigInteger;

public class DataUtility {

    private static final int DUMP_LENGTH = 8;

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static byte[] decodeUsingBigInteger(String bytes) {
        // toByteArray prepends a 0x00 sign byte when the top bit is set, so "FF" yields {0x00,
        // 0xFF}, and the first byte is dropped to give {0xFF}.
        byte[] byteArray = new BigInteger(bytes, 16).toByteArray();
        if (byteArray[0] == 0) {
            byte[] output = new byte[byteArray.length - 1];
            System.arraycopy(byteArray, 1, output, 0, output.length);
            return output;
        }
        return byteArray;
    }

    public static String encodeUsingBigIntegerStringFormat(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        // Width is two digits per byte, so {0x0A} gives "%02x" and "0a" with its leading zero.
        return String.format("%0" + (bytes.length << 1) + "x", bi);
    }

    public static String encodeUsingBigIntegerToString(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        // Leading zeros are not kept: {0x0A} gives "a".
        return bi.toString(16);
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, DUMP_LENGTH);
    }

    public static String bytesToHex(byte[] bytes, int dumpLength) {
        StringBuilder sb = new StringBuilder();
        if (dumpLength <= 0) dumpLength = DUMP_LENGTH;
        // With the default 8 and a 10-byte array, this prints eight pairs like "0A-FF" and then ",
        // with more 2byte(s), total 10 byte(s)".
        int len = Math.min(dumpLength, bytes.length);
        for(int j = 0; j < len; j++)
        {
            int v = bytes[j] & 0xFF;
            sb.append(hexArray[v >>> 4]).append(hexArray[v & 0x0F]);
            if (j + 1 < len) sb.append('-');
        }
        if (bytes.length > dumpLength) {
            sb.append(", with more ").append(bytes.length-dumpLength).append("byte(s), total ").append(bytes.length).append(" byte(s)");
        }
        return sb.toString();
    }

    public static String toHex(byte b) {
        String result = "";
        result += "0123456789ABCDEF".charAt(b >> 4 & 0xf);
        result += "0123456789ABCDEF".charAt(b & 0xf);
        return result;
    }

    public static int getBit(byte data, int pos) {
        int pos1 = pos / 8;
        int pos2 = pos % 8;
        int posByte = data;
        // Bit 0 is the most significant: pos 0 shifts by 7 and pos 7 by 0, and only pos % 8
        // counts.
        int truePos = 8 - (pos2 + 1);
        posByte = posByte >> truePos;
        posByte = posByte & 0x1;

        return posByte;
    }
}
