/*
 * Lists task kinds with fixed integer codes used in the stored taskType column and maps a code
 * back to its kind through valueMap. Unmapped codes give Unknown, so getTaskType(4) returns
 * ReceivingFile and getTaskType(-1) returns Unknown.
 */
package com.alverio.qicoDirect.taskdb;

import androidx.collection.ArrayMap;

public enum TaskType {
    Unknown(0),
    ManualBackup(1),
    AutoBackup(2),
    Share(3),
    ReceivingFile(4),
    SendClipboard(5),
    ReceiveClipboard(6);

    /**
     * TaskDataConverter writes this code to the database, so existing codes must stay unchanged or
     * stored rows change meaning.
     */
    private final int value;

    private TaskType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Every constant needs a put here; one left out would read back from the database as Unknown.
     */
    private static ArrayMap<Integer, TaskType> valueMap =
            new ArrayMap<Integer, TaskType>() {{
                put(Unknown.value(), Unknown);
                put(ManualBackup.value(), ManualBackup);
                put(AutoBackup.value(), AutoBackup);
                put(Share.value(), Share);
                put(ReceivingFile.value(), ReceivingFile);
                put(SendClipboard.value(), SendClipboard);
                put(ReceiveClipboard.value(), ReceiveClipboard);
    }};

    /**
     * Both the missing-key check and the null check fall through to Unknown, so this never returns
     * null.
     */
    public static TaskType getTaskType(int typeInt) {
        if (valueMap.containsKey(typeInt)) {
            TaskType result = valueMap.get(typeInt);
            if (result != null) {
                return result;
            }
        }
        return Unknown;
    }

}
