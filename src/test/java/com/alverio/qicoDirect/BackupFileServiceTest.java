/*
 * Checks BackupFileService's dispatch with a recording IHost. setUp builds the activity, creates
 * the service, swaps in the recorder by reflection and waits for the startup checkRestart call.
 * send turns key/value pairs into an intent, runs onStartCommand and expects exactly one host
 * call. The tests cover intent actions, the drive-attached switch and controller handler messages.
 */
package com.alverio.qicoDirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alverio.qicoDirect.fragment.TaskViewModel;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Each action the screens send, and each message CentralHost posts, reaches the IHost call it
 * names, with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupFileServiceTest {
    /**
     * Each entry is {method name, args}; args is null for a no-argument method, as Proxy passes
     * it.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private BackupFileService service;

    @Before
    public void setUp() throws Exception {
        // As in the app, the screens (TransferProgressFragment) create TransferViewModel before the
        // service's ServiceConnector looks it up.
        Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<BackupFileService> controller = Robolectric.buildService(BackupFileService.class).create();
        service = controller.get();
        IHost recorder = (IHost) Proxy.newProxyInstance(IHost.class.getClassLoader(), new Class<?>[]{IHost.class},
                (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args});
                    return null;
                });
        // The host is swapped after create(), so only calls made after this point are recorded.
        Field host = BackupFileService.class.getDeclaredField("mHost");
        host.setAccessible(true);
        host.set(service, recorder);

        // Once started, the service runs the restart check MainActivity asked for on its start,
        // as soon as the stored box list has loaded.
        controller.startCommand(0, 0);
        // Polls up to 250 times with 20 ms sleeps, about 5 seconds, idling the main looper each
        // round so work posted to it runs, and stops at the first recorded call.
        for (int i = 0; i < 250 && calls.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If nothing was recorded, get(0) throws IndexOutOfBoundsException before the assertion
        // can report.
        assertEquals("checkRestart", calls.get(0)[0]);
    }

    /**
     * extras alternate key and value, e.g. ("k", 1, "s", "x") puts int k=1 and String s="x"; any
     * other value is cast to Parcelable, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private Object[] send(String action, Object... extras) {
        Intent intent = new Intent(service, BackupFileService.class).setAction(action);
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            // Unboxed so the int overload of putExtra is chosen and the service reads it as an
            // int.
            if (value instanceof Integer) {
                intent.putExtra((String) extras[i], (int) (Integer) value);
            } else if (value instanceof String) {
                intent.putExtra((String) extras[i], (String) value);
            } else {
                intent.putExtra((String) extras[i], (android.os.Parcelable) value);
            }
        }
        // Clearing drops the startup call and earlier sends, so the single expected call comes
        // from this intent alone.
        calls.clear();
        // Called directly on the test thread; the size check below requires the host call before
        // this returns.
        service.onStartCommand(intent, 0, 1);
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    @Test
    public void boxActionsReachTheHost() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Object[] call = send("com.alverio.psc.BackupFileService.action_init_pairing",
                "com.alverio.psc.bluetooth.extra_bluetooth_device", device,
                "com.alverio.psc.bluetooth.extra_phone_name", "Phone");
        assertEquals("startInitPairing", call[0]);
        // The pairing extras arrive bundled in one Message argument, under keys that differ from
        // the intent's extra names.
        Message message = (Message) ((Object[]) call[1])[0];
        assertEquals(device, message.getData().getParcelable("key_bluetooth_device"));
        assertEquals("Phone", message.getData().getString("key_device_name"));

        call = send("com.alverio.psc.action_led_setup", "key_led_type", 1, "key_led_color_r", 10,
                "key_led_color_g", 20, "key_led_color_b", 30);
        assertEquals("startTaskForLedSetup", call[0]);
        assertArrayEquals(new Object[]{1, 10, 20, 30}, (Object[]) call[1]);

        call = send("com.alverio.psc.action_resolution_info", "com.alverio.psc.extra_key_resolution_w", 1080,
                "com.alverio.psc.extra_key_resolution_h", 1920);
        assertEquals("resolutionInfo", call[0]);
        assertArrayEquals(new Object[]{1080, 1920}, (Object[]) call[1]);

        TaskViewModel taskViewModel = service.shareViewModelProvider.get(TaskViewModel.class);
        // create_bond also sets TaskViewModel's mira-cast value to true, checked right after.
        assertEquals("createBond", send("com.alverio.psc.action_create_bond")[0]);
        assertEquals(Boolean.TRUE, taskViewModel.getMiraCastLiveData().getValue());
        assertEquals("createBond", send("com.alverio.psc.action_create_bond_from_setting_page")[0]);
        assertEquals("requestPcName", send("com.alverio.psc.action_request_pc_name")[0]);
        assertEquals("forgetDevice", send("com.alverio.psc.forget_device")[0]);
    }

    @Test
    public void transferActionsGoToThePcOrToTheAttachedDrive() {
        assertEquals("startTaskManualBackup", send("com.alverio.psc.BackupFileService.manual_backup_start")[0]);
        assertEquals("onManualBackupStop", send("com.alverio.psc.BackupFileService.manual_backup_stop")[0]);
        Object[] call = send("com.alverio.psc.BackupFileService.manual_backup_stop_for_mac");
        assertEquals("cancelFromPhoneForMac", call[0]);
        assertEquals("manualCancel", ((Object[]) call[1])[0]);
        assertEquals("forceBackup", send("com.alverio.psc.BackupFileService.force_backup")[0]);
        assertEquals("backupFileToQicoDrive", send("com.alverio.psc.action_backup_file_to_qico_drive")[0]);

        // Exercises send's Parcelable branch: the Uri is handed on to startTaskShareLink as an
        // equal value.
        Uri link = Uri.parse("https://example.org/page");
        call = send("com.alverio.psc.BackupFileService.share.link", "com.alverio.psc.extra_key_share_link", link);
        assertEquals("startTaskShareLink", call[0]);
        assertEquals(link, ((Object[]) call[1])[0]);

        assertEquals("startTaskShare", send("com.alverio.psc.action_share_db")[0]);
        call = send("com.alverio.psc.action_share_clipboard_data_to_pc", "com.alverio.psc.extra_key_clipboard_data", "text");
        assertEquals("onShareClipboardDataToPc", call[0]);
        assertEquals("text", ((Message) ((Object[]) call[1])[0]).getData().getString("CB_DATA_STRING"));

        // The drive state is stored as a preference; the screens read it from TaskViewModel.
        PreferenceUtility.setQicoDriveAttached(service, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(3), service.shareViewModelProvider.get(TaskViewModel.class)
                .getQicoReaderAttachedLiveData().getValue());
        assertEquals("copyFileToQicoDrive", send("com.alverio.psc.action_share_db")[0]);
        call = send("com.alverio.psc.action_share_clipboard_data_to_pc", "com.alverio.psc.extra_key_clipboard_data", "text");
        assertEquals("copyTextToQicoDrive", call[0]);
        assertEquals("text", ((Message) ((Object[]) call[1])[0]).getData().getString("CB_DATA_STRING"));
    }

    @Test
    public void controllerMessagesFromTheHostReachTheirCalls() throws Exception {
        // Each what code is sent as an empty message, so the code alone selects the host call.
        Field field = BackupFileService.class.getDeclaredField("mControllerHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(service);
        List<String> names = new ArrayList<>();
        // Every code is dispatched and idled on its own, so calls.get(0) belongs to that code; the
        // expected names below follow the same order.
        for (int what : new int[]{75, 77, 93, 109, 112}) {
            calls.clear();
            handler.sendEmptyMessage(what);
            shadowOf(Looper.getMainLooper()).idle();
            names.add((String) calls.get(0)[0]);
        }
        assertEquals(Arrays.asList("onManualBackupStop", "startTaskShare", "startTaskSendNotification",
                "startTaskForRemoveFromChargingPad", "startTaskGetPcFile"), names);
    }
}
