/*
 * Runs the phone side of a Bluetooth LE link to a paired box and hands higher-level work to a
 * DonglePscSession. The constructor builds one LeDispatcher and a set of LE tasks that share it,
 * each with an inline callback. The callbacks turn box reports into power-status updates, backup
 * restarts, UI messages on the controller Handler, or session calls. LeService is built last from
 * all those tasks plus the LeEvent listener. LeEvent tracks whether a scan or connect has started
 * and forwards connection events. DonglePeer holds per-link state that the session reads, such as
 * handshake, auto-backup flags and server addresses, and this state is cleared on every LE
 * disconnect.
 */
package com.alverio.qicoDirect;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.Display;
import android.view.WindowManager;

import androidx.lifecycle.Observer;

import com.alverio.qicoDirect.ble.ConnectInfo;
import com.alverio.qicoDirect.ble.ILeControl;
import com.alverio.qicoDirect.ble.ILeTaskDataChannel;
import com.alverio.qicoDirect.ble.ILeTaskDeviceControl;
import com.alverio.qicoDirect.ble.ILeTaskReportStatus;
import com.alverio.qicoDirect.ble.ILeTaskRequestIp;
import com.alverio.qicoDirect.ble.ILeTaskSendPhoneName;
import com.alverio.qicoDirect.ble.ILeTaskServerMessage;
import com.alverio.qicoDirect.ble.ILeTaskStorageMonitor;
import com.alverio.qicoDirect.ble.LeDispatcher;
import com.alverio.qicoDirect.ble.LeService;
import com.alverio.qicoDirect.ble.LeTaskDataChannel;
import com.alverio.qicoDirect.ble.LeTaskDeviceControl;
import com.alverio.qicoDirect.ble.LeTaskNotification;
import com.alverio.qicoDirect.ble.LeTaskReportStatus;
import com.alverio.qicoDirect.ble.LeTaskRequestBoxIp;
import com.alverio.qicoDirect.ble.LeTaskSendPhoneName;
import com.alverio.qicoDirect.ble.LeTaskServerMessage;
import com.alverio.qicoDirect.ble.LeTaskStorageMonitor;
import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.database.BoxDataEntity;
import com.alverio.qicoDirect.database.BoxRepository;
import com.alverio.qicoDirect.database.PhoneDataEntity;
import com.alverio.qicoDirect.fragment.SettingsAboutFragment;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.socket.SocketDef;
import com.alverio.qicoDirect.socket.SocketKey;
import com.alverio.qicoDirect.task.IHostTask;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.task.ITestConnectivityCallback;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperBackup;
import com.alverio.qicoDirect.utility.AddressPack;
import com.alverio.qicoDirect.utility.BatteryUtility;
import com.alverio.qicoDirect.utility.ClipBoardDataStorage;
import com.alverio.qicoDirect.utility.DataUtility;
import com.alverio.qicoDirect.utility.PowerStatus;
import com.alverio.qicoDirect.utility.PreferenceUtility;
import com.alverio.qicoDirect.utility.TokenUtility;
import com.alverio.qicoDirect.utility.TxtUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import timber.log.Timber;

public class CentralHost implements IHost {

    private final Context mContext;

    private final BoxRepository mBoxRepository;

    /**
     * Read by the dock-charging callback to retry a backup that is still pending. This class
     * clears it when the dock stops charging; it never sets it to true.
     */
    public static boolean waitForBackupForChargingFirst = false;

    /**
     * Also cleared by forgetDevice and LeEvent.onForgetDevice, so a forgotten box cannot restart a
     * backup that was waiting for battery.
     */
    public static boolean waitForBackupForBatteryTooLow = false;

    /**
     * In-memory box connection state, written only through setBoxStatus, which also stores it in
     * preferences. It gates scanning in checkRestart and every automatic-backup restart in the
     * dock callback.
     */
    private boolean mIsConnect;



    /**
     * A single instance is given to both LeTaskDeviceControl and LeService, so device-control
     * events and connection events reach the same started and pairing flags.
     */
    private final LeEvent mLeEvent = new LeEvent();

    /**
     * Created at field initialisation, so it already exists when the constructor passes it to the
     * session.
     */
    private final DonglePeer donglePeer = new DonglePeer();

    /**
     * Assigned once in the constructor before any task is created, so the callbacks that call
     * getPscSession() always find a session.
     */
    private DonglePscSession pscSession;

    private final ServiceConnector mServiceConnector;
    private final BackupFileService backupFileService;
    private final IUserNotification mUserNotification;
    private final ClipBoardDataStorage mClipBoardDataStorage;
    private final PowerStatus mPowerStatus;
    private final ExecutorService mSharedExecutorService;
    private final Handler mControllerHandler;

    private final LeTaskSendPhoneName leTaskSendPhoneName;
    private final LeTaskRequestBoxIp leTaskRequestBoxIp;
    private final LeTaskReportStatus leTaskReportStatus;
    private final LeTaskDataChannel leTaskDataChannel;
    private final LeTaskStorageMonitor leTaskStorageMonitor;
    private final LeTaskServerMessage leTaskServerMessage;
    private final LeTaskDeviceControl leTaskDeviceControl;
    private final LeTaskNotification leTaskNotification;

    private final LeDispatcher leDispatcher;

    private final LeService mLeConnection;

    private final Application mApplication;

    /**
     * The condition is the constant TRUE, so this starts at 0x01. The first PC/board report of 0
     * therefore runs the disconnect path. A first report of 1 is ignored until a 0 has been seen.
     */
    private int previousStatus = Boolean.TRUE ? 0x01 : 0x00;

