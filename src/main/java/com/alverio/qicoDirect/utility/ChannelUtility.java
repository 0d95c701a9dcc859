/*
 * Fills buffers completely from a byte channel and reports end of stream as -1. readInt builds on
 * readBuffer to read one little-endian int.
 */
package com.alverio.qicoDirect.utility;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class ChannelUtility {
    public static final int END_MARK_SIZE=-1;


    /**
     * Keeps reading until the buffer is full. On end of stream it sets the limit to the bytes read
     * so far, rewinds, and returns -1. On success it returns the number of bytes now readable from
     * position 0.
     */
    public static int readBuffer(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
        int readNum;

        while (buffer.hasRemaining()){
            readNum=channel.read(buffer);
            if (END_MARK_SIZE==readNum){
                buffer.limit(buffer.position());
                buffer.rewind();
                return END_MARK_SIZE;
            }
        }
        buffer.limit(buffer.position());
        buffer.rewind();
        return buffer.remaining();
    }

    public static int readInt(ReadableByteChannel channel) throws IOException {
        ByteBuffer buffer=ByteBufferUtility.createLittleEndianInteger();
        if (END_MARK_SIZE==readBuffer(channel, buffer)){
            return END_MARK_SIZE;
        }
        // After a complete read, remaining is 4. This check turns any other count into the end
        // marker.
        if (buffer.remaining()!=4){
            return END_MARK_SIZE;
        }
        return buffer.getInt();

    }

}
