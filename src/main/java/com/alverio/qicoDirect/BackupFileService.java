/*
 * Keeps a foreground service alive that builds the IHost from PhoneHost with the injected
 * repositories, connector, executor and main-thread handler, then forwards every input to that
 * host. Inputs arrive on four paths: start intents go through handleAction, system and local
 * broadcasts go through the two receivers, messages the host posts back go through
 * handleControllerMessage, and preference changes go through updateSetting into TaskViewModel.
 * onCreate must inject, then build and init the host, before it registers any receiver or
 * observer, because each of those dereferences mHost. onDestroy undoes the registrations and
 * releases the host last.
 */
package com.alverio.qicoDirect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alverio.qicoDirect.database.BoxDataEntity;
import com.alverio.qicoDirect.database.BoxRepository;
import com.alverio.qicoDirect.database.PhoneDataEntity;
import com.alverio.qicoDirect.fragment.ServiceConnectorSharedViewModel;
import com.alverio.qicoDirect.fragment.TaskViewModel;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.utility.BatteryUtility;
import com.alverio.qicoDirect.utility.ClipBoardDataStorage;
import com.alverio.qicoDirect.utility.PowerStatus;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Owns the host (PhoneHost -> CentralHost) and hands each action the UI sends, with its extras, to
 * the IHost call it names. Runs in the foreground while it holds the link to the box.
 */
public class BackupFileService extends LifecycleService {
    /**
     * Used only on API 26 and later, both to create the channel and to tag the notification
     * builder with it.
     */
    private static final String CHANNEL_ID = "psc_service_channel";
    /**
     * Passed to startForeground, where Android rejects an id of 0.
     */
    private static final int NOTIFICATION_ID = 2654;
    /**
     * Drive state in which shares go to the QicoDrive folder instead of the PC.
     */
    private static final int QICO_DRIVE_READY = 3;

    /**
     * Field injection: these four fields stay null until the inject call in onCreate, so nothing
     * may read them before that call.
     */
    @Inject
    MediaShareItemRepository mMediaShareItemRepository;
    @Inject
    BoxRepository mBoxRepository;
    @Inject
    ShareViewModule.ShareViewModelProvider shareViewModelProvider;
    @Inject
    ServiceConnector mServiceConnector;

    /**
     * Both are taken from mBoxRepository in onCreate. boxDataLiveData is also the gate in
     * checkRestart, which waits until its value is non-null.
     */
    LiveData<List<BoxDataEntity>> boxDataLiveData;
    LiveData<List<PhoneDataEntity>> phoneDataEntityListLiveData;

    /**
     * Built in onCreate. The receivers, the handler and handleAction all call it without a null
     * check, so it must exist before any of them is registered.
     */
    private IHost mHost;
    private TaskViewModel mTaskViewModel;
    /**
     * Handed to the host as its shared pool. A cached pool creates threads on demand and reuses
     * idle ones.
     */
    private final ExecutorService mSharedExecutorService = Executors.newCachedThreadPool();
    /**
     * The host posts to this handler, so these callbacks run on the main thread. A false return
     * from handleControllerMessage lets the Handler fall back to its own handleMessage.
     */
    private final Handler mControllerHandler = new Handler(Looper.getMainLooper(), this::handleControllerMessage);

