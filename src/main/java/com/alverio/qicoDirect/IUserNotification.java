/*
 * Callbacks that post user-facing notifications about backup, reader detection, PC clipboard and
 * file transfers, including transfer progress as now and max.
 */
package com.alverio.qicoDirect;

public interface IUserNotification {
    //for notification
    void showNotificationForForceBackup();
    void showNotificationForRemoveFromChargingPadWhenBackup();
    void showNotificationForQicoReaderDeteced();
    void showNotificationForGetPcClipBoard();
    void showNotificationForTransferFileFromPcToPhone(int now, int max);
    void showNotificationForTransferFileGetPcFile();
    void showNotificationForTransferFile();
}
