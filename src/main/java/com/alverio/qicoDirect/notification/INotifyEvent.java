package com.alverio.qicoDirect.notification;

import android.service.notification.StatusBarNotification;

import java.util.List;

/**
 * Receives data from NotificationAccessService. onNotificationGetComplete gets the snapshot of
 * active notifications when delivery starts, and onNotificationPost gets each notification posted
 * after that.
 */
public interface INotifyEvent {
    void onNotificationPost(StatusBarNotification statusBarNotification);
    void onNotificationGetComplete(List<StatusBarNotification> statusBarNotifications);
}
