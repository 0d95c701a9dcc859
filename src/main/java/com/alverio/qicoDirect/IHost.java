/*
 * Declares what a host must provide to drive a paired device over Bluetooth LE. This covers
 * adapter, link and advertising events, power and battery changes, pairing and the several forget
 * paths, and starting transfer tasks such as backup, share, PC file fetch, notification and
 * clipboard forwarding. Many methods take an android.os.Message, so their data arrives packed in
 * its fields rather than as typed parameters. IPscPeer.getHost returns this type, and it in turn
 * hands out the shared ExecutorService, the clipboard storage and the phone token.
 */
package com.alverio.qicoDirect;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.service.notification.StatusBarNotification;

import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.utility.ClipBoardDataStorage;
import com.alverio.qicoDirect.utility.PowerStatus;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public interface IHost {
    void init();
    void release();
    Context getContext();
    boolean checkIsBonded();
    String getEncryptUuid();
    void onLeAdapterOn();
    void onLeAdapterOff();
    void onLeDisconnect();
    void onInitAdvertising();
    void onStopAdvertising();
    void createBond();
    void checkRestart();
    void startTaskManualBackup();
    void startTaskForRemoveFromChargingPad();
    void onPowerConnected();
    void onPowerDisconnect();
    void startInitPairing(Message message);
    PowerStatus getPowerStatus();
    void backgroundRestart();
    IUserNotification getUserNotification();
    void startTaskShare();
    void startTaskShareLink(Uri uri);
    void copyFileToQicoDrive();
    void copyTextToQicoDrive(Message message);
    void forceBackup(boolean backupVideo);
    void startTaskGetPcFile();
    void onUpdateBoxName(Message message);
    void startTaskSendNotification(ArrayList<StatusBarNotification> sbnList);
    void buildBackupTable(BackupRepository repository);
    void backupFileToQicoDrive();
    /**
     * The four LED setup integers go through in the order type, red, green, blue. ledSetup in
     * IPscSession takes them in the same order.
     */
    void startTaskForLedSetup(int type, int red, int green, int blue);
    /**
     * Forget requests come in several forms that differ in source and payload: one without a
     * session, one with no data, one with a Message, and one from the PC.
     */
    void onForgetDeviceNoSession();
    void requestPcName();
    void onForgetDevice();
    void onForgetDevice(Message message);
    void onForgetDeviceFromPc(Message message);
    void forgetDevice(Message message);
    void onAddIp(Message message);
    /**
     * orientationInfo and resolutionInfo take plain ints, with width before height, unlike the
     * Message-based reports that follow them.
     */
    void orientationInfo(int orientation);
    void resolutionInfo(int w, int h);
    void reportBatteryStatus(Message message);
    void onStorageStatus(Message message);
    void onShareClipboardDataToPc(Message message);
    void cancelFromPhoneForMac(String deviceMac);
    ExecutorService getSharedExecutorService();
    ClipBoardDataStorage getClipBoardDataStorage();
    void onManualBackupStop();
    void cancelFromPc();
    void cancelTasksOnLinkChange();
    String getPhoneToken();
}