    private final BroadcastReceiver mSystemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // ERROR is the default, so an intent without the extra matches neither branch.
                    // The TURNING_ON and TURNING_OFF states are ignored as well.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        mHost.onLeAdapterOn();
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        mHost.onLeAdapterOff();
                        // Only the OFF case signals the shared view model, and it does so after
                        // the host has been told.
                        shareViewModelProvider.get(ServiceConnectorSharedViewModel.class).setOnReopenBluetooth();
                    }
                    break;
                case Intent.ACTION_POWER_CONNECTED:
                    mHost.onPowerConnected();
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    mHost.onPowerDisconnect();
                    break;
                case Intent.ACTION_USER_PRESENT:
                    // Fires when the user unlocks the device; the host's clipboard storage then
                    // checks what it has cached.
                    mHost.getClipBoardDataStorage().checkCachedData();
                    break;
            }
        }
    };

    private final BroadcastReceiver mAdvertisingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The constant is on the left, so a null action falls to the else branch. With the
            // filter built in onCreate, that branch sees only the stop action.
            if ("com.alverio.psc.BackupFileService.action_init_advertising".equals(intent.getAction())) {
                mHost.onInitAdvertising();
            } else {
                mHost.onStopAdvertising();
            }
        }
    };

    /**
     * The box's model, the PC's name and the drive state arrive as preferences; they reach the
     * screens through TaskViewModel.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener = (preferences, key) -> updateSetting(key);

    @Override
    public void onCreate() {
        super.onCreate();
        ((PscApplication) getApplication()).getApplicationComponent().inject(this);
        // Relies on the injection just above; mBoxRepository is null before it.
        boxDataLiveData = mBoxRepository.getBoxListLiveData();
        phoneDataEntityListLiveData = mBoxRepository.getPhoneDataEntityListLiveData();
        // TaskViewModel comes from the same provider as ServiceConnectorSharedViewModel, so the
        // service and the screens share one instance.
        mTaskViewModel = shareViewModelProvider.get(TaskViewModel.class);

        // Called before the host exists, so the service is in the foreground before the host
        // starts any work.
        startForeground(NOTIFICATION_ID, buildNotification());

        // The PowerStatus starts with an empty battery reading and all three flags false. The
        // power broadcasts registered below keep the host up to date after that.
        mHost = new PhoneHost(this, getApplication(), mBoxRepository, mMediaShareItemRepository, mServiceConnector,
                new UserNotification(this), new ClipBoardDataStorage(this),
                new PowerStatus(BatteryUtility.BatteryInfo.EMPTY, false, false, false),
                mSharedExecutorService, mControllerHandler).getHost();
        // Runs before the receivers are registered, so no broadcast can reach a host that has not
        // been initialised.
        mHost.init();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mSystemReceiver, filter);
        IntentFilter advertisingFilter = new IntentFilter("com.alverio.psc.BackupFileService.action_init_advertising");
        advertisingFilter.addAction("com.alverio.psc.BackupFileService.action_stop_advertising");
        // LocalBroadcastManager delivers only intents sent within this app's process, unlike the
        // system receiver above.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAdvertisingReceiver, advertisingFilter);

        // SharedPreferences keeps only a weak reference to its listeners, so the field is what
        // keeps this one alive until onDestroy unregisters it.
        getSharedPreferences("psc_pc_settings", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(mSettingsListener);
        // The listener fires only on later changes, so each of the four keys is pushed once now to
        // seed TaskViewModel with the stored values.
        for (String key : new String[]{"key_pc_name", "is2640", "isMac", "key_qico_drive_attached"}) {
            updateSetting(key);
        }

        // MainActivity asks for a restart check on every start: the stored box is reconnected.
        // CentralHost reads the box's address from boxDataLiveData, so that is observed (Room
        // loads it only then) and the check waits until it has loaded.
        mTaskViewModel.getCheckRestartLiveData().observe(this, checkRestart -> checkRestart());
        boxDataLiveData.observe(this, boxes -> checkRestart());
    }

    private void checkRestart() {
        Boolean checkRestart = mTaskViewModel.getCheckRestartLiveData().getValue();
        // Either observer may fire first. With the flag true and the box list still null, nothing
        // happens; when the list loads, its observer calls again and this check passes. An empty
        // but loaded list also passes. The flag is cleared before the host is asked, so a later
        // box-list emission does not trigger a second restart.
        if (checkRestart != null && checkRestart && boxDataLiveData.getValue() != null) {
            mTaskViewModel.clearCheckRestart();
            mHost.checkRestart();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // LifecycleService needs this call to dispatch its ON_START event to observers.
        super.onStartCommand(intent, flags, startId);
        // A sticky restart delivers a null intent, and an intent without an action has nothing to
        // dispatch.
        if (intent != null && intent.getAction() != null) {
            handleAction(intent);
        }
        // If the process is killed, the system recreates the service and calls this method again
        // with a null intent.
        return START_STICKY;
    }

    private void handleAction(Intent intent) {
        Timber.d("action, %s", intent.getAction());
        // Read once per action. Only the share and clipboard cases use it, and any drive state
        // other than QICO_DRIVE_READY sends the data to the PC.
        final boolean qicoDriveReady = PreferenceUtility.getQicoDriveAttached(this) == QICO_DRIVE_READY;
        switch (intent.getAction()) {
            case "com.alverio.psc.BackupFileService.action_init_pairing": {
                // A pooled Message carries the two extras to the host under the host's own bundle
                // keys.
                Message message = Message.obtain();
                message.getData().putParcelable("key_bluetooth_device",
                        intent.getParcelableExtra("com.alverio.psc.bluetooth.extra_bluetooth_device"));
                message.getData().putString("key_device_name",
                        intent.getStringExtra("com.alverio.psc.bluetooth.extra_phone_name"));
                mHost.startInitPairing(message);
                break;
            }
            case "com.alverio.psc.BackupFileService.manual_backup_start":
                mHost.startTaskManualBackup();
                break;
            case "com.alverio.psc.BackupFileService.manual_backup_stop":
                mHost.onManualBackupStop();
                break;
            case "com.alverio.psc.BackupFileService.manual_backup_stop_for_mac":
                // The box answers with this action, which comes back as controller message 75.
                mHost.cancelFromPhoneForMac("manualCancel");
                break;
            case "com.alverio.psc.BackupFileService.force_backup":
                mHost.forceBackup(false);
                break;
            case "com.alverio.psc.action_backup_file_to_qico_drive":
                mHost.backupFileToQicoDrive();
                break;
            case "com.alverio.psc.action_share_db":
                if (qicoDriveReady) {
                    mHost.copyFileToQicoDrive();
                } else {
                    mHost.startTaskShare();
                }
                break;
            case "com.alverio.psc.BackupFileService.share.link":
                // A missing extra reaches the host as null.
                mHost.startTaskShareLink((Uri) intent.getParcelableExtra("com.alverio.psc.extra_key_share_link"));
                break;
            case "com.alverio.psc.action_share_clipboard_data_to_pc": {
                Message message = Message.obtain();
                message.getData().putString("CB_DATA_STRING", intent.getStringExtra("com.alverio.psc.extra_key_clipboard_data"));
                if (qicoDriveReady) {
                    mHost.copyTextToQicoDrive(message);
                } else {
                    mHost.onShareClipboardDataToPc(message);
                }
                break;
            }
            case "com.alverio.psc.action_resolution_info":
                // A missing width or height extra reaches the host as 0.
                mHost.resolutionInfo(intent.getIntExtra("com.alverio.psc.extra_key_resolution_w", 0),
                        intent.getIntExtra("com.alverio.psc.extra_key_resolution_h", 0));
                break;
            case "com.alverio.psc.action_create_bond":
                mHost.createBond();
                // Both bond actions start the same bonding; only the mark left in TaskViewModel
                // records where the request came from.
                mTaskViewModel.setMiraCast();
                break;
            case "com.alverio.psc.action_create_bond_from_setting_page":
                mHost.createBond();
                mTaskViewModel.setBondingFromSettingPage();
                break;
            case "com.alverio.psc.action_request_pc_name":
                mHost.requestPcName();
                break;
            case "com.alverio.psc.forget_device":
                // The message carries no data.
                mHost.forgetDevice(Message.obtain());
                break;
            case "com.alverio.psc.action_led_setup":
                // Each missing extra defaults to 0.
                mHost.startTaskForLedSetup(intent.getIntExtra("key_led_type", 0),
                        intent.getIntExtra("key_led_color_r", 0),
                        intent.getIntExtra("key_led_color_g", 0),
                        intent.getIntExtra("key_led_color_b", 0));
                break;
            case "com.alverio.psc.BackupFileService.power_wifi":
                mHost.backgroundRestart();
                break;
        }
    }

    /**
     * Messages that CentralHost posts from its LE callbacks.
     */
    private boolean handleControllerMessage(Message message) {
        // Any other what value returns false and is left to the Handler.
        switch (message.what) {
            case 75:
                mHost.onManualBackupStop();
                return true;
            case 77:
                mHost.startTaskShare();
                return true;
            case 93:
                // Sent with an empty list.
                mHost.startTaskSendNotification(new ArrayList<>());
                return true;
            case 109:
                mHost.startTaskForRemoveFromChargingPad();
                return true;
            case 112:
                mHost.startTaskGetPcFile();
                return true;
        }
        return false;
    }

    private void updateSetting(String key) {
        // The listener reports every key in the file; keys not listed here are ignored.
        switch (key) {
            case "key_pc_name":
                mTaskViewModel.updatePcName(PreferenceUtility.getPcName(this));
                break;
            case "is2640":
                mTaskViewModel.updateModel2640(PreferenceUtility.checkModel2640Flag(this));
                break;
            case "isMac":
                mTaskViewModel.updateModelMac(PreferenceUtility.checkModelMacFlag(this));
                break;
            case "key_qico_drive_attached":
                mTaskViewModel.setQicoReaderAttached(PreferenceUtility.getQicoDriveAttached(this));
                break;
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name));
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }

    String getPhoneToken() {
        // On API 26 and later, the ANDROID_ID value differs per app signing key, user and device.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    void removeNotification() {
        // Passing true also removes the notification; the service keeps running but is no longer
        // in the foreground.
        stopForeground(true);
    }

    void updateWifiName(String wifiName) {
        mServiceConnector.setCheckWifiUpdate();
    }

    void cancelFromPc() {
        mHost.cancelFromPc();
    }

    @Override
    public void onDestroy() {
        // Teardown runs in reverse of onCreate, and the host is released only after no receiver or
        // listener can still call it.
        getSharedPreferences("psc_pc_settings", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(mSettingsListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAdvertisingReceiver);
        unregisterReceiver(mSystemReceiver);
        mHost.release();
        super.onDestroy();
    }
}
