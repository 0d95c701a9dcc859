/*
 * Runs one Bluetooth LE GATT link to a remote device and relays its traffic between the Android
 * Bluetooth stack and a set of task objects. Connection requests go to mBoxHandler, whose
 * BoxEventController builds a BtDeviceWrapper, gives it a charging-status packet plus new-connect
 * and reconnect packets, and starts connectGatt. The wrapper turns every GATT callback into a
 * message on its own handler on the "BT" HandlerThread, so the chain runs one step at a time:
 * connect, discover services, enable notifications one characteristic after another, write the
 * queued startup packets, then report ready. Notifications from the device return to mBoxHandler,
 * where dispatch reads the connect responses before passing each value to leCommandDispatcher.
 * init must run before any connection, because every wrapper takes its looper from handlerThread,
 * and release shuts down the tasks and then the thread.
 */
package com.alverio.qicoDirect.ble;

import static com.alverio.qicoDirect.ble.BleUtility.UUID_CHAR7_BYTE_WRITE;
import static com.alverio.qicoDirect.ble.BleUtility.UUID_CHAR_20_BYTE_WRITE;
import static com.alverio.qicoDirect.ble.BleUtility.UUID_CHAR_NOTIFY;
import static com.alverio.qicoDirect.ble.BleUtility.UUID_CHAR_PSC;
import static com.alverio.qicoDirect.ble.BleUtility.UUID_CHAR_WRITE;
import static com.alverio.qicoDirect.ble.BleUtility.UUID_DESCRIPTOR;
import static com.alverio.qicoDirect.ble.BleUtility.UUID_MODEL_NUMBER_STRING;
import static com.alverio.qicoDirect.ble.BleUtility.UUID_TEST_PSC;
import static com.alverio.qicoDirect.ble.BleUtility.shortCodeFromUuid;
import static com.alverio.qicoDirect.constant.BleCommand.COMMAND_NEW_CONNECT;
import static com.alverio.qicoDirect.constant.BleCommand.COMMAND_RE_CONNECT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelUuid;

import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.database.BoxRepository;
import com.alverio.qicoDirect.database.PhoneDataEntity;
import com.alverio.qicoDirect.utility.PowerStatus;
import com.alverio.qicoDirect.utility.PreferenceUtility;
import com.alverio.qicoDirect.utility.TxtUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * 低功耗藍芽服務.
 */
public class LeService implements ILeControl {

    /**
     * A compile-time switch: when true, BT_CONNECTED arms mDebugFlag so checkBtError can drop the
     * link at random, and a random disconnect is scheduled after setup on reconnect links; with
     * false, none of those branches run.
     */
    private static final boolean TEST_RANDOM_DISCONNECT = false;

    /**
     * Action and extra names for broadcasts sent and received only through LocalBroadcastManager
     * inside this process; the receiver acts only on ACTION_DEVICE_FOUND, though init registers
     * all five actions.
     */
    private static final String ACTION_DEVICE_FOUND = "com.alverio.psc.action_device_found";
    private static final String ACTION_BT_MSG = "com.alverio.psc.action_bt_msg";
    private static final String ACTION_BT_CHARACTERISTIC_CHANGED = "com.alverio.psc.action_bt_notification";
    private static final String ACTION_REMOTE_RSSI = "com.alverio.psc.action_remote_rssi";
    private static final String ACTION_GATT_CLOSED = "com.alverio.psc.action_gatt_closed";
    private static final String BUNDLE_KEY_PHONE_UUID = "key_phone_uuid";
    private static final String BUNDLE_KEY_BLUETOOTH_DEVICE = "key_bluetooth_device";
    private static final String BUNDLE_KEY_INIT_PAIRING = "key_init_pairing";
    private static final String EXTRA_PHONE_UUID = "com.alverio.psc.bluetooth.extra_uuid";
    private static final String EXTRA_INIT_PAIR = "com.alverio.psc.bluetooth.extra_init_pair";
    private static final String EXTRA_BLUETOOTH_DEVICE = "com.alverio.psc.bluetooth.extra_bluetooth_device";
    private static final String BUNDLE_KEY_INIT_PAIR = "key_init_pair";
    private static final String BOX_KEY_CONNECT_INFO = "key_connect_info";
    private static final String KEY_UUID = "key_uuid";
    private static final String KEY_VALUE = "key_value";
    /**
     * Characteristics whose notifications are switched on during setup, one at a time in this
     * order; each one needs its own descriptor write and callback before the next starts.
     */
    private static final List<UUID> uuidList = Arrays.asList(UUID_CHAR_NOTIFY, UUID_CHAR_20_BYTE_WRITE, UUID_CHAR7_BYTE_WRITE);
    /**
     * Single characteristic read once after service discovery; its string value sets the is2640
     * flag or the stored drive address in onCharacteristicRead.
     */
    private static final List<UUID> uuidListTest = Arrays.asList(UUID_MODEL_NUMBER_STRING);
    private static final int MTU = 23;
    /**
     * Message codes for BtDeviceWrapper.handleMessage, which runs on the BT thread; they only need
     * to be distinct within that handler.
     */
    private static final int BT_SETUP_CONNECTION = 1;
    private static final int BT_MTU_CHANGED = 2;
    private static final int BT_CONNECTED = 3;
    private static final int BT_DISCONNECTED = 4;
    private static final int BT_DISCOVER_SERVICES = 5;
    private static final int BT_WRITE_DESCRIPTOR = 6;
    private static final int BT_WRITE_DESCRIPTOR_DONE = 7;
    private static final int BT_WRITE = 8;
    private static final int BT_WRITE_DONE = 9;
    private static final int BT_DISPOSE_CONNECTION = 10;
    private static final int BT_CHARGING_STATUS = 11;
    private static final int BT_READ_REMOTE_RSSI = 12;
    private static final int BT_READ_REMOTE_RSSI_DONE = 13;
    private static final String BOX_KEY_LE_MAC_ADDRESS = "box_key_le_mac_address";
    private static final String BUNDLE_KEY_IS_MAC = "key_is_mac";
    private static final String BUNDLE_KEY_IS_2640 = "key_is_2640";
    /**
     * Sent by setPaired once a new-connect response arrives; its handler marks connectSuccess.
     */
    private static final int BT_PSC_PROTOCOL_HANDSHAKE_DONE = 51;

    /**
     * Message codes for BoxEventController on mBoxHandler; distinct from one another within that
     * handler.
     */
    private static final int LE_MSG_COMPAT_REMOTE_RSSI = 82;
    private static final int LE_MSG_READY = 815;
    private static final int LE_MSG_INVOKE_SEND = 816;
    private static final int LE_MSG_COMPAT_START_SCAN_AND_PAIRING = 821;
    private static final int LE_MSG_COMPAT_STOP_SCAN = 823;
    private static final int LE_MSG_COMPAT_START_SCAN_AND_CONNECT = 825;
    private static final int LE_MSG_GATT_DISCONNECT = 836;
    private static final int LE_MSG_DEVICE_SCANNED = 914;
    private static final int LE_MSG_COMPAT_REMOTE_RSSI_DONE = 915;
    private static final int LE_MSG_IS_2640_SET = 917;
    private static final int LE_MSG_IS_MAC_SET = 918;
    private static final int LE_MSG_CREATE_BOND = 919;
    private static final int LE_MSG_RELEASE_BONDING = 920;

    /**
     * Compared with byte 1 of a notification in dispatch to spot the device's answers to the
     * new-connect and reconnect requests.
     */
    private static final byte COMMAND_NEW_CONNECT_RESPONSE = (byte) 0xF3;
    private static final byte COMMAND_RE_CONNECT_RESPONSE = (byte) 0xF5;

