/*
 * Holds one characteristic UUID with the byte arrays to write to it, plus a reliable-write flag,
 * and walks those arrays as a cursor. reset must come before hasNext and next, and getValue
 * returns whatever next last handed out, or null before the first call.
 */
package com.alverio.qicoDirect.ble;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BtPacket {
    private final UUID uuid;
    private final List<byte[]> values;
    private final boolean isEnableReliableWrite;
    /**
     * This is null until reset is called, so calling hasNext or next first throws
     * NullPointerException; reset starts again from the first value.
     */
    private Iterator<byte[]> iterator;
    private byte[] currentValue;

    /**
     * Wraps the single array in an immutable one-element list and turns reliable write on.
     */
    BtPacket(@NonNull UUID uuid, @NonNull byte[] value) {
        this(uuid, value, true);
    }

    private BtPacket(@NonNull UUID uuid, @NonNull byte[] value, boolean isEnableReliableWrite) {
        this(uuid, Collections.singletonList(value), isEnableReliableWrite);
    }

    /**
     * The list is stored as given, not copied, so getValues returns that same list.
     */
    public BtPacket(@NonNull UUID uuid, @NonNull List<byte[]> values) {
        this(uuid, values, true);
    }

    BtPacket(@NonNull UUID uuid, @NonNull List<byte[]> values, boolean isEnableReliableWrite) {
        this.uuid = uuid;
        this.values = values;
        this.isEnableReliableWrite = isEnableReliableWrite;
    }

    @NonNull
    public UUID getUuid() {
        return uuid;
    }

    @NonNull
    public List<byte[]> getValues() {
        return values;
    }

    boolean isEnableReliableWrite() {
        return isEnableReliableWrite;
    }

    void reset() {
        iterator = values.listIterator();
    }

    boolean hasNext() {
        return iterator.hasNext();
    }

    @NonNull
    byte[] next() {
        currentValue = iterator.next();
        return currentValue;
    }

    public byte[] getValue() {
        return currentValue;
    }
}
