package com.alverio.qicoDirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.alverio.qicoDirect.stubs.dongle.DongleBox;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs that run over Bluetooth LE with the box (stand-in: stubs/dongle), started from the
 * app's screens as the README starts the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoxJobsTest {
    private static final String LINK = "https://example.com/a?b=c";

    private AppRun app;
    private DongleBox box;
    private MainActivity activity;
    private NavController nav;

    @Before
    public void setUp() {
        app = new AppRun();
        box = DongleBox.get();
    }

    @After
    public void tearDown() {
        app.end();
    }

    /** Setup, then share link, PC name, bonding, LED colour and on/off from Settings, and forget. */
    @Test
    public void setupThenBoxJobsFromSettings() {
        pairFirstTime();

        app.activity.newIntent(sendText("Look at " + LINK));
        waitFor(() -> box.getSharedLinks().contains(LINK));
        app.activity.newIntent(sendText("Look at HTTP://EXAMPLE.COM/B"));
        waitFor(() -> box.getSharedLinks().contains("http://EXAMPLE.COM/B"));
        app.activity.newIntent(sendText("A page\nhttps://example.com/c"));
        waitFor(() -> box.getSharedLinks().contains("https://example.com/c"));

        click(R.id.imageViewSettings);
        waitFor(() -> activity.findViewById(R.id.pc_name) != null
                && "DESKTOP-QICO".contentEquals(((TextView) activity.findViewById(R.id.pc_name)).getText()));
        assertEquals(1, box.received(DongleBox.DATA, 0xE0, 0x02, 0xFF, 0x06).size());

        click(R.id.bonding_click);
        waitFor(() -> isBonded(DongleBox.ADDRESS));

        click(R.id.color_click);
        waitFor(() -> activity.findViewById(R.id.colorDisk) != null);
        assertTrue(((CompoundButton) activity.findViewById(R.id.led_on_off_click)).isChecked());
        View disk = activity.findViewById(R.id.colorDisk);
        touch(disk, MotionEvent.ACTION_DOWN);
        touch(disk, MotionEvent.ACTION_UP);
        int colour = ((ColorDrawable) activity.findViewById(R.id.setting_type).getBackground()).getColor();
        byte[] led = {(byte) 0xB6, (byte) 0xC0, 0x01, (byte) (colour >> 16), (byte) (colour >> 8), (byte) colour, 0, 0};
        waitFor(() -> ledCount(led) > 0);
        // Off sends type 5 and stays off on the next visit; on again sends type 1 with the colour.
        click(R.id.led_on_off_click);
        waitFor(() -> !box.received(DongleBox.WRITE, 0xB6, 0xC0, 0x05).isEmpty());
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(R.id.color_click);
        waitFor(() -> destination() == R.id.ledSetupFragment && activity.findViewById(R.id.colorDisk) != null);
        assertFalse(((CompoundButton) activity.findViewById(R.id.led_on_off_click)).isChecked());
        int sent = ledCount(led);
        click(R.id.led_on_off_click);
        draw(activity.findViewById(R.id.colorDisk));
        waitFor(() -> ledCount(led) > sent);
        activity.getOnBackPressedDispatcher().onBackPressed();

        click(R.id.forget);
        waitFor(() -> destination() == R.id.forgetDeviceDialogFragment);
        pressOk();
        waitFor(() -> destination() == R.id.initSetupFragment);
        assertEquals(1, box.received(DongleBox.WRITE, 0xB6, 0xF6).size());
        assertFalse(PreferenceUtility.checkPaired(activity));
        assertFalse(isBonded(DongleBox.ADDRESS));
    }

    /** The next start reconnects to the stored box; mirroring sends the screen size and bonds; the PC forgets the phone. */
    @Test
    public void nextStartReconnectsThenMirroringAndForgetFromPc() {
        pairFirstTime();
        String token = box.getPhoneToken();
        app.stop();
        start();
        waitFor(() -> activity.findViewById(R.id.btn_mira_cast).isClickable());
        byte[] reconnect = box.received(DongleBox.WRITE, 0xB6, 0xF4).get(0);
        assertEquals(token, new String(reconnect, 2, 6));
        assertEquals(1, box.received(DongleBox.WRITE, 0xB6, 0xF2).size());

        // The screen size went with each handshake (setup, reconnect); mirroring sends it again.
        waitFor(() -> box.received(DongleBox.DATA, 0xE0, 0x06, 0x08, 0x04).size() == 2);
        click(R.id.btn_mira_cast);
        waitFor(() -> isBonded(DongleBox.ADDRESS));
        assertEquals(3, box.received(DongleBox.DATA, 0xE0, 0x06, 0x08, 0x04).size());

        box.sendPhoneStatus(1, 1);
        waitFor(() -> destination() == R.id.initSetupFragment);
        assertFalse(PreferenceUtility.checkPaired(activity));
    }

    /**
     * A link shared while the box has not finished the LE handshake shows the BLE share fail
     * dialog; once it has, the link reaches the box. A PC that turns the phone away ends the link.
     */
    @Test
    public void sharedLinkBeforeTheHandshakeFails() {
        box.holdNameRequest(true);
        start();
        setupThroughScreens();
        app.activity.newIntent(sendText(LINK));
        waitFor(() -> destination() == R.id.bleShareFailDialogFragment);
        assertTrue(box.getSharedLinks().isEmpty());

        box.holdNameRequest(false);
        waitFor(() -> box.received(DongleBox.WRITE, 0xB6, 0xF0).size() == 1);
        app.activity.newIntent(sendText(LINK));
        waitFor(() -> box.getSharedLinks().contains(LINK));

        // The PC turns the phone away (phone status 00): the phone drops the link.
        box.sendPhoneStatus(0, 0);
        waitFor(() -> !activity.findViewById(R.id.btn_mira_cast).isClickable());
    }

    /**
     * First-time setup through InitSetupFragment: Next, scan, pair, phone name, IP request, the
     * Connecting and Confirm dialogs, back to the main screen with its buttons enabled.
     */
    private void pairFirstTime() {
        start();
        List<Integer> shown = new ArrayList<>();
        nav.addOnDestinationChangedListener((controller, destination, arguments) -> shown.add(destination.getId()));
        setupThroughScreens();
        assertTrue(shown.contains(R.id.progressBarFragment));
        assertTrue(shown.contains(R.id.confirmDialogFragment));
        waitFor(() -> box.received(DongleBox.WRITE, 0xB6, 0xF0).size() == 1);
        assertEquals("Test phone", box.getPhoneName());
        waitFor(() -> activity.findViewById(R.id.btn_backup).isClickable()
                && activity.findViewById(R.id.btn_share).isClickable());
        assertTrue(PreferenceUtility.checkPaired(activity));
    }

    /** Next on the first page, the scan pairs with the box, confirm, back to the main screen. */
    private void setupThroughScreens() {
        waitFor(() -> destination() == R.id.initSetupFragment);
        app.run(Duration.ofSeconds(1));
        shadowOf(activity).clickMenuItem(R.id.button_right);
        waitFor(() -> destination() == R.id.confirmDialogFragment);
        pressOk();
        waitFor(() -> destination() == R.id.mainFragment);
    }

    private void start() {
        activity = app.start(new Intent(Intent.ACTION_MAIN));
        nav = Navigation.findNavController(activity, R.id.navFragment);
    }

    /** Clicks the view once the screen showing it is up. */
    private void click(int id) {
        waitFor(() -> activity.findViewById(id) != null);
        activity.findViewById(id).performClick();
    }

    /** Presses the positive button of the dialog on show. */
    private void pressOk() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    private int destination() {
        return nav.getCurrentDestination().getId();
    }

    private void waitFor(BooleanSupplier condition) {
        assertTrue(app.runUntil(condition, Duration.ofSeconds(30)));
    }

    private static Intent sendText(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static boolean isBonded(String address) {
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    private int ledCount(byte[] led) {
        return (int) box.received(DongleBox.WRITE, 0xB6, 0xC0).stream().filter(v -> Arrays.equals(v, led)).count();
    }

    /** Draws the view as the phone's next frame would; Robolectric draws no frames. */
    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() * 0.8f, view.getHeight() * 0.5f, 0));
    }
}
