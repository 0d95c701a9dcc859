/*
 * Turns a StorageStatus into the backup result code. It tests, in order, that storage is present,
 * that the target location is valid and that capacity is not zero; only a status passing all three
 * gets STATUS_BACKUP_START.
 */
package com.alverio.qicoDirect.utility;

import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.socket.StorageStatusCode;

public class StorageStatusUtility {
    public static StorageStatusCode checkBackupCondition(StorageStatus status) {
        StorageStatusCode code;
        if (! status.isStorageStatus()) {
            // Missing storage is reported as a missing SD card when isSd is true, else as no
            // storage.
            if (status.isSd()) {
                code =  StorageStatusCode.STATUS_BACKUP_NO_SDCARD;
            }
            else {
                code =  StorageStatusCode.STATUS_BACKUP_NO_STORAGE;
            }
        }
        else {
            boolean valid = status.isTargetStorageLocationValid();
            if (!valid) {
                code =  StorageStatusCode.STATUS_BACKUP_NO_DATABASE;
            }
            else {
                // Only a capacity of exactly 0 is refused; any other value starts the backup.
                code =  status.getCapacity() == 0 ? StorageStatusCode.STATUS_BACKUP_NO_CAPACITY : StorageStatusCode.STATUS_BACKUP_START;
            }
        }
        return code;
    }
}
