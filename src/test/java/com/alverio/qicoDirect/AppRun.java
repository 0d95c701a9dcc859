package com.alverio.qicoDirect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.room.RoomDatabase;

import com.alverio.qicoDirect.database.BackupDatabase;
import com.alverio.qicoDirect.database.BoxDatabase;
import com.alverio.qicoDirect.fragment.mixed_share.MixedShareViewDatabase;
import com.alverio.qicoDirect.stubs.dongle.DongleBox;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app as the README starts it: a phone (with an Android ID and a Bluetooth name) with
 * Bluetooth, Wi-Fi and location on and the app's permissions granted, MainActivity from the
 * manifest, and BackupFileService created and bound as the activity binds it, then handed each
 * intent the app starts it with (Robolectric runs no service by itself). The box stand-in
 * (stubs/dongle, installed through robolectric.properties) answers over Bluetooth LE.
 */
public class AppRun {
    public final Application application = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> activity;
    public ServiceController<BackupFileService> service;
    private int startId;

    public AppRun() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        DongleBox.reset();
        closeDatabases();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07b5e68");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName("Test phone");
        ((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /**
     * A new process opens its databases afresh: the app's Room singletons of an earlier test in
     * this sandbox are closed and dropped (Robolectric gives each test new files).
     */
    private static void closeDatabases() {
        Object[][] singletons = {{BoxDatabase.class, "instance"}, {BackupDatabase.class, "INSTANCE"},
                {MixedShareViewDatabase.class, "mInstance"}};
        try {
            for (Object[] singleton : singletons) {
                Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
                field.setAccessible(true);
                RoomDatabase database = (RoomDatabase) field.get(null);
                if (database != null) {
                    database.close();
                }
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts MainActivity (with the given intent, or a plain one) and the service it binds. */
    public MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        if (service == null) {
            service = Robolectric.buildService(BackupFileService.class,
                    new Intent(application, BackupFileService.class)).create().bind();
        }
        return activity.get();
    }

    /** Closes the activity and the service, as when the app's process ends. */
    public void stop() {
        activity.pause().stop().destroy();
        service.destroy();
        service = null;
    }

    /**
     * Ends a test: the app stops and its background work settles before the next test opens its
     * databases, so nothing of this test reaches the next one's.
     */
    public void end() {
        if (service != null) {
            stop();
        }
        run(Duration.ofSeconds(1));
        closeDatabases();
    }

    /** Lets real time pass beside the main looper's clock; started intents reach the service. */
    public void run(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 50) {
            step();
        }
    }

    /** Runs until the condition holds; false after the timeout. */
    public boolean runUntil(BooleanSupplier condition, Duration timeout) {
        for (long ms = 0; ms < timeout.toMillis(); ms += 50) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step();
        }
        return condition.getAsBoolean();
    }

    private void step() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (service != null && intent.getComponent() != null
                    && BackupFileService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }
}
