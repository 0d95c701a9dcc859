/*
 * Maps source kinds to fixed integer codes, from 0 for Unknown to 4 for PlaceHolder. The value()
 * method gives a kind's code, and getSourceType reverses it through a static table filled once
 * when the class loads.
 */
package com.alverio.qicoDirect.database;

import android.util.ArrayMap;

public enum SourceType {
    Unknown(0),
    Photo(1),
    Video(2),
    Others(3),
    PlaceHolder(4);

    private final int value;
    private static ArrayMap<Integer,SourceType> valueMap;
    static {
        valueMap = new ArrayMap<>();
        valueMap.put(Unknown.value(),Unknown);
        valueMap.put(Photo.value(),Photo);
        valueMap.put(Video.value(),Video);
        valueMap.put(Others.value(),Others);
        valueMap.put(PlaceHolder.value(),PlaceHolder);
    }

    SourceType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Returns the kind stored under the given code. A code outside 0 to 4, such as 9, falls back
     * to Unknown, so callers never receive null.
     */
    public static SourceType getSourceType(int value) {
        if(valueMap.containsKey(value)) {
            SourceType tmp = valueMap.get(value);
            if(tmp != null) {
                return tmp;
            }
        }
        return Unknown;
    }
}
