/*
 * A task that sends battery, network and phone charging status. Its callback receives reports of
 * dock charging, bond state, the PC-to-board connection and network changes.
 */
package com.alverio.qicoDirect.ble;

import com.alverio.qicoDirect.utility.BatteryUtility;
import com.alverio.qicoDirect.utility.PowerStatus;

public interface ILeTaskReportStatus extends ILeTask {

    void sendBatteryStatus(BatteryUtility.BatteryInfo batteryInfo);

    void sendNetworkStatus(int data);

    void sendPhoneChargingStatus(PowerStatus value);

    interface ILeTaskCallbackReportStatus extends ILeTask.ILeTaskCallback {

        void onReportDockCharging(int data);

        void onReceiveBondedOrNot(int data);

        void onReceiveConnectionBetweenPcAndBoard(int data);

        void onReceiveNetworkChange(boolean connected);
    }
}
