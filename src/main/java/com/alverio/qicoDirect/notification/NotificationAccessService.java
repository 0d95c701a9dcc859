/*
 * Notification listener service that hands out two kinds of binder: the system listener binder
 * when bound with SERVICE_INTERFACE, and a local binder that exposes INotificationControl to the
 * app. When a client calls startGetNotification, the service stores its INotifyEvent, passes it
 * the currently active notifications at once, and then forwards each newly posted notification to
 * it. The callback reference is read and written only through synchronized accessors. Removed
 * notifications are only logged.
 */
package com.alverio.qicoDirect.notification;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationAccessService extends NotificationListenerService implements INotificationControl {
    private static final String TAG = NotificationAccessService.class.getSimpleName();

    public static final String ACTION_SERVICE_START
            = "com.alverio.wirelesslink.peer.notification.ACTION_SERVICE_START";
    public static final String ACTION_SERVICE_STOP
            = "com.alverio.wirelesslink.peer.notification.ACTION_SERVICE_STOP";

    /**
     * In-process clients use this binder to reach the service as INotificationControl, and
     * NotificationServiceConnection casts the IBinder it receives to this class.
     */
    private final NotificationLocalBinder mBinder = new NotificationLocalBinder();
    class NotificationLocalBinder extends Binder {
        INotificationControl getService() {
            return NotificationAccessService.this;
        }
    }

    private INotifyEvent mNotiEvent;
    private BroadcastReceiver notificationServiceReceiver;

    @Override
    public void onCreate() {
        Log.d(TAG,"[onCreate]");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That exception is ignored so teardown can finish.
        try {
            unregisterReceiver(notificationServiceReceiver);
        } catch(IllegalArgumentException ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"[onStartCommand]");
        // With START_NOT_STICKY the system does not restart the service after killing it unless
        // start intents are pending.
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        String action = intent.getAction();
        Log.d("NOTIF", "onBind: " + action);
        // Any other action, including a null one, gets the local binder. Only a bind with
        // SERVICE_INTERFACE goes to super.onBind, which connects the service as a listener.
        if ((SERVICE_INTERFACE).equals(action)) {
            Log.d(TAG, "Bound by system");
            return super.onBind(intent);
        } else {
            Log.d(TAG, "Bound by application");
            return mBinder;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    private synchronized INotifyEvent getNotiEvent() {
        return mNotiEvent;
    }

    private synchronized void setLeEvent(INotifyEvent event) {
        mNotiEvent = event;
    }


    // INotificationControl
    @Override
    public void startGetNotification(INotifyEvent event) {
        Log.d(TAG, "startGetNotification");
        // A new callback replaces any previous one. The snapshot is delivered on the caller's
        // thread before this returns, and later posts go to the same callback.
        setLeEvent(event);
        getNotiEvent().onNotificationGetComplete(getCurrentActiveNotifications());
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        // Posts that arrive before any client has called startGetNotification are dropped.
        if (getNotiEvent() == null) {
            return;
        }
        Log.d(TAG, "onNotificationPosted");
        getNotiEvent().onNotificationPost(statusBarNotification);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        Log.d(TAG, "onNotificationRemoved");
    }

    @Override
    public void onListenerConnected() {
        Log.d(TAG,"[onListenerConnected]");
    }

    private ArrayList<StatusBarNotification> getCurrentActiveNotifications() {
        // A null array becomes an empty list, so onNotificationGetComplete never receives null
        // from here. Copying into an ArrayList gives a resizable list instead of the fixed-size
        // view that Arrays.asList returns.
        StatusBarNotification[] statusBarNotifications = getActiveNotifications();
        if (statusBarNotifications != null) {
            List<StatusBarNotification> list = Arrays.asList(statusBarNotifications);
            return new ArrayList<>(list);
        }
        return new ArrayList<>();
    }
}