    private final ILeControl.ILeEvent mLeEvent;
    /**
     * Handler bound to the looper of the thread that constructs LeService; all BoxEventController
     * work, including every read and write of btDevice and bondDevice, runs there.
     */
    private final Handler mBoxHandler;
    private final BoxEventController mBoxEventController;
    private final BtBroadcastReceiver receiver = new BtBroadcastReceiver();
    private final ILeCommandDispatcher leCommandDispatcher;
    private final ILeTaskDeviceControl leTaskDeviceControl;
    private final ILeTaskSendPhoneName leTaskSendPhoneName;
    private final ILeTaskRequestIp leTaskRequestIp;
    private final ILeTaskReportStatus leTaskReportStatus;
    private final ILeTaskDataChannel leTaskDataChannel;
    private final ILeTaskStorageMonitor leTaskStorageMonitor;
    private final ILeTaskServerMessage leTaskServerMessage;
    private final ILeTaskNotification leTaskNotification;
    private final PowerStatus powerStatus;
    private final Context context;
    /**
     * Wrapper for the current link; replaced on each LE_MSG_DEVICE_SCANNED after the old one is
     * shut down, and cleared by shutdownLeConnection.
     */
    private BtDeviceWrapper btDevice;

    private BoxRepository boxRepository;
    /**
     * Created in init and shared by scannerHandler and every wrapper's btHandler, so all GATT
     * steps for all wrappers run in order on one thread.
     */
    private HandlerThread handlerThread;
    private Handler scannerHandler;
    /**
     * Set by dispatch from byte 7 of a connect response; static, so it is shared by every
     * LeService instance.
     */
    public static boolean isMac = false;
    /**
     * True when the last scanned-device message asked for initial pairing, false for a reconnect;
     * static like isMac.
     */
    public static boolean Show = false;
    /**
     * The last device given by LE_MSG_DEVICE_SCANNED, stored even when that value is null;
     * createBond, releaseBonding and checkIsBonded all act on it.
     */
    BluetoothDevice bondDevice;
    /**
     * Reports true when the platform gives no BluetoothManager or the adapter is off, so false
     * comes back only when the adapter is on and no bonded device has the same string form as
     * bondDevice; with the adapter on and any bonded device present, bondDevice must be set first.
     */
    public boolean checkIsBonded() {

        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);

        if(bluetoothManager == null) return true;

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if(bluetoothAdapter.isEnabled()){

            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

            if (bondedDevices.size() > 0) {

                for (BluetoothDevice currentDevice : bondedDevices) {
                    Timber.d("[Robin] currentDevice = %s, bondDevice = %s", currentDevice, bondDevice);
                    // The devices are matched by their string forms rather than by object
                    // identity, because the bonded set holds objects separate from the one in
                    // bondDevice.
                    if (bondDevice.toString().equals(currentDevice.toString())) {
                        return true;
                    }
                }
            }
            // Adapter on but the bonded set is empty or has no match.
            return false;
        }

