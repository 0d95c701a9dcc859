/*
 * A task that follows connection state and sends a list of status-bar notifications.
 */
package com.alverio.qicoDirect.ble;

import android.service.notification.StatusBarNotification;

import java.util.List;

public interface ILeTaskNotification extends ILeTask {
    void onConnect();

    void onDisconnect();

    void sendNotificationList(List<StatusBarNotification> materialList);
}