    /**
     * The BackupFileService argument serves as both Context and service handle. The order matters:
     * the session first, then the shared dispatcher, then the tasks, then LeService, which takes
     * every task as an argument.
     */
    CentralHost(final BackupFileService context, Application application, final BoxRepository boxRepository, MediaShareItemRepository mediaShareItemRepository, final ServiceConnector serviceConnector, IUserNotification notification,
                ClipBoardDataStorage clipBoardDataStorage, final PowerStatus powerStatus, ExecutorService executorService, final Handler controllerHandler) {
        //store ref

        backupFileService = context;
        this.mContext = context;
        mApplication = application;
        mBoxRepository = boxRepository;

        mServiceConnector = serviceConnector;
        mUserNotification = notification;
        mClipBoardDataStorage = clipBoardDataStorage;
        mPowerStatus = powerStatus;
        mSharedExecutorService = executorService;
        mControllerHandler = controllerHandler;


        // Receives this host and donglePeer, so the session can call back into host methods and
        // read link state.
        pscSession = new DonglePscSession(context, mApplication, CentralHost.this, donglePeer, mediaShareItemRepository, mServiceConnector, mUserNotification, mSharedExecutorService);

        // Every LE task registers with this one dispatcher, which LeService also receives.
        leDispatcher = new LeDispatcher(context);


        //Send phone name
        leTaskSendPhoneName = new LeTaskSendPhoneName(context, leDispatcher, new ILeTaskSendPhoneName.ILeTaskCallbackSendPhoneName() {
            @Override
            public void onReportSendPhoneNameLoopBegin() {
                Timber.d("Is Send Phone Name Loop begin");

            }

            @Override
            public void onReportSendPhoneNameLoopContinue() {
                Timber.d("Is Send Phone Name Loop continue");
            }


            @Override
            public void onReportSendPhoneNameLoopEnd() {
                // Runs when the phone-name exchange finishes. It tells the session the handshake
                // is done, then sends the full display size and the current rotation over the data
                // channel.
                Timber.d("Is Send Phone Name Loop close");
                getPscSession().onSendPhoneComplete();

                //report screen resolution and orientation
                WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                // getRealSize reports the whole physical display, including system bars. A
                // portrait 1080x2400 panel, for example, gives x=1080 and y=2400.
                display.getRealSize(size);

                Timber.d("[Robin] w = %d, h = %d", size.x, size.y);

                resolutionInfo(size.x, size.y);
                // This sends the rotation without updating currentOrientation. The dock callback
                // compares against its own stored value and may send the same rotation again.
                orientationInfo(display.getRotation());
            }
        });


        //Request box ip address
        leTaskRequestBoxIp = new LeTaskRequestBoxIp(context, leDispatcher);

        //Info from box status
        leTaskReportStatus = new LeTaskReportStatus(context, leDispatcher, new ILeTaskReportStatus.ILeTaskCallbackReportStatus() {


            // Runs on each dock power report. Every report first triggers a Wi-Fi update check and
            // resends the display rotation if it differs from currentOrientation. Only after that
            // is the charging status 0 or non-zero handled.
            @Override
            public void onReportDockCharging(int status) {
                mServiceConnector.setCheckWifiUpdate();

                WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                // Starts from 0, so the first report with any other rotation sends it. For
                // example, a stored 0 and a current 1 sends 1 and stores 1.
                if (currentOrientation != display.getRotation()) {
                    Timber.d("[Robin] send orientation change from %d to %d", currentOrientation, display.getRotation());
                    currentOrientation = display.getRotation();
                    orientationInfo(currentOrientation);
                }


                //Report Dock is charging / discharging

                if (status == 0) {
                    //Dock not charging
                    if (mPowerStatus.isDockChargingStatus()) {
                        // Charging to not charging: clears the dock flag, posts empty message 109
                        // to the controller, and drops both pending-backup flags so no later
                        // report resumes a backup.
                        Timber.d("Dock charging -> Dock not charging");
                        mPowerStatus.setDockChargingStatus(false);
                        mControllerHandler.sendEmptyMessage(109);

                        waitForBackupForChargingFirst = false;
                        waitForBackupForBatteryTooLow = false;
                    }
                } else {
                    //Dock charging

                    if (mPowerStatus.isDockChargingStatus() == false) {
                        // Not charging to charging. The dock flag is stored only when the phone
                        // also reports charging; otherwise it stays false and the next report
                        // enters this branch again.
                        Timber.d("Dock not charging -> Dock charging");
                        if (mPowerStatus.isPhoneChargingStatus()) {
                            //Dock is charging & phone is charging
                            //Store dock power status
                            mPowerStatus.setDockChargingStatus(true);

                            // Automatic backup restarts only while the box is connected.
                            // canAutoBackup is cleared so the steady-charging branch does not
                            // start it a second time.
                            if (getBoxStatus()) {
                                getPscSession().startTaskCheckRestartAutomaticBackup();
                                donglePeer.setCanAutoBackup(false);
                            }
                        } else {
                            //Dock is charging & phone is not charging

                            BatteryManager bm = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
                            //phone battery is full
                            if (bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) == 100) {
                                // A full battery with the phone not charging is only logged; no
                                // power flag or backup changes.
                                Timber.d("[Robin] 100% not charging");
                            }
                        }
                    } else {
                        // Dock still charging. The checks run in order and only the first match
                        // acts: auto-backup flags, charging-first wait, hot battery, then
                        // low-battery wait.
                        Timber.d("Dock charging -> Dock charging");

                        // Both flags must be set, so the restart happens once after an IP is
                        // obtained; clearing both makes it one-shot.
                        if (donglePeer.isAutoBackupAvailable() && donglePeer.isGetIpAlready()) {

                            if (getBoxStatus()) {
                                getPscSession().startTaskCheckRestartAutomaticBackup();
                                donglePeer.setCanAutoBackup(false);
                                donglePeer.setGetIpAlready(false);
                            }

                        } else if (SettingsAboutFragment.isChargingFirst && waitForBackupForChargingFirst) {
                            // The wait flag is not cleared here, so every charging report repeats
                            // the restart check while the flag stays set and the box is connected.
                            if (getBoxStatus()) {
                                getPscSession().startTaskCheckRestartAutomaticBackup();
                            }
                        } else if (SocketTaskWrapperBackup.isBatteryTooHot) {
                            // After a too-hot stop, backup resumes only at 80% or more. At 79.5 it
                            // keeps waiting; at 80 it restarts and clears the hot flag.
                            float level = BatteryUtility.getBatteryLevel(mContext);
                            if (level >= 80.0F && getBoxStatus()) {
                                getPscSession().startTaskCheckRestartAutomaticBackup();
                                SocketTaskWrapperBackup.isBatteryTooHot = false;
                            }

                        } else if (waitForBackupForBatteryTooLow && getBoxStatus()) {
                            // Like the charging-first case, the flag stays set, so each charging
                            // report retries while the box is connected.
                            getPscSession().startTaskCheckRestartAutomaticBackup();
                        }


                    }
                }

            }

            @Override
            public void onReceiveNetworkChange(boolean status) {
                // On a non-Mac link every report notifies the session. On a Mac link only a true
                // status does. Server tasks are cancelled in both cases.
                Timber.d("onReceiveNetworkChange");

                if (!LeService.isMac) {
                    getPscSession().onBoxNetworkChange();
                } else if (status) {
                    getPscSession().onBoxNetworkChange();
                }

                getPscSession().cancelTaskOnServerNetworkChange();

            }


            @Override
            public void onReceiveConnectionBetweenPcAndBoard(int status) {
                // Acts only on transitions, using previousStatus. Repeated reports of the same
                // value do nothing.
                if (status == 0) {

                    if (previousStatus == 0x01) {
                        Timber.d("[Robin] PC and Board connected -> disconnected");
                        // Disconnect edge: marks the box disconnected and updates the UI
                        // indicator, cancels tasks that need the connection, asks the box to free
                        // resources, and clears the application-wide flag.
                        updateBoxStatus(false);
                        getPscSession().cancelTasksOnServerLostLeConnection();

                        previousStatus = 0x00;

                        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendClearUpResource();

                        PscApplication.pcAndBoardBtStatus = false;

                    }
                } else {

                    if (previousStatus == 0x00) {
                        Timber.d("[Robin] PC and Board disconnected -> connected");
                        // Connect edge: marks the box connected and sets the application-wide
                        // flag; no tasks are started here.
                        updateBoxStatus(true);
                        previousStatus = 0x01;

                        PscApplication.pcAndBoardBtStatus = true;

                    }
                }
            }


            @Override
            public void onReceiveBondedOrNot(int status) {
                // Stores 0 for a zero status and 1 for any other value, as the dongle's bond state
                // in preferences.
                if (status == 0) {
                    Timber.d("not bonded");

                    PreferenceUtility.setBondStateFromDongle(mContext, 0);
                } else {
                    Timber.d("bonded");

                    PreferenceUtility.setBondStateFromDongle(mContext, 1);
                }
            }

        });

