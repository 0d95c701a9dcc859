/*
 * Banner screen that shows the network name and phone storage use, with two tool paths: a
 * Bluetooth LE scan that hands a close enough matching device to BackupFileService for pairing,
 * and a USB path that opens an interrupt-endpoint device, sends one feature report and reads one
 * reply. onAttach injects the view model provider, onActivityCreated wires the LiveData observers,
 * and onResume measures storage and pushes it to BigBannerViewModel. onStart and onStop own the
 * handler thread on which scan work is posted. The USB connection is shared between the UI thread
 * and a worker thread running run(), and the fragment's own monitor guards its closing.
 */
package com.alverio.qicoDirect.fragment;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.BackupFileService;
import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.ble.BleUtility;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import timber.log.Timber;

public class BigBannerFragment extends Fragment implements Runnable {

    /**
     * Storage kinds for getDeviceSpace; TYPE_FILE_SYSTEM_VIDEO has no branch there, so it yields
     * 0.
     */
    private static final int TYPE_EXTERNAL = 0;
    private static final int TYPE_INTERNAL = 1;
    private static final int TYPE_FILE_SYSTEM_IMAGE = 2;
    private static final int TYPE_FILE_SYSTEM_VIDEO = 3;

    public static BigBannerFragment newInstance() {
        return new BigBannerFragment();
    }

    private Handler scannerHandler;
    private HandlerThread handlerThread;
    private TaskViewModel mTaskViewModel;
    private CommonSettingsViewModel mCommonSettingsViewModel;

    private BigBannerViewModel mViewModel;

    private InitScanCallback scanCallback;
    private Context context;

