package com.alverio.qicoDirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alverio.qicoDirect.ble.IBtGatt;
import com.alverio.qicoDirect.ble.LeDispatcher;
import com.alverio.qicoDirect.ble.LeService;
import com.alverio.qicoDirect.fragment.ContinueBackupCheckDialogFragment;
import com.alverio.qicoDirect.fragment.TaskViewModel;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.stubs.drive.LocalDocumentsProvider;
import com.alverio.qicoDirect.stubs.drive.MediaStoreProvider;
import com.alverio.qicoDirect.stubs.drive.ShadowDocumentsProvider;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * QicoDrive: the box reports a drive, the user picks its folder, and media, shared files and
 * clipboard text are copied into it, all from the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDocumentsProvider.class)
public class QicoDriveTest {
    private static final String PHONE = "Test Phone";
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File camera;
    private File drive;
    private MainActivity activity;
    private BackupFileService service;
    private Uri photoA;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName(PHONE);
        MediaStoreProvider.serve();
        // A phone's camera folder; the media observer records only paths under /storage/emulated/.
        camera = new File(tmp.getRoot(), "storage/emulated/0/DCIM/Camera");
        camera.mkdirs();
        drive = tmp.newFolder("drive");
        photoA = addMedia(IMAGES, "a.jpg", "2023-05-01");
        addMedia(IMAGES, "b.jpg", "2023-05-02");
        addMedia(VIDEO, "c.mp4", "2023-05-03");

