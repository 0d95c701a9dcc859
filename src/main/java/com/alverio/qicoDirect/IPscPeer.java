/*
 * Peer side of a session. It holds the host task manager given through configHostTask and tracks
 * link state such as the LE handshake, a received server IP and auto-backup availability. It
 * reacts to connection, pairing, disconnect and forget events. It also exposes five LE task
 * channels (data, device control, IP request, status report and storage monitor) along with the
 * IHost.
 */
package com.alverio.qicoDirect;

import com.alverio.qicoDirect.ble.ConnectInfo;
import com.alverio.qicoDirect.ble.ILeTaskDataChannel;
import com.alverio.qicoDirect.ble.ILeTaskDeviceControl;
import com.alverio.qicoDirect.ble.ILeTaskReportStatus;
import com.alverio.qicoDirect.ble.ILeTaskRequestIp;
import com.alverio.qicoDirect.ble.ILeTaskStorageMonitor;
import com.alverio.qicoDirect.task.IHostTask;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.utility.AddressPack;

public interface IPscPeer {
    void configHostTask(IHostTask hostTask);
    void setGetIpAlready(boolean getIpAlready);
    boolean isGetIpAlready();
    IHostTask getHostTaskManager();
    boolean hasServerIp();
    boolean isLeHandshakeDone();
    void onLeDisconnect(ConnectInfo connectInfo);
    void setCanAutoBackup(boolean b);
    boolean isAutoBackupAvailable();
    /**
     * Both connection callbacks take the device name, its MAC and the secret key bytes. They
     * differ only in whether the device has just been paired.
     */
    void onConnectionCreate(String deviceName, String deviceMac, byte[] secretKey);
    void onNewPairingDeviceConnect(String deviceName, String deviceMac,byte[] secretKey);
    void onSendPhoneComplete();
    boolean checkPeerSocketConnectivity(IHostTask taskInfo, ITaskWrapper task);
    void onReceiveServerIp(AddressPack args);
    void onDeviceForget();
    void replyClipBoardFromPc(ITaskWrapper task, int clipBoardType);
    ILeTaskDataChannel getLeTaskDataChannel();
    ILeTaskDeviceControl getLeTaskDeviceControl();
    ILeTaskRequestIp getLeTaskRequestIp();
    ILeTaskReportStatus getLeTaskReportStatus();
    ILeTaskStorageMonitor getLeTaskStorageMonitor();
    void checkStorageStatus(ITaskWrapper task, boolean phoneStatusOK);
    IHost getHost();
}
