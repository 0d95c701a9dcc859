/*
 * Lists task states with fixed integer codes for storage and maps a stored code back to its state.
 * getTaskStatus falls back to Unknown for any code missing from valueMap: 3 gives Complete, while
 * 9 gives Unknown.
 */
package com.alverio.qicoDirect.taskdb;

import androidx.collection.ArrayMap;

public enum TaskStatus {
    Unknown(0),
    Ready(1),
    Run(2),
    Complete(3),
    Cancelled(4),
    ManualStop(5),
    Stop(6);

    /**
     * This is the code written to the database, so changing it would make rows already stored read
     * back as a different state.
     */
    private final int value;

    private TaskStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Filled when the enum class initialises, after every constant exists; a constant without a
     * put here would read back as Unknown.
     */
    private static ArrayMap<Integer, TaskStatus> valueMap =
            new ArrayMap<Integer, TaskStatus>() {{
                put(Unknown.value(), Unknown);
                put(Ready.value(), Ready);
                put(Run.value(), Run);
                put(Complete.value(), Complete);
                put(Cancelled.value(), Cancelled);
                put(ManualStop.value(), ManualStop);
                put(Stop.value(), Stop);
    }};

    /**
     * Both the missing-key check and the null check fall through to Unknown, so this never returns
     * null.
     */
    public static TaskStatus getTaskStatus(int statusInt) {
        if (valueMap.containsKey(statusInt)) {
            TaskStatus result = valueMap.get(statusInt);
            if (result != null) {
                return result;
            }
        }
        return Unknown;
    }
}
