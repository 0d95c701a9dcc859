/*
 * Implements the service-connection callbacks with empty bodies, so connecting to or losing a
 * bound service triggers nothing in this class.
 */
package com.alverio.qicoDirect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BackupServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }
}
