/*
 * Client-side ServiceConnection that keeps the INotificationControl taken from
 * NotificationAccessService's local binder and forwards startGetNotification to it only while
 * bound. The cast in onServiceConnected works because the service returns its local binder for any
 * bind intent whose action is not the system listener interface.
 */
package com.alverio.qicoDirect.notification;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class NotificationServiceConnection implements ServiceConnection, INotificationControl {
    private INotificationControl mNotifyControlService;
    private boolean mBounded = false;

    //[ ServiceConnection ] -----------------------------------------------
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        mNotifyControlService = ((NotificationAccessService.NotificationLocalBinder)service).getService();
        mBounded = true;
    }

    public void onServiceDisconnected(ComponentName className) {
        mBounded = false;
        mNotifyControlService = null;
    }

    public boolean isBounded() {
        return mBounded;
    }

    //  [ INotificationControl ] ----------------------------------------------
    @Override
    public void startGetNotification(INotifyEvent iNotifyEvent) {
        // Calls made before the service connects, or after it disconnects, are silently dropped,
        // so the callback receives nothing for them.
        if ( !mBounded ) return;
        mNotifyControlService.startGetNotification(iNotifyEvent);
    }
}
