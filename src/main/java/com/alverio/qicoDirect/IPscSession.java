/*
 * Abstract session that ties the Android Application, a main-thread Handler and a shared executor
 * to the peer, host and service connector it returns. It receives link, power, battery,
 * overheating and forget events. It also offers separate task-cancel entry points for a server
 * network change, a lost or closed LE link, a link change, a manual stop and a cancel from the PC.
 */
package com.alverio.qicoDirect;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.alverio.qicoDirect.ble.ConnectInfo;
import com.alverio.qicoDirect.utility.BatteryUtility;

import java.util.concurrent.ExecutorService;

public abstract class IPscSession extends ITaskControl {
    public abstract Application getApplication();
    public abstract Context getContext();
    public abstract Handler getMainThreadHandler();
    public abstract IServiceConnector getServiceConnector();
    public abstract ExecutorService getSharedExecutorService();
    public abstract void onLeDisconnect(ConnectInfo connectInfo);
    public abstract IPscPeer getPscPeer();
    public abstract IHost getHost();
    public abstract void onBatteryStatusChange(BatteryUtility.BatteryInfo extra);
    public abstract void cancelTaskOnServerNetworkChange();
    public abstract void cancelTasksOnServerLostLeConnection();
    public abstract void cancelTasksOnLeDisconnect();
    public abstract void onPowerConnected();
    public abstract void onPowerDisconnect();
    public abstract void cancelTasksOnLinkChange();
    public abstract void forgetDevice();
    public abstract void onForgetDevice();
    public abstract void manualStopTask();
    public abstract void cancelFromPc();
    public abstract void ledSetup(int type, int red, int green, int blue);
    public abstract void phoneBatteryTooHot();
}
