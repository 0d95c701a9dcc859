/*
 * Backup status codes: started, or stopped for lack of SD card, storage, database or capacity.
 */
package com.alverio.qicoDirect.socket;

public enum StorageStatusCode {
    STATUS_BACKUP_START,
    STATUS_BACKUP_NO_SDCARD,
    STATUS_BACKUP_NO_STORAGE,
    STATUS_BACKUP_NO_DATABASE,
    STATUS_BACKUP_NO_CAPACITY
}
