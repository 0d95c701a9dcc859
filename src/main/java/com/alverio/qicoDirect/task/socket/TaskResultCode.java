/*
 * Integer-coded outcomes of a socket task, with a lookup from code back to constant. The codes do
 * not follow declaration order: ServerDatabaseError and ServerFileLock use 41 and 42, and
 * ServerFull, declared eighth, has code 5. Conversion must therefore use value() and
 * getTaskResultCode, not ordinal(). Lookups of an unknown code give None.
 */
package com.alverio.qicoDirect.task.socket;

import android.util.ArrayMap;

public enum TaskResultCode {
    None(0),
    Complete(1),
    /**
     * Connects interrupt.
     */
    Network(2),
    /**
     * Manual abort.
     */
    Manual(3),
    /**
     * Server disconnect.
     */
    Server(4),
    ServerDatabaseError(41),

    ServerFileLock(42),
    /**
     * Server disconnect - full.
     */
    ServerFull(5),

    /**
     * Phone battery too hot.
     */
    phoneBatteryTooHot(6),

    /**
     * Internal storage error.
     */
    Internal(9)

    ;
    /**
     * All members are registered here.
     */
    private static ArrayMap<Integer, TaskResultCode> valueMap;

    static {
        // Filled by hand, so a new constant must also be added here; otherwise a lookup of its
        // code returns None.
        ArrayMap<Integer, TaskResultCode> map = new ArrayMap<>();
        map.put(None.value(), None);
        map.put(TaskResultCode.Complete.value(), TaskResultCode.Complete);
        map.put(Network.value(), Network);
        map.put(Manual.value(), Manual);
        map.put(Server.value(), Server);
        map.put(ServerDatabaseError.value(), ServerDatabaseError);
        map.put(ServerFileLock.value(), ServerFileLock);
        map.put(ServerFull.value(), ServerFull);
        map.put(phoneBatteryTooHot.value(), phoneBatteryTooHot);
        map.put(Internal.value(), Internal);
        valueMap = map;
    }

    private final int value;

    TaskResultCode(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    /**
     * Any value not registered maps to None rather than throwing.
     */
    public static TaskResultCode getTaskResultCode(int value) {
        // getTaskResultCode(42) returns ServerFileLock, while getTaskResultCode(7) finds no entry
        // and returns None.
        if (valueMap.containsKey(value)) {
            TaskResultCode resultCode = valueMap.get(value);
            if (resultCode != null) {
                return resultCode;
            }
        }
        return None;
    }
}
