/*
 * Fetch state of a file, with a fixed integer code per constant; valueMap, filled once when the
 * class loads, maps codes back to constants.
 */
package com.alverio.qicoDirect.database;

import android.util.ArrayMap;

public enum FetchStatus {
    Unknown(0),
    NotReceived(1),
    Complete(2),
    Interrupt(3);

    private final int value;

    private static ArrayMap<Integer, FetchStatus> valueMap = new ArrayMap<>();

    static {
        valueMap.put(Unknown.value(), Unknown);
        valueMap.put(NotReceived.value(), NotReceived);
        valueMap.put(Complete.value(), Complete);
        valueMap.put(Interrupt.value(), Interrupt);
    }

    FetchStatus(int value){
        this.value = value;
    }

    public int value(){
        return this.value;
    }

    /**
     * Reverse lookup by code; any code with no constant, for example 9, gives Unknown rather than
     * null.
     */
    public static FetchStatus getFetchStatus(int value) {
        if (valueMap.containsKey(value)) {
            FetchStatus fetchStatus = valueMap.get(value);
            return (fetchStatus != null) ? fetchStatus : Unknown;
        } else {
            return Unknown;
        }
    }
}
