/*
 * Single-call contract for starting notification delivery to an INotifyEvent, implemented by both
 * the listener service and the client-side connection.
 */
package com.alverio.qicoDirect.notification;

interface INotificationControl {
    void startGetNotification(INotifyEvent iNotifyEvent);
}