        PreferenceUtility.setPairRecord(app);
        PreferenceUtility.setConfirmed(app);
        // What the permission pages ask for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen asks for WRITE_EXTERNAL_STORAGE on start; this SDK never grants it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // The service MainActivity binds; the test hands it the intents the screens start.
        service = Robolectric.buildService(BackupFileService.class).create().get();
        // The media sync on first start fills MyTable.
        await(() -> rows("MyTable") == 3);
    }

    @Test
    public void boxReportsDriveThenFolderPickedAndMediaBackedUp() throws Exception {
        attachDrive();
        File phone = new File(drive, "qico direct/" + PHONE);
        assertTrue(new File(phone, "Media files/.nomedia").isFile());
        assertTrue(new File(phone, "Share files/.nomedia").isFile());

        // The continue-backup dialog shown on the first main screen: Yes backs everything up.
        clickContinueBackup(AlertDialog.BUTTON_POSITIVE);
        File month = new File(phone, "Media files/202305");
        await(() -> count(month) == 3 && !PreferenceUtility.getLastTimeFlag(app).equals("0"));
        String[] names = month.list();
        Arrays.sort(names);
        assertTrue(names[0].startsWith("a_") && names[0].endsWith(".jpg"));
        assertArrayEquals(Files.readAllBytes(new File(camera, "a.jpg").toPath()),
                Files.readAllBytes(new File(month, names[0]).toPath()));
        awaitIdleSession();

        // New media is recorded as it appears; media removed again is not backed up.
        addMedia(IMAGES, "d.jpg", "2024-01-10");
        Uri gone = addMedia(IMAGES, "e.jpg", "2024-01-11");
        idle();
        assertEquals(5, rows("MyTable"));
        app.getContentResolver().delete(gone, null, null);
        new File(camera, "e.jpg").delete();

        // On the next start No backs up from the beginning again: only what is new is copied.
        viewModel().setContinueBackup();
        clickContinueBackup(AlertDialog.BUTTON_NEGATIVE);
        File january = new File(phone, "Media files/202401");
        await(() -> count(january) == 1);
        awaitIdleSession();
        assertEquals(3, count(month));
        assertEquals(1, count(january));
    }

    @Test
    public void sharedFilesAndClipboardTextGoToShareFilesWhileAttached() throws Exception {
        attachDrive();
        File today = new File(drive, "qico direct/" + PHONE + "/Share files/"
                + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));

        // Another app shares a photo.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photoA);
        activity.onNewIntent(send);
        idle();
        deliverStartedServices();
        await(() -> new File(today, "a.jpg").length() == new File(camera, "a.jpg").length());
        awaitIdleSession();

        // The main screen's share-text button sends the phone's clipboard.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "note for the drive"));
        activity.findViewById(R.id.btn_share_text).performClick();
        deliverStartedServices();
        await(() -> today.list((dir, name) -> name.endsWith("_copyText")).length == 1);
        File text = today.listFiles((dir, name) -> name.endsWith("_copyText"))[0];
        await(() -> text.length() > 0);
        assertEquals("note for the drive", new String(Files.readAllBytes(text.toPath())));
    }

    /**
     * The box's model number names a drive: the main screen opens the folder picker, the user
     * picks the drive's folder, and the drive is attached (state 3).
     */
    private void attachDrive() throws Exception {
        readModelNumber("qicoDrive_AA:BB:CC:DD:EE:FF");
        assertEquals("AA:BB:CC:DD:EE:FF", PreferenceUtility.getQicoDriverMacAddress(app));
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(LocalDocumentsProvider.serve(drive)));
        await(() -> PreferenceUtility.getQicoDriveAttached(app) == 3);
        boxLinkUp();
    }

    /**
     * The box's answer to the 180A/2A24 model-number read, as the GATT callback receives it.
     */
    private void readModelNumber(String model) throws Exception {
        Object leService = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mHost"), "mLeConnection");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        Class<?> wrapperClass = Class.forName(LeService.class.getName() + "$BtDeviceWrapper");
        Constructor<?> constructor = wrapperClass.getDeclaredConstructor(LeService.class, BluetoothDevice.class);
        constructor.setAccessible(true);
        BluetoothGattCallback callback = ReflectionHelpers.getField(constructor.newInstance(leService, device), "gattCallback");
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        characteristic.setValue(model);
        callback.onCharacteristicRead(null, characteristic, BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * Until the box stand-in (stubs/dongle) lands: what the box's LE handshake leaves behind, a
     * link that takes every write and the box marked connected.
     */
    private void boxLinkUp() {
        CentralHost host = ReflectionHelpers.getField(service, "mHost");
        ((LeDispatcher) ReflectionHelpers.getField(host, "leDispatcher")).setBtGatt((IBtGatt) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IBtGatt.class}, (proxy, method, args) -> null));
        host.updateBoxStatus(true);
        idle();
    }

    private void clickContinueBackup(int button) throws Exception {
        idle();
        Fragment navHost = activity.getSupportFragmentManager().findFragmentById(R.id.navFragment);
        DialogFragment dialog = (DialogFragment) navHost.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContinueBackupCheckDialogFragment).findFirst().get();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
        deliverStartedServices();
    }

    private TaskViewModel viewModel() {
        ShareViewModule.ShareViewModelProvider provider = ReflectionHelpers.getField(activity, "shareViewModelProvider");
        return provider.get(TaskViewModel.class);
    }

    /**
     * Hands the intents the screens started to the service, as the system does.
     */
    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * A photo or video on the phone: a file in the camera folder and its MediaStore row.
     */
    private Uri addMedia(Uri table, String name, String day) throws Exception {
        File file = new File(camera, name);
        Files.write(file.toPath(), ("content of " + name).getBytes());
        long seconds = LocalDate.parse(day).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, table == IMAGES ? "image/jpeg" : "video/mp4");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, seconds);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, seconds);
        return app.getContentResolver().insert(table, values);
    }

    private int rows(String table) {
        try (SQLiteDataBaseHelper helper = new SQLiteDataBaseHelper(app, "MyList.db", null, 1, table)) {
            return helper.showAll().size();
        }
    }

    private static int count(File folder) {
        String[] names = folder.list();
        return names == null ? 0 : names.length;
    }

    /**
     * The session's task pool empties once a task has completed on the main thread.
     */
    private void awaitIdleSession() throws InterruptedException {
        Object session = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mHost"), "pscSession");
        await(() -> ((java.util.Collection<?>) ReflectionHelpers.getField(session, "mTaskPool")).isEmpty());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }
}
