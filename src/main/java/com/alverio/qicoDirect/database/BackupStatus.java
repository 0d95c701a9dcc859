/*
 * Maps the int codes 0 to 3 to backup states. getBackupStatus looks a code up in a static map
 * filled once when the enum loads; any unknown code falls back to Unknown.
 */
package com.alverio.qicoDirect.database;

import android.util.ArrayMap;

public enum  BackupStatus {
    Unknown(0),
    NotSent(1),
    Complete(2),
    Skip(3);

    private final int value;
    /**
     * Keyed by each constant's int value. The static block below fills it after all constants
     * exist.
     */
    private static ArrayMap<Integer, BackupStatus> valueMap = new ArrayMap<>();

    static {
        valueMap.put(Unknown.value(), Unknown);
        valueMap.put(NotSent.value(), NotSent);
        valueMap.put(Complete.value(), Complete);
        valueMap.put(Skip.value(), Skip);
    }

    BackupStatus(final int newValue) {
        value = newValue;
    }

    public int value() {
        return value;
    }

    public static BackupStatus getBackupStatus(int statusValue) {
        // A code missing from the map, such as 7, skips both checks and returns Unknown.
        if (BackupStatus.valueMap.containsKey(statusValue)) {
            BackupStatus backupStatusTmp = BackupStatus.valueMap.get(statusValue);
            if (backupStatusTmp != null) {
                return backupStatusTmp;
            }
        }
        return BackupStatus.Unknown;
    }
}
