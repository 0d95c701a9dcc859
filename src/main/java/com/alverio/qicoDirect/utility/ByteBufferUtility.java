/*
 * Creates 4-byte heap buffers in a fixed byte order for one int. The no-argument forms return an
 * empty buffer at position 0, ready to be filled from a channel. The valued forms write the int
 * and rewind, so it can be read or sent at once.
 */
package com.alverio.qicoDirect.utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferUtility {
    public static ByteBuffer createLittleEndianInteger(){
        ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }
    public static ByteBuffer createLittleEndianInteger(int value){
        ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
        // Rewinding resets the position to 0 after putInt moved it to 4. Example: little-endian 1
        // is the bytes 01 00 00 00.
        buffer.rewind();
        return buffer;
    }

    public static ByteBuffer createBigEndianInteger(){
        ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
        buffer.order(ByteOrder.BIG_ENDIAN);
        return buffer;
    }
    public static ByteBuffer createBigEndianInteger(int value){
        ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(value);
        buffer.rewind();
        return buffer;
    }
}
