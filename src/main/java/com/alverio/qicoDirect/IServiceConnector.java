/*
 * Callbacks that report session progress outward. They cover LE connection and handshake stages,
 * transfer state and type, server reachability and IP problems, storage status, task completion,
 * forget and connection end, plus byte counts for each transfer kind.
 */
package com.alverio.qicoDirect;

import com.alverio.qicoDirect.ble.ConnectInfo;
import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.task.TransferModel;

public interface IServiceConnector {
    void onCheckIsMainScreen();
    void onLeConnected();
    void onLeConnecting();
    void onLeHandshakeComplete();
    void onResetLeHandshake();
    void setTransferState(TransferModel.TransferState state);
    void setTransferType(TransferModel.TransferType type);
    void setNoFileTransferNeeded();
    void onLeDisconnected(ConnectInfo connectInfo);
    void onTransferDuplicate();
    void wrongOrWithoutIp();
    void onReportPcFileServerNotReadyEnd();
    void onPingServerForTransferResult(boolean reachable);
    void onNotifyOtherTaskIsRunning();
    void setBtConnectIndicator(boolean isOn);
    void setStorageStatus(StorageStatus status);
    void notifyTaskComplete();
    /**
     * Progress arrives as transferred-and-total pairs for fetch, photo backup, video backup and
     * share. For example, a share pair of 512 and 2048 bytes reads as a quarter done.
     */
    void setFetchFileTransferredBytes(long bytes);
    void setFetchFileTotalBytes(long bytes);
    void setBackupPhotoTransferredBytes(long bytes);
    void setBackupPhotoTotalBytes(long bytes);
    void setBackupVideoTransferredBytes(long bytes);
    void setBackupVideoTotalBytes(long bytes);
    void setShareTransferredBytes(long bytes);
    void setShareTotalBytes(long bytes);
    void onBleShareLinkResult(boolean isLinkValid);
    void onConnectionEnd();
    void onForgetDevice();
    void setBackupProgressStatue(String value);
}