    private TextView textViewNetwork;
    private TextView textViewPhoneStorage;
    private ProgressBar progressBarPhoneStorage;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.big_banner_fragment, container, false);

        ImageView reader = (ImageView) view.findViewById(R.id.imageViewSettings);
        // mCommonSettingsViewModel is assigned only in onActivityCreated, which runs after this
        // method, so the listener reads the field at click time rather than capturing it now.
        reader.setOnClickListener((View.OnClickListener) view1 -> {
            mCommonSettingsViewModel.setOpenSettings();
        });

        final String ACTION_USB_PERMISSION = "com.alverio.qicoDirect.USB_PERMISSION";
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);


        reader = (ImageView) view.findViewById(R.id.imageViewTextRecognition);
        reader.setOnClickListener((View.OnClickListener) view1 -> {
            Timber.d("[Kai] getUsbDeviceInfo");
            // Lists the attached USB devices and logs each vendor and product id. The fixed id
            // pair only produces a log line, and every click ends by resetting the stored
            // last-time flag.
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Timber.d("[Kai] %d USB device(s) found", deviceList.size());
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                Timber.d("[Kai] V_Id = %s, P_Id= %s", device.getVendorId(), device.getProductId());

                if (device.getVendorId() == 2632 && device.getProductId() == 22136) {
                    Timber.d("qicoReader dongle detected");
                }
            }

            PreferenceUtility.setLastTimeFlag(context, "0");
        });

        // Kept as fields because the observers registered in onActivityCreated write to them.
        textViewNetwork = (TextView) view.findViewById(R.id.textViewNetwork);
        textViewPhoneStorage = (TextView) view.findViewById(R.id.textViewPhoneStorage);

        progressBarPhoneStorage = (ProgressBar) view.findViewById(R.id.progressBarPhoneStorage);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Inject
    ShareViewModule.ShareViewModelProvider shareViewModelProvider;
    /**
     * Runs before onCreateView and onActivityCreated, so the context and the injected
     * shareViewModelProvider are ready when those methods use them. Injection goes through the
     * hosting activity's PscApplication component.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Timber.d("onAttach");
        this.context = context;


        FragmentActivity activity = getActivity();
        if (activity != null) {
            PscApplication pscApplication = (PscApplication)activity.getApplication();
            pscApplication.getApplicationComponent().inject(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle FragmentSavedInstanceState) {
        super.onActivityCreated(FragmentSavedInstanceState);

        // The settings view model is scoped to the activity, so other fragments of that activity
        // share the same instance. BigBannerViewModel below is scoped to this fragment and
        // survives configuration changes with it.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            mCommonSettingsViewModel = new ViewModelProvider(activity).get(CommonSettingsViewModel.class);
        }

        mTaskViewModel = shareViewModelProvider.get(TaskViewModel.class);

        mViewModel = new ViewModelProvider(this).get(BigBannerViewModel.class);

        // Observers are tied to the view lifecycle, so delivery stops after onDestroyView; null
        // values are ignored.
        mTaskViewModel.getNetworkNameLiveData().observe(getViewLifecycleOwner(), networkName -> {
            if (networkName == null)    return;

            textViewNetwork.setText(networkName);
        });


        mViewModel.getPhoneStorageLiveData().observe(getViewLifecycleOwner(), phoneStorageData -> {
            if (phoneStorageData == null)   return;

            String sizeUsedStr = getString(R.string.phone_storage_info_used) + " " + getSizeString(phoneStorageData.getUsed());
            String total = getString(R.string.phone_storage_info_total);
            String sizeTotalStr = total + " " + getSizeString(phoneStorageData.getCapacity());
            String space = sizeUsedStr + "(" + sizeTotalStr + ")";

            textViewPhoneStorage.setText(space);

            // Progress is used over capacity on a 0 to 1000 scale, which gives finer steps than
            // percent: 44 GB used of 64 GB gives 687.
            int progress = (int)(phoneStorageData.getUsed()*1000.0f/phoneStorageData.getCapacity());
            progressBarPhoneStorage.setMax(1000);
            progressBarPhoneStorage.setProgress(progress);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("onStart");

        // A new thread is made on each start because onStop quits the previous one, and a Thread
        // can't be started twice.
        handlerThread = new HandlerThread("scanner");
        handlerThread.start();
        scannerHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Type 0 is TYPE_EXTERNAL. The second call returns free bytes, so used = total - free: for
        // example, 64 GB total and 20 GB free gives 44 GB used.
        long total = getDeviceSpace(0, false);
        long used = getDeviceSpace(0, true);
        used = total - used;

        PhoneStorageData phoneStorageData = new PhoneStorageData(total, used);

        // Pushed on every resume; the view model drops the value when it equals the current one.
        mViewModel.setPhoneStorageData(phoneStorageData);
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.d("onStop");
        // quitSafely still runs messages that are already due but drops delayed ones, such as a
        // pending scan start. scannerHandler is not cleared, so later posts to it are not run.
        handlerThread.quitSafely();
    }

    /**
     * Returns bytes as block size times total blocks when isFree is false, or times free blocks
     * when it is true. For a type with no branch, stat stays null and the result is 0. The long
     * products keep large volumes from overflowing int.
     */
    private static long getDeviceSpace(int type, boolean isFree) {

        Timber.d("request type: " + type + ", in use? " + isFree);

        StatFs stat = null;
        if (type ==  TYPE_EXTERNAL) {
            stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        } else if (type == TYPE_INTERNAL) {
            stat = new StatFs(Environment.getDataDirectory().getPath());
        } else if (type == TYPE_FILE_SYSTEM_IMAGE) {
            stat = new StatFs(Environment.getDataDirectory().getPath());
        }

        long res = 0;
        if (stat != null) {
            if (!isFree) {
                res = stat.getBlockSizeLong() * stat.getBlockCountLong();
            } else {
                res = stat.getBlockSizeLong() * stat.getFreeBlocksLong();
            }
        }

        return res;
    }

    /**
     * Scales by powers of 1000 with digitGroups = floor(log10(value) / 3). For example, 1,500,000
     * gives 6.18 / 3 → 2, and 1,500,000 / 1000² = 1.5 is shown as "1.5 MB". Values must stay below
     * 10^15 to keep digitGroups within the five units.
     */
    private static String getSizeString(long value) {

        // Zero and negative sizes return here, since log10 of them is negative infinity or NaN.
        if (value <= 0) return "0 B";

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(value)/Math.log10(1000));
        DecimalFormat dformat = new DecimalFormat("#,##0.#");
        return new StringBuilder().append(dformat.format(value / Math.pow(1000, digitGroups))).append(" ").append(units[digitGroups]).toString();
    }


    /**
     * Builds a low-latency, zero-delay scan filtered on the UUID_CHAR_PSC service UUID and starts
     * it through one reused callback. It returns without scanning when the Bluetooth service, an
     * enabled adapter or the LE scanner is missing.
     */
    private void scanTest() {
        Timber.d("funcScan");
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (null == bluetoothManager) {
            Timber.d("bluetoothManager null");
            return;
        }

        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (!adapter.isEnabled()) {
            Timber.d("bluetoothAdapter not enabled");
            return;
        }

        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (null == scanner) {
            Timber.d("scanner null");
            return;
        }

        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(0)
                .setNumOfMatches(1);

        // setLegacy and setPhy exist on the builder only from API 26.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setLegacy(true)
                    .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
        }

        final ScanSettings scanSettings = builder.build();
        final List<ScanFilter> scanFilters = new ArrayList<>();
        for (UUID uuid : Collections.singletonList(BleUtility.UUID_CHAR_PSC)) {
            ParcelUuid parcelUuid = ParcelUuid.fromString(uuid.toString());
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(parcelUuid)
                    .build();
            scanFilters.add(filter);
        }

        // just allocate a new callback object and initialize the scan task
        if (scanCallback == null) {
            // The callback keeps the scanner, filters and settings from its first creation; later
            // calls reuse them and only schedule another start.
            scanCallback = new InitScanCallback(scanner, scanFilters, scanSettings);
        }
        scanCallback.start();
    }

    /**
     * Scan callback that restarts itself on failure and reports at most one matching device per
     * start. isDeviceFound is reset only in start's delayed task, and parseScanResult sets it
     * before posting notifyDeviceFound.
     */
    private class InitScanCallback extends ScanCallback {

        /**
         * RSSI must be strictly above the threshold: -60 by default, or -99 when the raw record
         * carries the byte pattern checked in parseScanResult. For example, -75 dBm is rejected
         * normally but accepted with the pattern.
         */
        private static final int RSSI_PAIRING_THRESHOLD = -60;
        private static final int RSSI_PAIRING_THRESHOLD_CHARGING_PAD = -99;

        private final BluetoothLeScanner scanner;
        private final List<ScanFilter> scanFilters;
        private final ScanSettings scanSettings;

        private boolean isDeviceFound;

        InitScanCallback(BluetoothLeScanner scanner, List<ScanFilter> scanFilters, ScanSettings scanSettings) {
            super();

            this.scanner = scanner;
            this.scanFilters = scanFilters;
            this.scanSettings = scanSettings;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Timber.d("onScanResult, %s", callbackType);

            parseScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Timber.d("onBatchScanResults, %s", results.size());

            // Stops at the first result that matched, since the scanner is already stopped by
            // then.
            for (ScanResult r : results) {
                if (null == r)    continue;
                if (parseScanResult(r)) {
                    break;
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            Timber.d("onScanFailed, %s", BleUtility.checkScanFailedCode(errorCode));

            // restart scan task
            if (scannerHandler != null) {
                // Stop and restart run on the scanner thread. Here this is the callback itself, so
                // stopScan unregisters it before start schedules a new scan 3 s later.
                scannerHandler.post(() -> {
                    Timber.d("restart scan task");

                    scanner.stopScan(this);
                    start();
                });
            }
        }


        /**
         * Returns true on a match, so batch handling can stop. It returns false for a missing
         * record, device, service UUID list or raw bytes, a record shorter than 21 bytes, a signal
         * at or below the threshold, or no UUID_CHAR_PSC among the service UUIDs.
         */
        private boolean parseScanResult(ScanResult result) {
            Timber.d("ScanAndPairing RSSI: %s", result.getRssi());

            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null)    return false;

            BluetoothDevice device = result.getDevice();
            if (device == null)    return false;

            List<ParcelUuid> uuids = scanRecord.getServiceUuids();
            if (null == uuids) return false;

            byte[] bytes = scanRecord.getBytes();
            if (null == bytes)  return false;

            // At least 21 bytes are needed because indices 17 to 20 are read next.
            if (bytes.length < 21)   return false;

            int threshold = RSSI_PAIRING_THRESHOLD;
            if ((bytes[17] == (byte)0x03) && (bytes[18] == (byte)0xFF) && (bytes[19] == (byte)0xDB) && (bytes[20] == (byte)0x01)) {
                threshold = RSSI_PAIRING_THRESHOLD_CHARGING_PAD;
            }

            if (result.getRssi() <= threshold)  return false;

            for (ParcelUuid parcelUuid : uuids) {
                if (null == parcelUuid)    continue;

                UUID uuid = parcelUuid.getUuid();
                if (!BleUtility.UUID_CHAR_PSC.equals(uuid)) {
                    continue;
                }

                Timber.d("RSSI: %d, Connecting ... %s", result.getRssi(), device.getAddress());

                // stop scanner as soon as found one
                scanner.stopScan(this);
                // Results can still arrive after stopScan; isDeviceFound makes them return true
                // without a second notification.
                if (isDeviceFound) {
                    return true;
                }

                isDeviceFound = true;

                // Posted to the scanner thread, so starting the service happens off the scan
                // callback.
                scannerHandler.post(() -> notifyDeviceFound(device));
                return true;
            }
            return false;
        }

        /**
         * Schedules the scan 3 s later on the scanner thread. It starts the fragment's
         * scanCallback field, which is this object when built by scanTest, and does nothing if the
         * handler or that field is null.
         */
        public void start() {
            if (scannerHandler != null) {
                scannerHandler.postDelayed(() -> {
                    isDeviceFound = false;

                    if (null != scanCallback) {
                        scanner.startScan(scanFilters, scanSettings, scanCallback);
                    }
                }, 3*1000);
            }
        }
    }


    /**
     * Asks BackupFileService to begin pairing with the device through an intent action and extras.
     * From API 26 the service is started as a foreground service, and nothing starts if the
     * fragment has no activity.
     */
    private void notifyDeviceFound(BluetoothDevice device) {
        Timber.d("notifyDeviceFound, %s", device);

        // notify service to start pairing
        final String action = "com.alverio.psc.BackupFileService.action_init_pairing";

        final Intent intent = new Intent(context, BackupFileService.class);
        intent.setAction(action);
        intent.putExtra("com.alverio.psc.bluetooth.extra_bluetooth_device", device);
        // The phone-name extra is stored as null; the cast selects one putExtra overload for the
        // null argument.
        intent.putExtra("com.alverio.psc.bluetooth.extra_phone_name", (Bundle) null);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        }
    }


    /**
     * Handles the USB permission reply. When permission is granted and a device is present, it
     * opens that device; otherwise it shows a toast naming the device, which reads "null" when the
     * extra is absent.
     */
    private final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {

        private static final String ACTION_USB_PERMISSION = "com.alverio.qicoDirect.USB_PERMISSION";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            //call method to set up device communication
                            afterGetUsbPermission(usbDevice);
                        }
                    } else {
                        String concat = "Permission denied for device";
                        String u = concat + usbDevice;
                        Toast toast = Toast.makeText(context, u, Toast.LENGTH_LONG);
                        toast.show();
                        //user choose NO for your previously showed alert
                    }
                }
            }
        }
    };

    private void afterGetUsbPermission(UsbDevice usbDevice) {
        //call method to set up device communication

        doYourOpenUsbDevice(usbDevice);
    }

    /**
     * Opens the device, takes endpoint 0 of interface 0 and requires it to be an interrupt
     * endpoint, then claims the interface with force set to true, which detaches any kernel
     * driver. Only on a successful claim is the connection stored and a worker thread started on
     * run().
     */
    private void doYourOpenUsbDevice(UsbDevice usbDevice) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        UsbInterface uiHid = usbDevice.getInterface(0);
        mEndpointIntr = uiHid.getEndpoint(0);
        if(mEndpointIntr.getType() != UsbConstants.USB_ENDPOINT_XFER_INT){
            Timber.d("endpoint is not interrupt type");
            if (connection != null) connection.close();
            return;
        }
        if (connection != null && connection.claimInterface(uiHid, true)) {
            Timber.d("open SUCCESS");
            mConnection = connection;
            Thread thread = new Thread(this);
            thread.start();
        } else {
            Timber.d("open FAIL");
            mConnection = null;
        }
    }

    /**
     * Sends the same fixed eight-byte feature report as run(); command only decides whether the
     * call is logged. Holding the fragment's monitor keeps this from using mConnection while run()
     * closes and clears it.
     */
    private void sendCommand(int command) {
        synchronized (this) {
            if (command != COMMAND_STATUS) {
                Timber.d("sendMove " + command);
            }
            if (mConnection != null){
                byte[] message = new byte[8];
                message[0] = (byte)0xB6;
                message[1] = (byte)0x30;
                message[2] = (byte)0;
                message[3] = (byte)0;
                message[4] = (byte)0;
                message[5] = (byte)0;
                message[6] = (byte)0;
                message[7] = (byte)0;

                int value = (3<<8);			// Feature report
                mConnection.controlTransfer(0x21, 9, value, 0, message, message.length, 0);

            }
        }
    }

    private static final int COMMAND_FIRE = 0x10;
    private static final int COMMAND_STOP = 0x20;
    private static final int COMMAND_STATUS = 0x40;
    private static final int COMMAND_UP = 0x01;
    private static final int COMMAND_DOWN = 0x02;
    private static final int COMMAND_LEFT = 0x08;
    private static final int COMMAND_RIGHT = 0x04;
    private static final String ACTION_USB_PERMISSION = "com.alverio.qicoDirect.USB_PERMISSION";

    /**
     * Set by doYourOpenUsbDevice and read by the worker thread in run(); mConnection is cleared
     * under the fragment's monitor when run() ends.
     */
    private UsbEndpoint mEndpointIntr;
    private UsbDeviceConnection mConnection;

    /**
     * Worker body that needs mConnection and mEndpointIntr already set by doYourOpenUsbDevice. It
     * sends one feature report with no timeout and queues a single read of one packet. It then
     * blocks in requestWait until a request completes and logs the reply only if the completed
     * request is this one. Finally it releases the request and closes the connection.
     */
    @Override
    public void run() {
        byte[] message = new byte[8];
        message[0] = (byte) 0xB6;
        message[1] = (byte) 0x30;
        message[2] = (byte) 0;
        message[3] = (byte) 0;
        message[4] = (byte) 0;
        message[5] = (byte) 0;
        message[6] = (byte) 0;
        message[7] = (byte) 0;

        int value = (3 << 8);			// Feature report
        mConnection.controlTransfer(0x21, 9, value, 0, message, message.length, 0);


        // The buffer holds exactly one max-size packet, which matches the single queued read.
        final int bufferMax = mEndpointIntr.getMaxPacketSize();
        ByteBuffer buffer = ByteBuffer.allocate(bufferMax);
        UsbRequest usbRequest = new UsbRequest();
        usbRequest.initialize(mConnection, mEndpointIntr);

        usbRequest.queue(buffer, bufferMax);
        if (mConnection.requestWait() == usbRequest) {
            Timber.d("xxx");
            byte[] retData = buffer.array();

            // Logs the bytes at indices 3 to 8 that the buffer holds.
            for (int i=3; i<Math.min(9, retData.length); i++) {
                Timber.d("[Kai] 0x%02X ", retData[i]);
            }
        }
        usbRequest.close();
        synchronized (this) {
            mConnection.close();
            mConnection = null;
        }
    }
}