        leTaskDataChannel = new LeTaskDataChannel(context, leDispatcher, new ILeTaskDataChannel.ILeTaskCallbackDataChannel() {


            @Override
            public void onReceiveData(String data) {
                // Text pushed from the PC first shows the transfer notification, then goes to
                // clipboard storage.
                mUserNotification.showNotificationForTransferFile();
                mClipBoardDataStorage.handleData(data);
            }

            @Override
            public void onCancelFromPc() {
                Timber.d("onCancelFromPc");
                // Routes through the service, which calls back into this host's cancelFromPc, so
                // the response is sent before the session cancels.
                context.cancelFromPc();
            }

            @Override
            public void onReportPcFileServerNotReadyEnd() {
                Timber.d("onReportPcFileServerNotReadyEnd");

                mServiceConnector.onReportPcFileServerNotReadyEnd();
            }
        });

        leTaskStorageMonitor = new LeTaskStorageMonitor(context, leDispatcher, new ILeTaskStorageMonitor.ILeTaskCallbackStorageMonitor() {
            @Override
            public void onReportStorageStatus(StorageStatus storageStatus) {
                Timber.d("onReportStorageStatus(StorageStatus)");
            }

            @Override
            public void onReportStorageStatus(ITaskWrapper wrapper, StorageStatus storageStatus) {
                Timber.d("onReportStorageStatus(TaskWrapper,StorageStatus)");

                // Uses the session carried by the wrapper rather than this host's session, so the
                // status reaches whichever session started the request.
                wrapper.getPscSession().onStorageStatus(wrapper, storageStatus);

            }

            @Override
            public void onReportPcFileServerStatus(ITaskWrapper wrapper, boolean isReady) {
                Timber.d("onReportPcFileServerStatus : %s", wrapper);
                // Unlike the storage-status callback, this goes to this host's own session and
                // passes the wrapper along.
                getPscSession().onReportPcFileServerStatus(wrapper, isReady);
            }

            @Override
            public void onReportCancelFromPhoneForMac(String data) {

                Timber.d("onReportCancelFromPhoneForMac");

                try {
                    // Blocks the callback thread for one second before posting, so the controller
                    // receives the action after that delay.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Timber.d(e);
                }

                // Maps the text to controller messages. startShare posts 77 with a share-action
                // extra, getPcFile posts 112 with a get-file extra, and manualCancel posts empty
                // message 75. Any other value is ignored.
                switch (data) {
                    case "startShare":
                        Message message = Message.obtain(mControllerHandler, 77);
                        message.getData().putString("key_share_action", "startShare");
                        mControllerHandler.sendMessage(message);
                        break;
                    case "getPcFile":
                        Message message2 = Message.obtain(mControllerHandler, 112);
                        message2.getData().putString("key_get_pc_file_action", "getPcFile");
                        mControllerHandler.sendMessage(message2);
                        break;
                    case "manualCancel":
                        mControllerHandler.sendEmptyMessage(75);
                        break;
                }
            }
        });


        leTaskServerMessage = new LeTaskServerMessage(context, leDispatcher, new ILeTaskServerMessage.ILeTaskCallbackServerMessage() {
            @Override
            public void onReceiveSocketOpen() {
                Timber.d("onReceiveSocketOpen");
            }

            @Override
            public void onFileTransferOpen() {
                Timber.d("onFileTransferOpen");


                // On a Mac link the controller gets message 112 with action none. Otherwise the
                // session starts fetching the PC file directly.
                if(LeService.isMac){

                    Message message = Message.obtain(mControllerHandler, 112);
                    message.getData().putString("key_get_pc_file_action", "none");
                    mControllerHandler.sendMessage(message);


                }else{


                    getPscSession().startTaskGetPcFile();

                }
            }

            @Override
            public void onReportPCClipBoardStart() {
                Timber.d("onReportPCClipBoardStart");
                getPscSession().startTaskGetPcClipBoard();
            }

            @Override
            public void onReportPCForceBackup() {
                Timber.d("onReportPCForceBackup");
                // The notification is shown before the forced backup starts; false is passed to
                // the session call.
                mUserNotification.showNotificationForForceBackup();
                getPscSession().startTaskForceBackup(false);
            }

            @Override
            public void onReportSendNotification() {
                Timber.d("onReportSendNotification");
                // The controller handles notification sending 3000 ms later as message 93, not on
                // this callback thread.
                mControllerHandler.sendEmptyMessageDelayed(93, 3000);
            }

            @Override
            public void onPhoneStatus(byte[] input) {

                // Reads the fourth byte, so the input needs at least four bytes. Only 0x01 makes
                // device control forget the device from the PC side.
                byte status = input[3];
                if (status == 0x01) {
                    leTaskDeviceControl.forgetDeviceFromPc();
                }

            }

            @Override
            public void onReceiveRejectConnection() {
                Timber.d("onReceiveRejectConnection");
                // The phone itself ends the LE link when the box rejects the connection.
                mLeConnection.disconnectByPhone();
            }

        });

