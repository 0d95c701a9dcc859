/*
 * Plain holder for a record's id, its server-side size and its BackupStatus. Nothing is derived or
 * validated, and backupStatus stays null until it is set.
 */
package com.alverio.qicoDirect.database;

public class BackupStatusEntity {
    private long id;
    private long serverSize;
    private BackupStatus backupStatus;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getServerSize() {
        return serverSize;
    }

    public void setServerSize(long serverSize) {
        this.serverSize = serverSize;
    }

    public BackupStatus getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus(BackupStatus backupStatus) {
        this.backupStatus = backupStatus;
    }
}