        // Adapter off counts as bonded, so callers cannot tell this case from a real match.
        return true;

    }

    /**
     * Bonding is posted to mBoxHandler so it runs on the same thread that writes bondDevice.
     */
    public void createBond() {
        Timber.d("createBond");
        mBoxHandler.sendEmptyMessage(LE_MSG_CREATE_BOND);
    }

    /**
     * removeBond runs on mBoxHandler as well; see LE_MSG_RELEASE_BONDING for how it is called.
     */
    public void releaseBonding() {
        Timber.d("releaseBonding");
        mBoxHandler.sendEmptyMessage(LE_MSG_RELEASE_BONDING);
    }

    /**
     * Calls only BluetoothGatt.disconnect without close, so the STATE_DISCONNECTED callback still
     * arrives and goes through BT_DISCONNECTED; btDevice must be non-null here.
     */
    public void disconnectByPhone() {
        Timber.d("disconnectByPhone");
        btDevice.disconnectByPhone();
    }

    /**
     * Owns one BluetoothGatt for one device; every field change happens on btHandler, and
     * gattCallback, which the stack calls on its own threads, mostly just posts messages to that
     * handler.
     */
    private class BtDeviceWrapper implements IBtGatt, Handler.Callback {

        /**
         * This initializer reads handlerThread, so a wrapper can be built only after init has
         * started the thread.
         */
        private final Handler btHandler = new Handler(handlerThread.getLooper(), this);
        /**
         * Characteristics still waiting for notifications to be enabled; the head entry is the one
         * whose descriptor write is in progress.
         */
        private final List<UUID> uuids = new ArrayList<>();
        private final List<UUID> uuidsTest = new ArrayList<>();

        private final BluetoothDevice bluetoothDevice;
        private BluetoothGatt bluetoothGatt;
        /**
         * Packets waiting to be written; the head entry is the packet in flight (currentBtPacket
         * points to it) and is removed only after its last chunk is acknowledged.
         */
        private final List<BtPacket> outValueQueue = new ArrayList<>();
        private BtPacket currentBtPacket;
        /**
         * When set, checkBtError may tear the link down at random; it is cleared after one such
         * teardown.
         */
        private boolean mDebugFlag = false;
        /**
         * Packets sent right after notifications are enabled: the charging status always, then the
         * connect command on a pairing link or the reconnect command otherwise.
         */
        private BtPacket chargingStatusCommand;
        private BtPacket connectCommand;
        private BtPacket reconnectCommand;
        /**
         * True for an initial-pairing link opened with autoConnect false; it chooses the startup
         * command and decides whether BT_DISCONNECTED closes the gatt.
         */
        private boolean pairingConnect;
        /**
         * Sent out in ConnectInfo on disconnect; false on a pairing link until the handshake
         * message arrives, and already true on reconnect links.
         */
        private boolean connectSuccess;


        void setInitChargingStatusCommand(BtPacket command) {
            chargingStatusCommand = command;
        }

        void setInitConnectCommand(BtPacket command) {
            connectCommand = command;
        }

        void setReconnectCommand(BtPacket command) {
            reconnectCommand = command;
        }

        /**
         * Sets only the success flag; the stored commands stay as they are.
         */
        void swapConnectCommand() {

            connectSuccess = true;
        }

        BtDeviceWrapper(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
        }


        /**
         * Queue changes are posted so that only btHandler touches the queue; BT_WRITE is sent only
         * when the queue was empty, because otherwise a write is already running and BT_WRITE_DONE
         * moves on to the next packet. Example: with A in flight, adding B sends nothing; when A's
         * BT_WRITE_DONE arrives, A is removed and BT_WRITE starts B.
         */
        void writeValue(BtPacket btPacket) {
            btHandler.post(() -> {
                boolean sendWriteMessage = outValueQueue.isEmpty();
                outValueQueue.add(btPacket);
                if (sendWriteMessage) {
                    btHandler.sendEmptyMessage(BT_WRITE);
                }
            });
        }

        /**
         * Same rule as writeValue, appending the whole list in order so the packets go out one
         * after another.
         */
        void batchWriteValue(List<BtPacket> btPacketList) {
            btHandler.post(() -> {
                boolean sendWriteMessage = outValueQueue.isEmpty();
                outValueQueue.addAll(btPacketList);
                if (sendWriteMessage) {
                    btHandler.sendEmptyMessage(BT_WRITE);
                }
            });
        }

        /**
         * Returns false only for codes not listed, so the Handler then tries its own
         * handleMessage.
         */
        @Override
        public boolean handleMessage(Message msg) {
            boolean res = true;
            switch (msg.what) {
                // An MTU change and a setup request both start service discovery again; a failed
                // request is only logged.
                case BT_MTU_CHANGED:
                case BT_SETUP_CONNECTION: {
                    if (bluetoothGatt != null && !checkBtError()) {
                        boolean status = bluetoothGatt.discoverServices();
                        if (!status) {
                            Timber.d("discoverServices, false");
                        }
                    }
                    break;
                }
                // Discovery is started once per connect; a false return is logged and not retried,
                // so setup stops until another connect or MTU event.
                case BT_CONNECTED: {
                    if (TEST_RANDOM_DISCONNECT) {
                        mDebugFlag = true;
                    }
                    if (bluetoothGatt != null && !checkBtError()) {
                        boolean status = bluetoothGatt.discoverServices();
                        if (!status) {
                            Timber.d("discoverServices, false");
                        }
                    }
                    break;
                }
                // Pending writes and the in-flight packet are dropped. A pairing link is closed
                // here and its device captured; any other link keeps its gatt, which was opened
                // with autoConnect true, and BT_DISCONNECTED clears pending BT_WRITE_DONE messages
                // together with nulling currentBtPacket.
                case BT_DISCONNECTED: {
                    btHandler.removeMessages(BT_WRITE);
                    btHandler.removeMessages(BT_WRITE_DONE);
                    outValueQueue.clear();
                    currentBtPacket = null;
                    BluetoothDevice support = null;
                    if (pairingConnect) {
                        if (bluetoothGatt != null) {
                            support = bluetoothGatt.getDevice();
                            bluetoothGatt.disconnect();
                            bluetoothGatt.close();
                            bluetoothGatt = null;
                        }
                    }
                    ConnectInfo connectInfo;
                    // The device is put into ConnectInfo only when this step closed the gatt,
                    // which happens only on a pairing link.
                    if (support == null) {
                        connectInfo = new ConnectInfo(pairingConnect, connectSuccess);
                    } else {
                        connectInfo = new ConnectInfo(pairingConnect, connectSuccess, support);
                    }
                    Message msgError = Message.obtain(mBoxHandler, LE_MSG_GATT_DISCONNECT);
                    Bundle data = msgError.getData();
                    data.putParcelable(BOX_KEY_CONNECT_INFO, connectInfo);
                    mBoxHandler.sendMessage(msgError);
                    break;
                }
                // Resets the notification list on each discovery and waits 250 ms before the first
                // descriptor write.
                case BT_DISCOVER_SERVICES: {
                    uuids.clear();
                    uuids.addAll(uuidList);
                    btHandler.sendEmptyMessageDelayed(BT_WRITE_DESCRIPTOR, 250);
                    break;
                }
                // Enables notifications for the head of uuids: first locally with
                // setCharacteristicNotification, then by writing ENABLE_NOTIFICATION_VALUE to the
                // descriptor. Only a false writeDescriptor is retried after 250 ms; a missing
                // service, characteristic or descriptor just logs, and since no
                // BT_WRITE_DESCRIPTOR_DONE follows, setup stops there.
                case BT_WRITE_DESCRIPTOR: {
                    if (bluetoothGatt != null) {
                        if (!uuids.isEmpty() && !checkBtError()) {
                            BluetoothGattService gattService = bluetoothGatt.getService(UUID_CHAR_PSC);
                            if (gattService == null) {
                                Timber.d("gattService, null");
                            } else {
                                Timber.d("gattService, !null");
                                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(uuids.get(0));
                                if (gattCharacteristic == null) {
                                    Timber.d("getCharacteristic, null");
                                } else {
                                    boolean enable = bluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                                    if (!enable) {
                                        Timber.d("setCharacteristicNotification, false");
                                    } else {
                                        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID_DESCRIPTOR);
                                        if (descriptor == null) {
                                            Timber.d("getDescriptor, null");
                                        } else {
                                            boolean status = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            if (!status) {
                                                Timber.d("descriptor#setValue, false");
                                            } else {
                                                status = bluetoothGatt.writeDescriptor(descriptor);
                                                if (!status) {
                                                    Timber.d("writeDescriptor, false");
                                                    btHandler.sendEmptyMessageDelayed(BT_WRITE_DESCRIPTOR, 250);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Each descriptor callback removes the head and schedules the next one 250 ms
                // later; with the three entries of uuidList this runs three times, and then the
                // charging-status packet and the connect or reconnect packet are queued, BT_WRITE
                // is sent, and LE_MSG_READY tells the box handler which kind of link it was.
                case BT_WRITE_DESCRIPTOR_DONE: {
                    if (!uuids.isEmpty()) {
                        uuids.remove(0);
                    }
                    if (!uuids.isEmpty()) {
                        btHandler.sendEmptyMessageDelayed(BT_WRITE_DESCRIPTOR, 250);
                    } else {
                        outValueQueue.add(chargingStatusCommand);
                        outValueQueue.add(pairingConnect ? connectCommand : reconnectCommand);
                        btHandler.sendEmptyMessage(BT_WRITE);
                        Message msgSuccess = Message.obtain(mBoxHandler, LE_MSG_READY);
                        Bundle data = msgSuccess.getData();
                        data.putBoolean(BUNDLE_KEY_INIT_PAIRING, pairingConnect);
                        mBoxHandler.sendMessage(msgSuccess);
                        if (TEST_RANDOM_DISCONNECT) {
                            if (!pairingConnect) {
                                btHandler.postDelayed(() -> {
                                    btHandler.removeCallbacksAndMessages(null);
                                    bluetoothGatt.disconnect();
                                    bluetoothGatt.close();
                                    // randomValue gives 1 to 100, so % 7 gives 0 to 6, and the
                                    // delay is 0 to 6000 ms; 48 for example gives 6 and so 6000
                                    // ms.
                                    final long reconnectTime = randomValue() % 7 * 1000;
                                    Timber.d("reconnect after %s ms", reconnectTime);
                                    btHandler.postDelayed(() -> bluetoothGatt = bluetoothDevice.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE), reconnectTime);
                                }, randomValue() % 7 * 1000);
                            }
                        }
                    }
                    break;
                }
                // Writes the current chunk of the head packet. When no packet is in flight, the
                // loop takes the head, resets it and moves to its first chunk; packets with no
                // chunks are dropped from the queue. When a packet is already in flight, the loop
                // is skipped and the same chunk is written again, which is how retries repeat a
                // chunk.
                case BT_WRITE: {
                    if (bluetoothGatt != null) {
                        if (!outValueQueue.isEmpty() && !checkBtError()) {
                            boolean status;
                            BluetoothGattService gattService = bluetoothGatt.getService(UUID_CHAR_PSC);
                            if (gattService == null) {
                                Timber.d("gattService, null");
                            } else {
                                while (currentBtPacket == null && !outValueQueue.isEmpty()) {
                                    currentBtPacket = outValueQueue.get(0);
                                    currentBtPacket.reset();
                                    if (currentBtPacket.hasNext()) {
                                        currentBtPacket.next();
                                        break;
                                    }
                                    currentBtPacket = null;
                                    outValueQueue.remove(0);
                                }
                                // All queued packets were empty, so there is nothing to write and
                                // BT_WRITE_DONE will not follow.
                                if (currentBtPacket == null) {
                                    break;
                                }
                                UUID uuid = currentBtPacket.getUuid();
                                byte[] value = currentBtPacket.getValue();
                                // Plain write: a false writeCharacteristic, which the stack
                                // returns while another operation is still pending, is retried
                                // after 250 ms; missing characteristic or a false setValue only
                                // logs and stalls the queue.
                                if (!currentBtPacket.isEnableReliableWrite()) {
                                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(uuid);
                                    if (gattCharacteristic == null) {
                                        Timber.d("getCharacteristic, null");
                                    } else {
                                        status = gattCharacteristic.setValue(value);
                                        if (!status) {
                                            Timber.d("setValue, false");
                                        } else {
                                            status = bluetoothGatt.writeCharacteristic(gattCharacteristic);
                                            if (!status) {
                                                Timber.d("writeCharacteristic, false");
                                                btHandler.sendEmptyMessageDelayed(BT_WRITE, 250);
                                            }
                                        }
                                    }
                                } else {
                                    // Reliable write: the chunk is staged inside
                                    // beginReliableWrite and confirmed later in
                                    // onCharacteristicWrite; any failure here aborts the
                                    // transaction and is not retried by this step.
                                    status = bluetoothGatt.beginReliableWrite();
                                    if (!status) {
                                        Timber.d("beginReliableWrite, false");
                                    } else {
                                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(uuid);
                                        if (gattCharacteristic == null) {
                                            Timber.d("getCharacteristic, null");
                                            bluetoothGatt.abortReliableWrite();
                                        } else {
                                            status = gattCharacteristic.setValue(value);
                                            if (!status) {
                                                Timber.d("setValue, false");
                                                bluetoothGatt.abortReliableWrite();
                                            } else {
                                                status = bluetoothGatt.writeCharacteristic(gattCharacteristic);
                                                if (!status) {
                                                    Timber.d("writeCharacteristic, false");
                                                    bluetoothGatt.abortReliableWrite();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Moves to the next chunk or finishes the packet. Example: a packet of three
                // chunks goes out as BT_WRITE, DONE, BT_WRITE, DONE, BT_WRITE, DONE; on the third
                // DONE hasNext is false, so the packet is removed and the next one, if any,
                // starts. currentBtPacket must be non-null here.
                case BT_WRITE_DONE: {
                    if (currentBtPacket.hasNext()) {
                        currentBtPacket.next();
                        btHandler.sendEmptyMessage(BT_WRITE);
                    } else {
                        currentBtPacket = null;
                        if (!outValueQueue.isEmpty()) {
                            outValueQueue.remove(0);
                        }
                        if (!outValueQueue.isEmpty()) {
                            btHandler.sendEmptyMessage(BT_WRITE);
                        }
                    }
                    break;
                }
                case BT_PSC_PROTOCOL_HANDSHAKE_DONE:
                    swapConnectCommand();
                    break;
                // Closes and drops the gatt; stop() reports the disconnect itself with
                // ConnectInfo.EMPTY.
                case BT_DISPOSE_CONNECTION: {
                    Timber.d("BT_DISPOSE_CONNECTION");
                    if (bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                        bluetoothGatt = null;
                    }
                    break;
                }
                // Replaces the stored charging-status packet so the next setup sends the latest
                // state, and also queues it to be written now.
                case BT_CHARGING_STATUS: {
                    Bundle data = msg.getData();
                    ParcelUuid uuid = data.getParcelable(KEY_UUID);
                    byte[] value = data.getByteArray(KEY_VALUE);
                    if (uuid != null && value != null) {
                        UUID rawUuid = uuid.getUuid();
                        chargingStatusCommand = new BtPacket(rawUuid, value);
                        writeValue(chargingStatusCommand);
                    }
                    break;
                }
                // The answer comes back through onReadRemoteRssi as BT_READ_REMOTE_RSSI_DONE.
                case BT_READ_REMOTE_RSSI: {
                    if (bluetoothGatt != null) {
                        boolean status = bluetoothGatt.readRemoteRssi();
                        if (!status) {
                            Timber.d("readRemoteRssi, false");
                        }
                    }
                    break;
                }
                // Passes the RSSI value in arg1 on to the box handler, which only logs it.
                case BT_READ_REMOTE_RSSI_DONE: {
                    int rssi = msg.arg1;
                    Message msgError = Message.obtain(mBoxHandler, LE_MSG_COMPAT_REMOTE_RSSI_DONE, rssi, 0);
                    mBoxHandler.sendMessage(msgError);
                    break;
                }
                default:
                    res = false;
                    break;
            }
            return res;
        }

        /**
         * Clears every pending message and callback on btHandler, closes the gatt and reconnects
         * after one second with autoConnect true; the new gatt is stored on btHandler's thread.
         */
        private void reconnectOnError() {
            Timber.d("reconnectOnError");
            if (bluetoothGatt != null) {
                Timber.d("remove all pending messages");
                btHandler.removeCallbacksAndMessages(null);
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                final long reconnectTime = 1000;
                Timber.d("reconnect after %s ms", reconnectTime);
                btHandler.postDelayed(() -> bluetoothGatt = bluetoothDevice.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE), reconnectTime);
            }
        }

        /**
         * Returns true only in test mode on a reconnect link and when randomValue() % 19 is 2,
         * which happens for 2, 21, 40, 59, 78 and 97, or 6 values out of 100. It then clears the
         * handler, closes the gatt and schedules a reconnect, and callers skip their own GATT
         * call.
         */
        private boolean checkBtError() {
            boolean debugFlag = false;
            if (mDebugFlag) {
                if (!pairingConnect) {
                    int random = randomValue() % 19;
                    if (random == 2) {
                        Timber.d("test random error, %s", random);
                        mDebugFlag = false;
                        debugFlag = true;
                        btHandler.removeCallbacksAndMessages(null);
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                        final long reconnectTime = randomValue() % 7 * 1000;
                        Timber.d("reconnect after %s ms", reconnectTime);
                        btHandler.postDelayed(() -> bluetoothGatt = bluetoothDevice.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE), reconnectTime);
                    }
                }
            }
            return debugFlag;
        }


        /**
         * Called by the Bluetooth stack off btHandler's thread; most methods only post messages,
         * but onServicesDiscovered and onCharacteristicRead act directly and onCharacteristicWrite
         * reads currentBtPacket.
         */
        private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

            @Override
            public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                Timber.d("onPhyUpdate, %s, %d, %d, %s", gatt, txPhy, rxPhy, BleUtility.dumpGattStatus(status));
            }

            @Override
            public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                super.onPhyRead(gatt, txPhy, rxPhy, status);
                Timber.d("onPhyRead, %s, %d, %d, %s", gatt, txPhy, rxPhy, BleUtility.dumpGattStatus(status));
            }

            // The status code is only logged; states other than connected and disconnected are
            // ignored.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Timber.i("onConnectionStateChange,%s, %s", BleUtility.dumpGattStatus(status), BleUtility.dumpGattState(newState));
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Timber.d("gatt connect");
                    btHandler.sendEmptyMessage(BT_CONNECTED);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    btHandler.sendEmptyMessage(BT_DISCONNECTED);
                }
            }

            // Status is not checked. Setup continues through BT_DISCOVER_SERVICES while the model
            // string is read here; when the test service is missing nothing is reported, and when
            // its characteristic is missing is2640 is reported as false.
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Timber.d("onServicesDiscovered, %s, %s", gatt, BleUtility.dumpGattStatus(status));

                btHandler.sendEmptyMessage(BT_DISCOVER_SERVICES);
                BluetoothGattService gattService = gatt.getService(UUID_TEST_PSC);
                if (gattService == null) {
                    Timber.d("gattService, null");
                } else {
                    Timber.d("gattService, !null");
                    uuidsTest.clear();
                    uuidsTest.addAll(uuidListTest);
                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(uuidsTest.get(0));
                    if (gattCharacteristic == null) {
                        Timber.d("getCharacteristic, null");
                        Message msg = Message.obtain(mBoxHandler, LE_MSG_IS_2640_SET);
                        Bundle data = msg.getData();
                        data.putBoolean(BUNDLE_KEY_IS_2640, false);
                        mBoxHandler.sendMessage(msg);
                    } else {
                        // This read runs alongside the first descriptor write, which starts 250 ms
                        // later; its result arrives in onCharacteristicRead.
                        gatt.readCharacteristic(gattCharacteristic);
                    }
                }

            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                Timber.d("[Robin] status = %s", status);
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    Timber.d("[Robin] GATT_SUCCESS");

                    // Either of the two exact model strings reports is2640 true. For any other
                    // string, a matching prefix before the first underscore causes the part after
                    // it to be stored with setQicoDriverMacAddress, and the drive state becomes 2
                    // (attaching). For "prefix_A_B" only "A" is stored.
                    if (UUID_MODEL_NUMBER_STRING.equals(characteristic.getUuid())) {
                        Timber.d("[Robin] characteristic.getUuid() = %s", characteristic.getUuid());
                        if(characteristic.getStringValue(0).equals("WirelessPSC") || characteristic.getStringValue(0).equals("qicoDevice")){

                            Timber.d("[Robin] %s", characteristic.getStringValue(0));

                            Message msg = Message.obtain(mBoxHandler, LE_MSG_IS_2640_SET);
                            Bundle data = msg.getData();
                            data.putBoolean(BUNDLE_KEY_IS_2640, true);
                            mBoxHandler.sendMessage(msg);

                        }else {

                            String[] parts = characteristic.getStringValue(0).split("_");
                            if(parts.length > 1 && parts[0].equals("qicoDrive")){

                                Timber.d("[Robin] %s", parts[0]);

                                PreferenceUtility.setQicoDriverMacAddress(context, parts[1]);
                                PreferenceUtility.setQicoDriveAttached(context, 2);

                            }
                        }
                    }
                }
            }

            // On a reliable write the stack echoes the staged value: a mismatch aborts and
            // BT_WRITE stages the same chunk again, while a match executes the write, and
            // onReliableWriteCompleted then sends BT_WRITE_DONE.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Timber.d("onCharacteristicWrite, %s, %s, %s", gatt, shortCodeFromUuid(characteristic.getUuid()), BleUtility.dumpGattStatus(status));
                if (currentBtPacket != null && currentBtPacket.isEnableReliableWrite()) {
                    boolean equals = Arrays.equals(characteristic.getValue(), currentBtPacket.getValue());
                    if (!equals) {
                        gatt.abortReliableWrite();
                        btHandler.sendEmptyMessage(BT_WRITE);
                    } else {
                        boolean status1 = gatt.executeReliableWrite();
                        if (!status1) {
                            gatt.abortReliableWrite();
                            btHandler.sendEmptyMessage(BT_WRITE);
                        }
                    }
                } else {
                    // a failed write is retried after a delay
                    if(status != 0){
                        // Status 0 is GATT_SUCCESS; after a success there is a 50 ms gap before
                        // BT_WRITE_DONE moves on to the next chunk.
                        btHandler.sendEmptyMessageDelayed(BT_WRITE, 250);
                    }else {
                        btHandler.sendEmptyMessageDelayed(BT_WRITE_DONE, 50);
                    }
                }
            }

            // The UUID is wrapped in a ParcelUuid so it fits into the Bundle; dispatch handles it
            // later on the box handler thread.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                ParcelUuid uuid = ParcelUuid.fromString(characteristic.getUuid().toString());
                byte[] value = characteristic.getValue();
                Message msg = Message.obtain(mBoxHandler, LE_MSG_INVOKE_SEND);
                Bundle data = msg.getData();
                data.putParcelable(KEY_UUID, uuid);
                data.putByteArray(KEY_VALUE, value);
                mBoxHandler.sendMessage(msg);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
            }

            // The status is not checked, so a failed descriptor write still moves setup on to the
            // next characteristic.
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Timber.d("onDescriptorWrite, %s, %s", shortCodeFromUuid(descriptor.getCharacteristic().getUuid()), BleUtility.dumpGattStatus(status));
                btHandler.sendEmptyMessage(BT_WRITE_DESCRIPTOR_DONE);
            }

            // The status is not checked; the chunk counts as sent either way.
            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
                Timber.d("onReliableWriteCompleted, %s, %s", gatt, BleUtility.dumpGattStatus(status));
                btHandler.sendEmptyMessage(BT_WRITE_DONE);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                Timber.d("onReadRemoteRssi, %s, %d, %s", gatt, rssi, BleUtility.dumpGattStatus(status));
                Message msg = Message.obtain(btHandler, BT_READ_REMOTE_RSSI_DONE, rssi, 0);
                btHandler.sendMessage(msg);
            }

            // Triggers service discovery again through BT_MTU_CHANGED.
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                Timber.d("onMtuChanged, %s, %d, %s", gatt, mtu, BleUtility.dumpGattStatus(status));
                btHandler.sendEmptyMessage(BT_MTU_CHANGED);
            }
        };

        String getDeviceName() {
            return bluetoothDevice.getName();
        }

        String getMacAddress() {
            return bluetoothDevice.getAddress();
        }

        /**
         * A pairing link connects directly (autoConnect false) and waits for the handshake before
         * connectSuccess is true; a reconnect link uses autoConnect true and counts as successful
         * from the start. Posted so the gatt field is set on btHandler's thread.
         */
        void connectGatt(boolean initPairing) {
            btHandler.post(() -> {
                if (initPairing) {
                    pairingConnect = true;
                    connectSuccess = false;
                    bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    pairingConnect = false;
                    connectSuccess = true;
                    bluetoothGatt = bluetoothDevice.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            });
        }

        public void close() {
            btHandler.sendEmptyMessage(BT_DISPOSE_CONNECTION);
        }

        @Override
        public void writeCharacteristic(UUID uuid, byte[] value) {
            BtPacket btPacket = new BtPacket(uuid, value);
            writeValue(btPacket);
        }

        /**
         * All chunks go into one BtPacket and one queue entry, so nothing else is written between
         * them.
         */
        @Override
        public void writeCharacteristic(UUID uuid, List<byte[]> packetList, boolean enableReliableWrite) {
            BtPacket btPacket = new BtPacket(uuid, packetList, enableReliableWrite);
            batchWriteValue(Collections.singletonList(btPacket));
        }

        /**
         * Sent as a message so that chargingStatusCommand is replaced on btHandler's thread; the
         * UUID travels as a ParcelUuid.
         */
        @Override
        public void writeCharacteristicForChargingStatus(UUID uuid, byte[] value) {
            Message msg = Message.obtain(btHandler, BT_CHARGING_STATUS);
            Bundle data = msg.getData();
            data.putParcelable(KEY_UUID, ParcelUuid.fromString(uuid.toString()));
            data.putByteArray(KEY_VALUE, value);
            btHandler.sendMessage(msg);
        }

        @Override
        public void readRemoteRssi() {
            btHandler.sendEmptyMessage(BT_READ_REMOTE_RSSI);
        }

        /**
         * Called by dispatch after a new-connect response; see BT_PSC_PROTOCOL_HANDSHAKE_DONE.
         */
        void setPaired() {
            btHandler.sendEmptyMessage(BT_PSC_PROTOCOL_HANDSHAKE_DONE);
        }

        /**
         * Posted behind any queued GATT steps, so those run first.
         */
        void disconnectByPhone() {
            btHandler.post(() -> {
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                }
            });
        }
    }

    /**
     * Multiplies Math.random() by 10 until it reaches 100, then keeps the value mod 100 plus 1,
     * giving 1 to 100. Example: 0.0347 becomes 0.347, 3.47, 34.7 and then 347; 347 % 100 + 1 = 48.
     */
    private static int randomValue() {
        double random;
        // scale the random fraction up until it is at least 100
        for (random = Math.random(); random < 100; random *= 10) {
        }
        int code = (int) random % 100 + 1;
        Timber.d("random number, %s", code);
        return code;
    }

    /**
     * Handles only ACTION_DEVICE_FOUND; the other registered actions end in the switch without
     * effect.
     */
    private class BtBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TxtUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case ACTION_DEVICE_FOUND:
                    Timber.d("ACTION_DEVICE_FOUND");
                    // No device extra means nothing is scanned; phone UUID and pairing flag go on
                    // unchecked to LE_MSG_DEVICE_SCANNED.
                    BluetoothDevice device = intent.getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);
                    if (device == null) {
                        break;
                    }
                    String phoneUuid = intent.getStringExtra(EXTRA_PHONE_UUID);
                    boolean initPair = intent.getBooleanExtra(EXTRA_INIT_PAIR, false);
                    Message msg = Message.obtain(mBoxHandler, LE_MSG_DEVICE_SCANNED);
                    Bundle data = msg.getData();
                    data.putParcelable(BUNDLE_KEY_BLUETOOTH_DEVICE, device);
                    data.putString(BUNDLE_KEY_PHONE_UUID, phoneUuid);
                    data.putBoolean(BUNDLE_KEY_INIT_PAIR, initPair);
                    mBoxHandler.sendMessage(msg);
                    break;
            }
        }
    }

    /**
     * mBoxHandler is created with the looper of the calling thread, so LeService must be built on
     * a thread that has a looper; init must still be called before connecting.
     */
    public LeService(
            Context context,
            ILeControl.ILeEvent leEvent,
            ILeCommandDispatcher leCommandDispatcher,
            ILeTaskDeviceControl leTaskDeviceControl,
            ILeTaskSendPhoneName leTaskSendPhoneName,
            ILeTaskRequestIp leTaskRequestIp,
            ILeTaskReportStatus leTaskReportStatus,
            ILeTaskDataChannel leTaskDataChannel,
            ILeTaskStorageMonitor leTaskStorageMonitor,
            ILeTaskServerMessage leTaskServerMessage,
            ILeTaskNotification leTaskNotification,
            PowerStatus powerStatus
    ) {
        this.context = context;
        mBoxEventController = new BoxEventController();
        mBoxHandler = new Handler(mBoxEventController);
        mLeEvent = leEvent;
        this.powerStatus = powerStatus;
        this.leCommandDispatcher = leCommandDispatcher;
        this.leTaskDeviceControl = leTaskDeviceControl;
        this.leTaskSendPhoneName = leTaskSendPhoneName;
        this.leTaskRequestIp = leTaskRequestIp;
        this.leTaskReportStatus = leTaskReportStatus;
        this.leTaskDataChannel = leTaskDataChannel;
        this.leTaskStorageMonitor = leTaskStorageMonitor;
        this.leTaskServerMessage = leTaskServerMessage;
        this.leTaskNotification = leTaskNotification;
    }

    /**
     * The BT thread is started before the tasks are initialised and the receiver is registered, so
     * any wrapper created later finds a running looper.
     */
    @Override
    public void init(BoxRepository boxRepository) {
        Timber.d("open");

        this.boxRepository = boxRepository;
        handlerThread = new HandlerThread("BT");
        handlerThread.start();
        scannerHandler = new Handler(handlerThread.getLooper());

        leCommandDispatcher.init();
        leTaskDeviceControl.init();
        leTaskSendPhoneName.init();
        leTaskRequestIp.init();
        leTaskReportStatus.init();
        leTaskDataChannel.init();
        leTaskStorageMonitor.init();
        leTaskServerMessage.init();
        leTaskNotification.init();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BT_MSG);
        intentFilter.addAction(ACTION_DEVICE_FOUND);
        intentFilter.addAction(ACTION_BT_CHARACTERISTIC_CHANGED);
        intentFilter.addAction(ACTION_REMOTE_RSSI);
        intentFilter.addAction(ACTION_GATT_CLOSED);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Undoes init in reverse order. quitSafely lets messages already due on the BT thread finish,
     * and join waits for them before mBoxHandler's queue is cleared.
     */
    @Override
    public void release() {
        Timber.d("release");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

        leTaskNotification.release();
        leTaskServerMessage.release();
        leTaskStorageMonitor.release();
        leTaskDataChannel.release();
        leTaskReportStatus.release();
        leTaskRequestIp.release();
        leTaskSendPhoneName.release();
        leTaskDeviceControl.release();
        leCommandDispatcher.release();
        mBoxEventController.stop();
        scannerHandler.removeCallbacksAndMessages(null);
        handlerThread.quitSafely();
        try {
            handlerThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mBoxHandler.removeCallbacksAndMessages(null);
        boxRepository = null;
    }

    /**
     * Synchronized access to the event sink, which is final and set in the constructor.
     */
    private synchronized ILeControl.ILeEvent getLeEvent() {
        return mLeEvent;
    }

    /**
     * Builds 8 bytes: two bytes from COMMAND_NEW_CONNECT, then the first six bytes of phoneUuid in
     * the default charset. Example: for "ab12cd34" the value is the two command bytes followed by
     * 'a','b','1','2','c','d'. phoneUuid must give at least six bytes, or the index throws.
     */
    private byte[] requestNewConnection(String phoneUuid) {
        Timber.d("requestNewConnection");
        byte[] bytesUuid = phoneUuid.getBytes();
        byte[] value = new byte[8];
        for (int i = 0; i < value.length; i++) {
            if (i != 0 && i != 1) {
                value[i] = bytesUuid[i - 2];
            } else {
                value[i] = COMMAND_NEW_CONNECT[i];
            }
        }
        return value;
    }

    /**
     * Same layout as requestNewConnection with the two COMMAND_RE_CONNECT bytes in front; the same
     * six-byte minimum applies.
     */
    private byte[] requestReConnection(String phoneUuid) {
        Timber.d("requestReConnection");
        byte[] bytesUuid = phoneUuid.getBytes();
        byte[] value = new byte[8];
        for (int i = 0; i < value.length; i++) {
            if (i != 0 && i != 1) {
                value[i] = bytesUuid[i - 2];
            } else {
                value[i] = COMMAND_RE_CONNECT[i];
            }
        }
        return value;
    }

    /**
     * Fixed header FF AA 55, then byte 3 is 1 while the phone is charging and 0 otherwise; bytes 4
     * to 7 stay zero.
     */
    private byte[] createChargingStatusMessage(PowerStatus powerStatus) {
        byte[] bytes = new byte[8];
        bytes[0] = (byte) 0xFF;
        bytes[1] = (byte) 0xAA;
        bytes[2] = (byte) 0x55;
        bytes[3] = (byte) (powerStatus.isPhoneChargingStatus() ? 1 : 0);
        return bytes;
    }

    /**
     * The box handler turns this into a local ACTION_DEVICE_FOUND broadcast, and
     * BtBroadcastReceiver turns that back into LE_MSG_DEVICE_SCANNED, where the link is actually
     * set up.
     */
    @Override
    public void startConnect(String phoneUuid, BluetoothDevice device, boolean initPairing) {
        Message msg = Message.obtain(mBoxHandler, LE_MSG_COMPAT_START_SCAN_AND_PAIRING);
        Bundle data = msg.getData();
        data.putString(BUNDLE_KEY_PHONE_UUID, phoneUuid);
        data.putParcelable(BUNDLE_KEY_BLUETOOTH_DEVICE, device);
        data.putBoolean(BUNDLE_KEY_INIT_PAIR, initPairing);
        mBoxHandler.sendMessage(msg);
    }

    /**
     * Handled as LE_MSG_COMPAT_START_SCAN_AND_CONNECT, which calls funcReconnect when both strings
     * are non-empty.
     */
    @Override
    public void startScan(String phoneUuid, String leMacAddress) {
        Bundle data = new Bundle();
        data.putString(BUNDLE_KEY_PHONE_UUID, phoneUuid);
        data.putString(BOX_KEY_LE_MAC_ADDRESS, leMacAddress);
        Message msg = Message.obtain(mBoxHandler, LE_MSG_COMPAT_START_SCAN_AND_CONNECT);
        msg.setData(data);
        mBoxHandler.sendMessage(msg);
    }

    @Override
    public void stopScan() {
        Timber.d("stopScan");
        mBoxHandler.sendEmptyMessage(LE_MSG_COMPAT_STOP_SCAN);
    }

    /**
     * Only notify-characteristic values of at least 8 bytes are checked: byte 1 picks the response
     * type and byte 7 the host kind, where 0x80 or 0x81 sets isMac true, 0x00 or 0x01 sets it
     * false, and any other value leaves it unchanged. Every value, connect responses included, is
     * then passed to leCommandDispatcher.
     */
    private void dispatch(UUID uuid, byte[] value) {
        if (UUID_CHAR_NOTIFY.equals(uuid) && value.length > 7) {
            switch (value[1]) {
                case COMMAND_NEW_CONNECT_RESPONSE:
                    Timber.d("COMMAND_NEW_CONNECT_RESPONSE");
                    Timber.d("[Robin] value[7] = %s", value[7]);
                    if (value[7] == (byte) 0x80 || value[7] == (byte) 0x81) {
                        Timber.d("[Robin] isMac");
                        isMac = true;
                        Message connectInfoMsg = Message.obtain(mBoxHandler, LE_MSG_IS_MAC_SET);
                        Bundle data = connectInfoMsg.getData();
                        data.putBoolean(BUNDLE_KEY_IS_MAC, true);
                        mBoxHandler.sendMessage(connectInfoMsg);
                    } else if (value[7] == (byte) 0x00 || value[7] == (byte) 0x01) {
                        Timber.d("[Robin] isPc");
                        isMac = false;
                        Message connectInfoMsg = Message.obtain(mBoxHandler, LE_MSG_IS_MAC_SET);
                        Bundle data = connectInfoMsg.getData();
                        data.putBoolean(BUNDLE_KEY_IS_MAC, false);
                        mBoxHandler.sendMessage(connectInfoMsg);
                    }

                    final String macAddress;
                    macAddress = btDevice.getMacAddress();
                    final String deviceName;
                    deviceName = btDevice.getDeviceName();
                    // Marks the handshake done on the BT thread, so connectSuccess turns true for
                    // this pairing link; the reconnect branch below does not call this.
                    btDevice.setPaired();
                    // A null address or name is passed on as an empty string.
                    getLeEvent().onNewPairingDeviceConnect(macAddress != null ? macAddress : "", deviceName != null ? deviceName : "", value);

                    break;
                case COMMAND_RE_CONNECT_RESPONSE:
                    Timber.d("COMMAND_RE_CONNECT_RESPONSE");

                    Timber.d("[Robin] value[7] = %s", value[7]);
                    if (value[7] == (byte) 0x80 || value[7] == (byte) 0x81) {
                        Timber.d("[Robin] isMac");
                        isMac = true;
                        Message connectInfoMsg = Message.obtain(mBoxHandler, LE_MSG_IS_MAC_SET);
                        Bundle data = connectInfoMsg.getData();
                        data.putBoolean(BUNDLE_KEY_IS_MAC, true);
                        mBoxHandler.sendMessage(connectInfoMsg);
                    } else if (value[7] == (byte) 0x00 || value[7] == (byte) 0x01) {
                        Timber.d("[Robin] isPc");
                        isMac = false;
                        Message connectInfoMsg = Message.obtain(mBoxHandler, LE_MSG_IS_MAC_SET);
                        Bundle data = connectInfoMsg.getData();
                        data.putBoolean(BUNDLE_KEY_IS_MAC, false);
                        mBoxHandler.sendMessage(connectInfoMsg);
                    }

                    final String macAddress1;
                    macAddress1 = btDevice.getMacAddress();
                    final String deviceName1;
                    deviceName1 = btDevice.getDeviceName();
                    getLeEvent().onReceiveConnectionCreate(macAddress1 != null ? macAddress1 : "", deviceName1 != null ? deviceName1 : "", value);
                    break;
            }
        }
        leCommandDispatcher.onDispatch(uuid, value);
    }

    /**
     * Returns without doing anything when either string is empty, no BluetoothManager exists or
     * the adapter is off. The adapter's name is handed to leTaskSendPhoneName and saved: a row is
     * inserted when the LiveData holds null or an empty list, and updated otherwise. The device is
     * then looked up by address and announced as a reconnect, not a pairing.
     */
    private void funcReconnect(String phoneUuid, String leMacAddress) {
        Timber.d("funcReconnect");
        if (TxtUtils.isEmpty(phoneUuid)) {
            return;
        }
        if (TxtUtils.isEmpty(leMacAddress)) {
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return;
        }
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        String name = adapter.getName();
        if (name != null && !name.isEmpty()) {
            leTaskSendPhoneName.loadPhoneName(name);
            LiveData<List<PhoneDataEntity>> listLiveData = boxRepository.getPhoneDataEntityListLiveData();
            if (listLiveData != null) {
                // getValue returns whatever the LiveData last held, and null is treated like an
                // empty list.
                List<PhoneDataEntity> list = listLiveData.getValue();
                if (list == null || list.isEmpty()) {
                    PhoneDataEntity phoneDataEntity = new PhoneDataEntity();
                    phoneDataEntity.setName(name);
                    boxRepository.insert(phoneDataEntity);
                } else {
                    boxRepository.updatePhoneName(name);
                }
            }
        }
        BluetoothDevice device = adapter.getRemoteDevice(leMacAddress);
        notifyDeviceFound(device, phoneUuid);
    }

    private void notifyDeviceFound(BluetoothDevice bluetoothDevice, String phoneUuid) {
        Timber.d("[Robin] notifyDeviceFound, device = %s", bluetoothDevice.toString());
        Message msg = Message.obtain(mBoxHandler, LE_MSG_DEVICE_SCANNED);
        Bundle data = msg.getData();
        data.putParcelable(BUNDLE_KEY_BLUETOOTH_DEVICE, bluetoothDevice);
        data.putString(BUNDLE_KEY_PHONE_UUID, phoneUuid);
        data.putBoolean(BUNDLE_KEY_INIT_PAIR, false);
        mBoxHandler.sendMessage(msg);
    }

    /**
     * Runs every LE_MSG message on mBoxHandler's thread; handleMessage returns false even for the
     * codes it handles.
     */
    private class BoxEventController implements Handler.Callback {
        /**
         * 0 before the first LE_MSG_COMPAT_REMOTE_RSSI and 1 after it; both values log that RSSI
         * reading is not supported.
         */
        private int mReadRemoteRssiSupport = 0;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Re-sent as a local broadcast, so the device goes through the same receiver path
                // as any scanned device.
                case LE_MSG_COMPAT_START_SCAN_AND_PAIRING: {
                    Timber.d("LE_MSG_COMPAT_START_SCAN_AND_PAIRING");
                    Bundle data = msg.getData();
                    String phoneUuid = data.getString(BUNDLE_KEY_PHONE_UUID);
                    BluetoothDevice device = data.getParcelable(BUNDLE_KEY_BLUETOOTH_DEVICE);
                    boolean initPairing = data.getBoolean(BUNDLE_KEY_INIT_PAIR);
                    if (device == null) {
                        Timber.d("device == null");
                    } else {
                        Timber.d("device = %s", device.toString());
                        Intent intent = new Intent();
                        intent.setAction(ACTION_DEVICE_FOUND);
                        intent.putExtra(EXTRA_PHONE_UUID, phoneUuid);
                        intent.putExtra(EXTRA_BLUETOOTH_DEVICE, device);
                        intent.putExtra(EXTRA_INIT_PAIR, initPairing);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    break;
                }
                // Notification relayed from the BT thread; values that arrive while no wrapper
                // exists are logged and dropped.
                case LE_MSG_INVOKE_SEND: {
                    Bundle data = msg.getData();
                    ParcelUuid uuid = data.getParcelable(KEY_UUID);
                    if (uuid == null) {
                        break;
                    }
                    byte[] value = data.getByteArray(KEY_VALUE);
                    if (value == null || btDevice == null) {
                        Timber.e("internal error");
                    } else {
                        dispatch(uuid.getUuid(), value);
                    }
                    break;
                }
                case LE_MSG_COMPAT_STOP_SCAN: {
                    Timber.d("LE_MSG_COMPAT_STOP_SCAN");
                    stop();
                    break;
                }
                case LE_MSG_COMPAT_START_SCAN_AND_CONNECT: {
                    Timber.d("LE_MSG_COMPAT_START_SCAN_AND_CONNECT");
                    Bundle data = msg.getData();
                    String phoneUuid = data.getString(BUNDLE_KEY_PHONE_UUID);
                    String leMacAddress = data.getString(BOX_KEY_LE_MAC_ADDRESS);
                    // The same empty checks repeat inside funcReconnect.
                    if (!TxtUtils.isEmpty(phoneUuid) && !TxtUtils.isEmpty(leMacAddress)) {
                        funcReconnect(phoneUuid, leMacAddress);
                    }
                    break;
                }
                // Only five tasks get onConnect here; the device-control, report-status,
                // storage-monitor and server-message tasks are not told.
                case LE_MSG_READY: {
                    Timber.d("LE_MSG_READY: all characteristic notifications are enabled");

                    leCommandDispatcher.onConnect();
                    leTaskSendPhoneName.onConnect();
                    leTaskRequestIp.onConnect();
                    leTaskDataChannel.onConnect();
                    leTaskNotification.onConnect();

                    Bundle bundle = msg.getData();
                    boolean initPairing = bundle.getBoolean(BUNDLE_KEY_INIT_PAIRING, false);
                    if (!initPairing) {
                        Timber.d("Here requestReConnection !!!!");
                    }
                    getLeEvent().onLeChannelReady();
                    break;
                }
                // Tells the same five tasks as LE_MSG_READY, clears the app-wide link flag, then
                // reports ConnectInfo when the message has one.
                case LE_MSG_GATT_DISCONNECT: {

                    Timber.d("LE_MSG_GATT_DISCONNECT");

                    leTaskNotification.onDisconnect();
                    leTaskDataChannel.onDisconnect();
                    leTaskRequestIp.onDisconnect();
                    leTaskSendPhoneName.onDisconnect();
                    leCommandDispatcher.onDisconnect();

                    // 斷開BT連線時assign false
                    PscApplication.phoneAndBoardBtStatus = false;

                    Bundle data = msg.getData();
                    ConnectInfo connectInfo = data.getParcelable(BOX_KEY_CONNECT_INFO);
                    if (connectInfo != null) {
                        reportLeDisconnect(connectInfo);
                    }
                    break;
                }
                case LE_MSG_COMPAT_REMOTE_RSSI: {
                    switch (mReadRemoteRssiSupport) {
                        case 0: {
                            mReadRemoteRssiSupport = 1;
                        }
                        // fall through
                        case 1: {
                            Timber.e("readRemoteRssi not support");
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case LE_MSG_COMPAT_REMOTE_RSSI_DONE: {
                    Timber.d("Read remote rssi, %s", msg.arg1);
                    break;
                }
                // bondDevice is updated even when the message has no device. With a device and a
                // phone UUID, the previous link is shut down before a new wrapper is built, given
                // all three startup packets, handed to the command dispatcher and connected.
                case LE_MSG_DEVICE_SCANNED: {
                    Timber.d("LeConstants.LE_MSG_DEVICE_SCANNED");

                    Bundle data = msg.getData();
                    BluetoothDevice device = data.getParcelable(BUNDLE_KEY_BLUETOOTH_DEVICE);
                    bondDevice = device;

                    if(device != null){

                        String phoneUuid = data.getString(BUNDLE_KEY_PHONE_UUID);

                        if (!TxtUtils.isEmpty(phoneUuid)) {
                            byte[] value = createChargingStatusMessage(powerStatus);

                            boolean initPairing = data.getBoolean(BUNDLE_KEY_INIT_PAIR, false);

                            Timber.d("init pairing: %s", initPairing);

                            if (!initPairing) {
                                Timber.d("Here requestReConnection !!!!");
                                Show = false;
                            }
                            else {
                                getLeEvent().onInitPairing();
                                Show = true;
                            }

                            getLeEvent().onLeConnecting();

                            // Both commands are built every time; the wrapper picks one by
                            // pairingConnect once notifications are enabled.
                            byte[] connectCommand = requestNewConnection(phoneUuid);
                            byte[] initCommand = requestReConnection(phoneUuid);
                            shutdownLeConnection();
                            btDevice = new BtDeviceWrapper(device);
                            btDevice.setInitChargingStatusCommand(new BtPacket(UUID_CHAR_WRITE, value));
                            btDevice.setInitConnectCommand(new BtPacket(UUID_CHAR_WRITE, connectCommand));
                            btDevice.setReconnectCommand(new BtPacket(UUID_CHAR_WRITE, initCommand));
                            // The dispatcher gets the wrapper before the connect starts, so writes
                            // it makes early simply wait in outValueQueue.
                            leCommandDispatcher.setBtGatt(btDevice);
                            btDevice.connectGatt(initPairing);
                        }
                    }
                    break;
                }

                case LE_MSG_CREATE_BOND: {
                    Timber.d("LeConstants.LE_MSG_CREATE_BOND");

                    if(bondDevice != null){
                        bondDevice.createBond();
                    }
                    break;
                }

                // removeBond is not in BluetoothDevice's public API, so it is found by reflection;
                // any exception, including a null bondDevice, is caught and logged.
                case LE_MSG_RELEASE_BONDING: {
                    Timber.d("LeConstants.LE_MSG_RELEASE_BONDING");

                    try {
                        Method m = bondDevice.getClass().getMethod("removeBond", (Class[]) null);
                        m.invoke(bondDevice, (Object[]) null);
                    } catch (Exception e) {Timber.d(e);}

                    break;
                }

                // Forwards the host kind that dispatch read from byte 7 of a connect response.
                case LE_MSG_IS_MAC_SET: {
                    Timber.d("LeConstants.LE_MSG_IS_MAC_SET");

                    Bundle data = msg.getData();
                    boolean isMac = data.getBoolean(BUNDLE_KEY_IS_MAC);

                    getLeEvent().onIsMacSet(isMac);
                    break;
                }
                // Forwards the result of the model-string check made after service discovery.
                case LE_MSG_IS_2640_SET: {
                    Timber.d("LeConstants.LE_MSG_IS_2640_SET");

                    Bundle data = msg.getData();
                    boolean is2640 = data.getBoolean(BUNDLE_KEY_IS_2640);

                    getLeEvent().onIs2640Set(is2640);
                    break;
                }
                default:
                    return false;
            }
            return false;
        }

        private void reportLeDisconnect(ConnectInfo connectInfo) {
            getLeEvent().onLeDisconnect(connectInfo);
        }

        /**
         * Reports ConnectInfo.EMPTY right away, without waiting for a GATT callback, after asking
         * the wrapper to close.
         */
        private void stop() {
            shutdownLeConnection();
            Timber.d("use empty connect info");
            reportLeDisconnect(ConnectInfo.EMPTY);
        }

        /**
         * close only posts BT_DISPOSE_CONNECTION, so the gatt is closed later on the BT thread
         * while btDevice is cleared at once.
         */
        private void shutdownLeConnection() {
            Timber.d("shutdownLeConnection");
            if (btDevice != null) {
                btDevice.close();
                btDevice = null;
            }
        }
    }

}