        // Receives mLeEvent, so forget, pairing and model reports from device control reach the
        // LeEvent listener.
        leTaskDeviceControl = new LeTaskDeviceControl(context, leDispatcher, mLeEvent);


        // This is the last task created; LeService is built right after from the dispatcher, all
        // eight tasks, mLeEvent and the power status.
        leTaskNotification = new LeTaskNotification(context, leDispatcher);

        //Le connect controller
        mLeConnection = new LeService(context, mLeEvent, leDispatcher, leTaskDeviceControl, leTaskSendPhoneName, leTaskRequestBoxIp, leTaskReportStatus, leTaskDataChannel, leTaskStorageMonitor, leTaskServerMessage, leTaskNotification, mPowerStatus);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public IUserNotification getUserNotification() {
        return mUserNotification;
    }

    @Override
    public ExecutorService getSharedExecutorService() {
        return mSharedExecutorService;
    }

    @Override
    public ClipBoardDataStorage getClipBoardDataStorage() {
        return mClipBoardDataStorage;
    }

    @Override
    public PowerStatus getPowerStatus() {
        return mPowerStatus;
    }

    @Override
    public String getPhoneToken() {
        // The token belongs to the service; getEncryptUuid and the scan and connect calls all
        // derive their id bytes from it.
        return backupFileService.getPhoneToken();
    }

    @Override
    public String getEncryptUuid() {
        // Turns the token into a random-id string and takes its bytes in the default charset.
        // Arrays.copyOf cuts them to exactly 6: a 10-byte string keeps its first 6 bytes, a 4-byte
        // string gets two zero bytes added. The 6 bytes are then encoded to text.
        return DataUtility.encodeUsingBigIntegerToString(Arrays.copyOf(TokenUtility.randomIdAsByte(getPhoneToken()).getBytes(), 6));
    }

