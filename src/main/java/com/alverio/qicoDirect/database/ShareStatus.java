/*
 * Maps share states to fixed integer codes and back. The value() method gives a state's code, and
 * getShareStatus turns a code back into a state through a static lookup table.
 */
package com.alverio.qicoDirect.database;

import android.util.ArrayMap;

public enum ShareStatus {
    Unknown(0),
    NotSent(1),
    Complete(2);

    private final int value;
    private static ArrayMap<Integer,ShareStatus> valueMap;
    static {
        valueMap = new ArrayMap<>();
        valueMap.put(Unknown.value(),Unknown);
        valueMap.put(NotSent.value(),NotSent);
        valueMap.put(Complete.value(),Complete);
    }

    ShareStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Looks the code up in valueMap. Any code not in the table, for example 5 or -1, returns
     * Unknown instead of null or an exception.
     */
    public static ShareStatus getShareStatus(int value) {
        if(valueMap.containsKey(value)) {
            ShareStatus tmp = valueMap.get(value);
            if(tmp != null) {
                return tmp;
            }
        }
        return Unknown;
    }
}