    //check le adapter
    private boolean getLeAdapterStatus() {
        // Returns false when the Bluetooth manager or the adapter is missing, as well as when the
        // adapter is off.
        BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null) {
            BluetoothAdapter ba = bm.getAdapter();
            if (ba != null) {
                return ba.isEnabled();
            }
        }
        return false;
    }


    //for other condition: forget device (from dongle & from UI)
    @Override
    public void onForgetDevice() {
        // Full local reset. It stops scanning, informs the connector, clears the model flag,
        // attached flag, stored drive address and central key, then removes the notification and
        // stops the service.
        mLeConnection.stopScan();
        mServiceConnector.onForgetDevice();
        setIs2640(false);
        resetQicoDriveAttached();
        resetQicoDriveMacAddress();
        SocketKey.getInstance().resetKeyForCentral();
        backupFileService.removeNotification();
        backupFileService.stopSelf();

        //Clean test flag
        PreferenceUtility.setTestFlag(getContext(), false);


    }

    @Override
    public void checkRestart() {
        Timber.d("checkRestart");
        // The guards run in order: adapter on, a paired box address stored, and no scan or connect
        // already started.
        boolean le = getLeAdapterStatus();

        if (!le) {
            Timber.d("bt adapter off");
            return;
        }

        final String mac = getBoxMac();

        if (TxtUtils.isEmpty(mac)) {
            Timber.d("not paired");
            return;

        }

        //check scan is running or not
        if (mLeEvent.isBtStarted()) {
            return;
        }
        loadPhoneName();
        Timber.d("[Robin] Check restart, scan use mac, %s", mac);
        // The started flag is set even when the box is connected and no scan follows. Later calls
        // then return early until onBtReleased clears it.
        mLeEvent.setBtStarted();

        if (!getBoxStatus()) {
            // The scan filters on the stored box address and sends the id bytes derived from the
            // token.
            mLeConnection.startScan(TokenUtility.randomIdAsByte(getPhoneToken()), mac);
        }

    }

    @Override
    public void backgroundRestart() {
    }

    @Override
    public void init() {
        // The observer lives as long as the service lifecycle. Each change pushes the first
        // entity's name, if it is non-empty, to the phone-name task; an empty list or name leaves
        // the loaded name unchanged.
        backupFileService.phoneDataEntityListLiveData.observe(backupFileService, new Observer<List<PhoneDataEntity>>() {

            @Override
            public void onChanged(List<PhoneDataEntity> phoneDataEntities) {
                if (phoneDataEntities != null && !phoneDataEntities.isEmpty()) {
                    Timber.d("%s", phoneDataEntities.get(0));
                    String phoneName = phoneDataEntities.get(0).getName();
                    if (phoneName != null && !phoneName.isEmpty()) {
                        getLeTaskSendPhoneName().loadPhoneName(phoneName);
                    }
                }
            }
        });

        // LeService receives the box repository here rather than in the constructor.
        getLeConnection().init(mBoxRepository);
    }

    @Override
    public void release() {
        // Only LeService is released; the observer registered in init stays tied to the service
        // lifecycle.
        getLeConnection().release();
    }

    @Override
    public void startTaskSendNotification(ArrayList<StatusBarNotification> sbn) {
        getPscSession().startTaskSendNotification(sbn);
    }

    /**
     * This host ignores these message-based callbacks, including the Message overload of
     * onForgetDevice.
     */
    @Override
    public void onUpdateBoxName(Message message) {

    }

    @Override
    public void onStorageStatus(Message message) {

    }

    @Override
    public void onAddIp(Message message) {

    }

    @Override
    public void onForgetDevice(Message message) {

    }

    @Override
    public void onForgetDeviceNoSession() {

    }

    @Override
    public void onInitAdvertising() {

    }

    @Override
    public void onStopAdvertising() {

    }

    @Override
    public void onLeDisconnect() {

    }

    /**
     * Same guards and started flag as checkRestart. It does not check box status and connects
     * straight to the given device with false instead of scanning.
     */
    private void checkRestartWithDevice(BluetoothDevice device) {
        Timber.d("checkRestartWithDevice");
        boolean le = getLeAdapterStatus();

        if (!le) {
            Timber.d("bt adapter off");
            return;
        }

        String mac = getBoxMac();
        if (TxtUtils.isEmpty(mac)) {
            Timber.d("not paired");
            return;

        }

        //check scan is running or not
        if (mLeEvent.isBtStarted()) {
            Timber.d("bt not start");
            return;
        }

        loadPhoneName();
        Timber.d("Check restart, scan use mac, %s", mac);
        mLeEvent.setBtStarted();
        mLeConnection.startConnect(TokenUtility.randomIdAsByte(getPhoneToken()), device, false);
    }

    private void createPscSession(BluetoothDevice device) {
        // Checks only the adapter. Unlike the restart paths it neither requires a stored box
        // address nor reads or sets the started flag, and it passes true to startConnect.
        boolean le = getLeAdapterStatus();
        if (!le) {
            Timber.d("bt adapter off");
            return;
        }

        loadPhoneName();
        mLeConnection.startConnect(TokenUtility.randomIdAsByte(getPhoneToken()), device, true);
    }

    @Override
    public void buildBackupTable(BackupRepository backupRepository) {
        // not support in this case
    }

    void updateUi() {
        // Runs the same handler that LeService receives, so the box is marked connected and the
        // Wi-Fi name refreshed.
        mLeEvent.onUpdateUi();
    }

    @Override
    public void onLeAdapterOn() {
        // Turning Bluetooth back on reruns the guarded restart, which reconnects only when a box
        // is paired.
        checkRestart();
    }

    @Override
    public void onLeAdapterOff() {
        // Without a paired box address nothing is stopped, and the started flag stays as it was.
        String mac = getBoxMac();
        if (TxtUtils.isEmpty(mac)) {
            Timber.d("not paired");
            return;

        }
        mLeConnection.stopScan();
        // Clearing the started flag lets the next onLeAdapterOn call reach checkRestart's scan.
        mLeEvent.onBtReleased();
    }

    @Override
    public void startTaskGetPcFile() {
        getPscSession().startTaskGetPcFile();
    }

    @Override
    public void forceBackup(boolean isOn60) {

        // Starts the manual backup directly, without the battery checks that startTaskManualBackup
        // applies.
        getPscSession().startTaskManualBackup();
    }


    @Override
    public void onShareClipboardDataToPc(Message message) {
        // The clipboard text comes from the message extra CB_DATA_STRING; a null value starts
        // nothing.
        String testStr = message.getData().getString("CB_DATA_STRING");
        Timber.d("[Robin] testStr = %s", testStr);

        if (testStr != null) {
            getPscSession().startTaskShareClipboard(testStr);
        }

    }

    @Override
    public void reportBatteryStatus(Message message) {

        // Without battery info in the message, no observer is registered.
        final BatteryUtility.BatteryInfo batteryInfo = message.getData().getParcelable("key_battery_info");
        if (batteryInfo == null) {
            return;
        }
        // One-shot observer. On its first delivery it forwards the battery info only when a box
        // row exists, and removes itself in both cases.
        backupFileService.boxDataLiveData.observe(backupFileService, new Observer<List<BoxDataEntity>>() {
            @Override
            public void onChanged(List<BoxDataEntity> boxMacAddressEntities) {
                if (boxMacAddressEntities == null || boxMacAddressEntities.isEmpty()) {
                    backupFileService.boxDataLiveData.removeObserver(this);
                    return;
                }

                Timber.d("%s", boxMacAddressEntities.get(0));
                getPscSession().onBatteryStatusChange(batteryInfo);
                backupFileService.boxDataLiveData.removeObserver(this);
            }
        });

    }

    @Override
    public void startTaskShareLink(Uri uri) {
        getPscSession().startTaskShareLink(uri);
    }

    @Override
    public void startTaskForRemoveFromChargingPad() {
        getPscSession().startTaskForRemoveFromChargingPad();
    }

    @Override
    public void startTaskForLedSetup(int type, int red, int green, int blue) {
        getPscSession().ledSetup(type, red, green, blue);
    }

    @Override
    public void cancelFromPc() {
        // The PC gets its cancel response before the session cancels its own tasks.
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendCancelFromPcResponse();
        getPscSession().cancelFromPc();
    }

    @Override
    public void requestPcName() {
        getPscSession().requestPcName();
    }

    @Override
    public void cancelTasksOnLinkChange() {
        getPscSession().cancelTasksOnLinkChange();
    }


    @Override
    public void cancelFromPhoneForMac(String o) {
        // Passes the action text to the box so it can free resources for a Mac peer; nothing else
        // is done on the phone side.
        getPscSession().getPscPeer().getLeTaskStorageMonitor().sendClearUpResourceForMac(o);
    }


    @Override
    public boolean checkIsBonded() {
        return mLeConnection.checkIsBonded();
    }

    @Override
    public void createBond() {
        mLeConnection.createBond();
    }


    @Override
    public void orientationInfo(int data) {
        // Both display reports go through the data channel owned by the session's peer, which is
        // donglePeer.
        getPscSession().getPscPeer().getLeTaskDataChannel().orientationInfo(data);
    }

    @Override
    public void resolutionInfo(int width, int height) {
        getPscSession().getPscPeer().getLeTaskDataChannel().resolutionInfo(width, height);
    }


    @Override
    public void copyTextToQicoDrive(Message message) {

        // Same extra as the PC clipboard share, but sent to the drive task; null sends nothing.
        final String testStr = message.getData().getString("CB_DATA_STRING");
        Timber.d("[Robin] testStr = %s", testStr);

        if (testStr != null) {
            getPscSession().startTaskShareClipboardToQicoDrive(testStr);
        }


    }


    @Override
    public void startTaskShare() {
        getPscSession().startTaskShare();
    }

    @Override
    public void copyFileToQicoDrive() {


        getPscSession().startTaskShareToQicoDrive();
    }

    @Override
    public void onManualBackupStop() {
        getPscSession().manualStopTask();
    }

    @Override
    public void startTaskManualBackup() {

        // With charging-first on, backup needs at least 80%, otherwise at least 30%. For example,
        // 55% with charging-first shows the charging-first notice; without it the backup starts.
        if (SettingsAboutFragment.isChargingFirst) {
            if (BatteryUtility.getBatteryLevel(getContext()) >= 80.0F) {
                getPscSession().startTaskManualBackup();
            } else {
                Timber.d("[Robin] isChargingFirst && battery level lower than 80%");

                mServiceConnector.onNotifyIsChargingFirst();
            }

        } else if (BatteryUtility.getBatteryLevel(getContext()) >= 30.0F) {
            getPscSession().startTaskManualBackup();
        } else {
            Timber.d("[Robin] battery level too low");

            mServiceConnector.onNotifyWarningForceBackup();
        }

    }

    @Override
    public void backupFileToQicoDrive() {
        getPscSession().startTaskBackupFileToQicoDrive();
    }

    @Override
    public void onForgetDeviceFromPc(Message message) {
        // The PC-initiated forget goes straight to the session without the local resets done in
        // forgetDevice.
        Timber.d("[Robin]");

        getPscSession().forgetDevice();
    }


    @Override
    public void forgetDevice(Message message) {
        // Clears the model flag, attached flag and central key, but not the stored drive address,
        // which onForgetDevice also clears. The pending low-battery wait is dropped before the
        // session forgets.
        setIs2640(false);
        resetQicoDriveAttached();
        SocketKey.getInstance().resetKeyForCentral();

        waitForBackupForBatteryTooLow = false;


        getPscSession().forgetDevice();
    }


    @Override
    public void onPowerConnected() {
        getPscSession().onPowerConnected();
    }

    @Override
    public void onPowerDisconnect() {
        getPscSession().onPowerDisconnect();
    }

    @Override
    public void startInitPairing(Message message) {


        Bundle data = message.getData();
        // A null device skips the connection attempt. A non-empty name is loaded into the
        // phone-name task first.
        BluetoothDevice device = data.getParcelable("key_bluetooth_device");


        //override the phone name
        String phoneName = data.getString("key_device_name");
        if (phoneName != null && !phoneName.isEmpty()) {
            getLeTaskSendPhoneName().loadPhoneName(phoneName);
        }

        if (device != null) {
            createPscSession(device);
        }

    }


    //created in constructor
    public DonglePscSession getPscSession() {
        // Never null after construction, since the constructor assigns it before any task is
        // built.
        return pscSession;
    }



    //from backup file service
    private String getBoxMac() {
        // Uses the first box entity's address. A missing or empty LiveData returns null, which the
        // restart paths treat as not paired.
        if (backupFileService.boxDataLiveData != null) {
            List<BoxDataEntity> list = backupFileService.boxDataLiveData.getValue();
            if (list != null && !list.isEmpty()) {
                Timber.d("%s", list.get(0));
                return list.get(0).getMacAddress();
            }
        }
        return null;
    }

    private void loadPhoneName() {
        //get phone name from database
        String phoneName = getPhoneName();
        if (phoneName == null || phoneName.isEmpty()) {
            // Null and empty both become the empty string, so the phone-name task always receives
            // a non-null name.
            phoneName = "";
        }
        leTaskSendPhoneName.loadPhoneName(phoneName);
    }

    private void setIs2640(boolean value) {
        Timber.d("[Robin] setIs2640 is2640 = %s", value);
        // This flag and the Mac flag below live only in preferences; LeEvent sets them from
        // reports by the box.
        PreferenceUtility.setModel2640Flag(mContext, value);
    }

    private void resetQicoDriveAttached() {
        Timber.d("[Robin] resetQicoDriveAttached");
        PreferenceUtility.setQicoDriveAttached(mContext, 0);
    }

    private void resetQicoDriveMacAddress() {
        Timber.d("[Robin] resetQicoDriveMacAddress");
        PreferenceUtility.setQicoDriverMacAddress(mContext, "");
    }

    private void setIsMac(boolean value) {
        Timber.d("[Robin] setIsMac isMac = %s", value);
        PreferenceUtility.setModelMacFlag(mContext, value);
    }

    /**
     * Updates state, preferences and the UI indicator together. Calling setBoxStatus alone skips
     * the indicator.
     */
    void updateBoxStatus(boolean status) {
        Timber.d("updateBoxStatus, %s", status);
        setBoxStatus(status);
        mServiceConnector.setBtConnectIndicator(status);
    }

    void setBoxStatus(boolean status) {
        Timber.d("setBoxStatus");
        mIsConnect = status;
        PreferenceUtility.setBoxStatus(getContext(), status);
    }

    boolean getBoxStatus() {
        Timber.d("getBoxStatus = %s", mIsConnect);
        return mIsConnect;
    }

    private String getPhoneName() {
        if (backupFileService.phoneDataEntityListLiveData != null) {
            List<PhoneDataEntity> list = backupFileService.phoneDataEntityListLiveData.getValue();
            if (list != null && !list.isEmpty()) {
                Timber.d("%s", list.get(0));
                return list.get(0).getName();
            }
        }
        return null;
    }

    private ILeTaskSendPhoneName getLeTaskSendPhoneName() {
        return leTaskSendPhoneName;
    }

    private ILeTaskRequestIp getLeTaskRequestBoxIp() {
        return leTaskRequestBoxIp;
    }

    private ILeTaskStorageMonitor getLeTaskStorageMonitor() {
        return leTaskStorageMonitor;
    }

    private ILeTaskDataChannel getLeTaskDataChannel() {
        return leTaskDataChannel;
    }

    private ILeTaskReportStatus getLeTaskReportStatus() {
        return leTaskReportStatus;
    }

    private ILeTaskDeviceControl getLeTaskDeviceControl() {
        return leTaskDeviceControl;
    }

    private LeEvent getLeEvent() {
        return mLeEvent;
    }

    private LeService getLeConnection() {
        return mLeConnection;
    }

    /**
     * Last rotation sent by the dock-charging callback, starting at 0. Only that callback updates
     * it.
     */
    int currentOrientation = 0;

    /**
     * Reads the file path column for the first row of the content query. A null cursor returns
     * null, and the cursor is closed in finally even when reading throws.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }


    /**
     * Receives LE lifecycle events from LeService and device control. It keeps the started flag
     * used by the restart guards and a flag for an ongoing first pairing.
     */
    private class LeEvent implements ILeControl.ILeEvent {


        /**
         * Set by the restart paths and cleared only by onBtReleased; while it is true,
         * checkRestart and checkRestartWithDevice return early.
         */
        private boolean mBtStarted = Boolean.FALSE;

        boolean isBtStarted() {
            return mBtStarted;
        }

        void setBtStarted() {
            Timber.d("setBtStarted, %s", mBtStarted);
            mBtStarted = Boolean.TRUE;
        }

        @Override
        public void onLeConnecting() {
            Timber.d("onLeConnecting");
            mServiceConnector.onLeConnecting();
        }

        /**
         * True from onInitPairing until onUpdateUi. While it is true, a ready LE channel also
         * marks the box connected.
         */
        boolean isInitPairing;

        @Override
        public void onInitPairing() {
            Timber.d("onInitPairing");
            isInitPairing = true;
        }

        @Override
        public void onUpdateUi() {
            Timber.d("onUpdateUi");
            // The Wi-Fi name is refreshed with null before the box is marked connected and the
            // pairing flag is cleared.
            backupFileService.updateWifiName(null);
            updateBoxStatus(true);
            isInitPairing = false;
        }

        @Override
        public void onLeChannelReady() {
            Timber.d("onLeChannelReady");

            // A channel that becomes ready after the adapter was switched off is ignored, so no
            // connected state is reported.
            if(!getLeAdapterStatus()){

                Timber.d("adapter is turn off");
                return;
            }

            if (isInitPairing) {
                updateBoxStatus(true);
            }
            mServiceConnector.onLeConnected();

            // LED setup is enabled here and disabled again in onLeDisconnect.
            mServiceConnector.setLedSetupEnable(Boolean.TRUE);
        }

        @Override
        public void onLeDisconnect(ConnectInfo connectInfo) {
            Timber.d("onLeDisconnect");
            // The box is marked disconnected and LED setup disabled even when no session exists.
            updateBoxStatus(false);
            if (pscSession != null) {
                getPscSession().onLeDisconnect(connectInfo);
            }

            mServiceConnector.setLedSetupEnable(Boolean.FALSE);
        }

        @Override
        public void onBtReleased() {
            Timber.d("onBtReleased");
            mBtStarted = Boolean.FALSE;
        }

        @Override
        public void onForgetDevice(byte[] input) {
            // The low-battery backup wait is cleared before the session forgets, so charging
            // reports cannot resume a backup for the forgotten box.
            CentralHost.waitForBackupForBatteryTooLow = false;
            getPscSession().onForgetDevice();
        }

        @Override
        public void onNewPairingDeviceConnect(String macAddressInfo, String boxName, byte[] status) {
            Timber.d("onNewPairingDeviceConnect");
            //new pairing connection create
            getPscSession().onNewPairingDeviceConnect(macAddressInfo, boxName, status);
        }


        @Override
        public void onReceiveConnectionCreate(String macAddressInfo, String boxName, byte[] status) {
            Timber.d("onReceiveConnectionCreate");
            //old connection
            getPscSession().onConnectionCreate(macAddressInfo, boxName, status);
        }

        @Override
        public void onIs2640Set(boolean isPcdirect) {
            Timber.d("onIs2640Set");
            // The box's report is stored as the model flag; forget paths later reset it to false.
            setIs2640(isPcdirect);
        }

        @Override
        public void onIsMacSet(boolean isMac) {
            Timber.d("onIsMacSet");
            setIsMac(isMac);
        }
    }



    /**
     * Per-link state the session reads and writes: handshake completion, auto-backup and IP flags,
     * server addresses and the host task manager. Everything except the task manager is reset on
     * LE disconnect.
     */
    private class DonglePeer implements IPscPeer {
        /**
         * Stays EMPTY until the box reports a server IP, so hasServerIp is false until then.
         */
        private AddressPack addressPack = AddressPack.EMPTY;
        private boolean mLeHandshakeDone = Boolean.FALSE;
        private boolean mCanAutoBackup = Boolean.FALSE;
        private boolean mIsGetIpAlready = Boolean.FALSE;
        private IHostTask hostTask;


        @Override
        public IHost getHost() {
            return CentralHost.this;
        }

        @Override
        public ILeTaskRequestIp getLeTaskRequestIp() {
            return CentralHost.this.getLeTaskRequestBoxIp();
        }

        @Override
        public ILeTaskStorageMonitor getLeTaskStorageMonitor() {
            return CentralHost.this.getLeTaskStorageMonitor();
        }

        @Override
        public ILeTaskDataChannel getLeTaskDataChannel() {
            return CentralHost.this.getLeTaskDataChannel();
        }

        @Override
        public ILeTaskReportStatus getLeTaskReportStatus() {
            return CentralHost.this.getLeTaskReportStatus();
        }

        @Override
        public ILeTaskDeviceControl getLeTaskDeviceControl() {
            return CentralHost.this.getLeTaskDeviceControl();
        }

        @Override
        public void onNewPairingDeviceConnect(String macAddress, String boxName, byte[] status) {
            Timber.d("onNewPairingDeviceConnect");
            // Byte 7 of the status marks a Qi model when it is 0x01, so status needs at least
            // eight bytes.
            boolean isModelQi = status[7] == 0x01;

            BoxDataEntity entity = new BoxDataEntity();
            entity.setBoxName(boxName);
            entity.setMacAddress(macAddress);
            entity.setModelQi(isModelQi);

            // A new pairing inserts the box row, records the pairing in preferences, then tells
            // the connector the connection step is done.
            mBoxRepository.insert(entity);

            PreferenceUtility.setPairRecord(getContext());
            mServiceConnector.onConnectionEnd();
        }

        @Override
        public void onConnectionCreate(String macAddress, String boxName, byte[] status) {
            Timber.d("onConnectionCreate");
            boolean isModelQi = status[7] == 0x01;
            // An empty name keeps the stored name; the Qi capability is always updated from byte
            // 7.
            if (!boxName.isEmpty()) {
                mBoxRepository.updateBoxName(boxName);
            }
            mBoxRepository.updateBoxQiCapability(isModelQi);

            mServiceConnector.onConnectionEnd();
        }

        @Override
        public void onDeviceForget() {

            // Clears pairing preferences, marks the box disconnected, deletes all box rows and
            // releases the bond.
            PreferenceUtility.resetPairedFlags(mContext);
            updateBoxStatus(false);
            mBoxRepository.deleteAll();
            mLeConnection.releaseBonding();
        }

        @Override
        public void onLeDisconnect(ConnectInfo connectInfo) {

            // All link state is reset first, so auto backup and server addresses cannot survive
            // into the next connection.
            mLeHandshakeDone = false;
            mCanAutoBackup = false;
            mIsGetIpAlready = false;
            addressPack = AddressPack.EMPTY;
            //send le disconnect event
            mServiceConnector.onLeDisconnected(connectInfo);

            // Only pairing connections restart here. A failed pairing stops the foreground
            // service. A successful one reconnects to the known device, or scans by stored address
            // when no device is attached.
            if (connectInfo.isPairingConnect()) {
                //restart connect
                getLeEvent().onBtReleased();
                if (!connectInfo.isConnectSuccess()) {
                    //just to close the foreground service
                    backupFileService.removeNotification();
                    backupFileService.stopSelf();
                } else {
                    BluetoothDevice device = connectInfo.getBluetoothDevice();
                    if (device == null) {
                        checkRestart();
                    } else {
                        checkRestartWithDevice(device);
                    }
                }
            }
        }

        @Override
        public boolean isLeHandshakeDone() {
            return mLeHandshakeDone;
        }

        @Override
        public void onSendPhoneComplete() {
            mLeHandshakeDone = Boolean.TRUE;
        }

        @Override
        public boolean isAutoBackupAvailable() {
            return mCanAutoBackup;
        }

        @Override
        public void setCanAutoBackup(boolean auto) {
            mCanAutoBackup = auto;
        }

        @Override
        public boolean isGetIpAlready() {
            return mIsGetIpAlready;
        }

        @Override
        public void setGetIpAlready(boolean yes) {
            mIsGetIpAlready = yes;
        }

        @Override
        public void onReceiveServerIp(AddressPack addressPack) {
            // Stores the addresses, then asks the connector to check the main screen and marks the
            // box connected through updateUi.
            this.addressPack = addressPack;
            mServiceConnector.onCheckIsMainScreen();
            updateUi();
        }

        @Override
        public boolean hasServerIp() {
            // True once the stored pack holds at least one address.
            return !addressPack.getAddressList().isEmpty();
        }

        @Override
        public void configHostTask(IHostTask hostTask) {
            this.hostTask = hostTask;
        }

        @Override
        public IHostTask getHostTaskManager() {
            return this.hostTask;
        }

        /**
         * Returns true after reporting not connected whenever Wi-Fi and hotspot are both off, the
         * connectivity service is missing, or there is no active network. Otherwise it returns the
         * host task's result.
         */
        @Override
        public boolean checkPeerSocketConnectivity(IHostTask hostTask, final ITaskWrapper taskWrapper) {
            Timber.d("checkPeerSocketConnectivity");

            WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            int wifiHotspotStatus = 0;
            try {
                // Reads the hotspot state by reflection. Any failure leaves 0, which the check
                // below treats as hotspot off.
                wifiHotspotStatus = (Integer) wifi.getClass().getMethod("getWifiApState").invoke(wifi);

            } catch (Exception e) {
                Timber.d(e);
            }

            Timber.d("[Robin] wifiHotspotStatus = %d", wifiHotspotStatus);

            //neither wifi enabled nor hotspot enabled
            if (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED && wifiHotspotStatus != 0x0d) {
                // Only when Wi-Fi is off and the hotspot value differs from 0x0d is the task
                // failed; either one being on lets the check continue.
                reportNotConnect(taskWrapper);
                return true;
            }

            ConnectivityManager connManager = (ConnectivityManager) getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                reportNotConnect(taskWrapper);
                return true;
            }

            if (connManager.getActiveNetwork() == null) {
                Timber.d("[Robin] no network");
                reportNotConnect(taskWrapper);
                return true;
            }

            //Cancel ping
            hostTask.cancelPingServerTask();

            // Any running ping is cancelled first. The probe targets the stored addresses, and its
            // results are posted to the controller Handler so session calls run on that thread.
            // Network info takes precedence over a bare address; if both are null nothing is
            // reported.
            return hostTask.checkConnectivity(taskWrapper, addressPack.getAddressList(), null, new ITestConnectivityCallback() {
                @Override
                public void reportConnect(final ITaskWrapper taskWrapper, final PscNetworkInfo pscNetworkInfo, InetAddress inetAddress) {
                    if (pscNetworkInfo != null) {
                        //send back by handler

                        mControllerHandler.post(() -> DonglePeer.this.reportConnect(taskWrapper, pscNetworkInfo));

                    } else if (inetAddress != null) {
                        mControllerHandler.post(() -> reportConnectForTcp(taskWrapper, inetAddress));
                    }
                }

                @Override
                public void reportNotConnect(final ITaskWrapper taskWrapper) {
                    mControllerHandler.post(() -> DonglePeer.this.reportNotConnect(taskWrapper));
                }

            });
        }

        private void reportConnect(ITaskWrapper taskWrapper, PscNetworkInfo pscNetworkInfo) {
            Timber.d("reportConnect");
            InetSocketAddress inetSocketAddress = pscNetworkInfo.getInetSocketAddress();
            if (inetSocketAddress == null) {
                // A network info without a socket address is treated as an internal error and
                // thrown on the handler thread.
                throw new RuntimeException("internal error");
            }
            Uri uri = pscNetworkInfo.getUrl();
            taskWrapper.getPscSession().onServerAlive(taskWrapper, pscNetworkInfo, inetSocketAddress, uri);
        }

        private void reportConnectForTcp(ITaskWrapper taskWrapper, InetAddress socketAddress) {
            Timber.d("reportConnectForTcp");
            // A bare TCP address is combined with SocketDef.SERVER_PORT and an empty Uri, then
            // reported the same way as a full network info.
            PscNetworkInfo pscNetworkInfo = new PscNetworkInfo(new InetSocketAddress(socketAddress, SocketDef.SERVER_PORT), Uri.EMPTY);
            InetSocketAddress inetSocketAddress = pscNetworkInfo.getInetSocketAddress();
            if (inetSocketAddress == null) {
                throw new RuntimeException("internal error");
            }
            Uri uri = pscNetworkInfo.getUrl();
            taskWrapper.getPscSession().onServerAlive(taskWrapper, pscNetworkInfo, inetSocketAddress, uri);
        }

        private void reportNotConnect(ITaskWrapper taskWrapper) {
            Timber.d("reportNotConnect");
            // The failure goes to the session carried by the wrapper, not this host's session.
            taskWrapper.getPscSession().onServerNotAlive(taskWrapper);
        }

        @Override
        public void checkStorageStatus(ITaskWrapper taskWrapper, boolean isFromPc) {
            Timber.d("checkStorageStatus, le: %s", mLeHandshakeDone);
            // The storage request goes out over LE, and the reply comes back through the storage
            // monitor's callback with the same wrapper.
            getLeTaskStorageMonitor().requestStorageStatus(taskWrapper, isFromPc);
        }


        @Override
        public void replyClipBoardFromPc(ITaskWrapper taskWrapper, int clipData) {
            Timber.d("replyClipBoardFromPc");
            // The PC's clipboard request is answered over LE with the given clipboard value.
            getLeTaskStorageMonitor().sendReplyGetClipBoardFromPc(clipData);
        }
    }
}
