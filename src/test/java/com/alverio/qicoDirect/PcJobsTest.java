package com.alverio.qicoDirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.alverio.qicoDirect.stubs.dongle.DongleBox;
import com.alverio.qicoDirect.stubs.drive.ContactsProvider;
import com.alverio.qicoDirect.stubs.drive.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import pcserver.PcServer;

/**
 * The jobs that move data between the phone and the PC (stand-ins: the box, stubs/dongle, names
 * the PC 127.0.0.1; stubs/pc's PcServer serves there), started from the app's screens, from other
 * apps' intents and from the PC through the box.
 */
@RunWith(RobolectricTestRunner.class)
public class PcJobsTest {
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PcServer server;
    private File store;
    private File outbox;
    private File pcClipboard;
    private File camera;
    private AppRun app;
    private MainActivity activity;
    private NavController nav;

    @Before
    public void setUp() throws Exception {
        store = tmp.newFolder("store");
        outbox = tmp.newFolder("outbox");
        pcClipboard = tmp.newFile("clipboard.txt");
        server = new PcServer(store, outbox, pcClipboard);
        server.start();
        app = new AppRun();
        DongleBox.get().linkPc(server); // the box runs the key exchange: transfers are encrypted
        // Backup is refused below a battery level.
        app.application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MediaStoreProvider.serve();
        camera = new File(tmp.getRoot(), "storage/emulated/0/DCIM/Camera");
        camera.mkdirs();
    }

    @After
    public void tearDown() {
        app.end();
        server.stop();
    }

    /**
     * The backup button sends the phone's photos and videos; pressed again, only what is new; so
     * does the automatic backup once the phone charges on the dock, and the backup the PC forces.
     */
    @Test
    public void backupSendsMediaThenOnlyNewMedia() throws Exception {
        addMedia(IMAGES, "a.jpg", 3_000_000);
        addMedia(IMAGES, "b.jpg", 1000);
        addMedia(VIDEO, "c.mp4", 200_000);
        pairFirstTime();

        click(R.id.btn_backup);
        waitFor(() -> server.events().contains("Sync end 0"));
        assertStored("a.jpg", "b.jpg", "c.mp4");
        Map<File, Long> first = new HashMap<>();
        for (File file : store.listFiles()) {
            first.put(file, file.lastModified());
        }

        addMedia(IMAGES, "d.jpg", 5000);
        click(R.id.btn_backup);
        waitFor(() -> server.events().stream().filter("Sync end 0"::equals).count() == 2);
        assertStored("a.jpg", "b.jpg", "c.mp4", "d.jpg");
        for (Map.Entry<File, Long> file : first.entrySet()) {
            assertEquals(file.getValue().longValue(), file.getKey().lastModified());
        }

        // Automatic backup: the phone charges on the dock.
        addMedia(VIDEO, "e.mp4", 7000);
        app.application.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        DongleBox.get().sendDockStatus(1, 1, 1);
        waitFor(() -> server.events().stream().filter("Sync end 0"::equals).count() == 3);
        assertStored("a.jpg", "b.jpg", "c.mp4", "d.jpg", "e.mp4");

        // The PC forces a backup (box 93).
        addMedia(IMAGES, "f.jpg", 9000);
        DongleBox.get().sendForceBackup();
        waitFor(() -> server.events().stream().filter("Sync end 0"::equals).count() == 4);
        assertStored("a.jpg", "b.jpg", "c.mp4", "d.jpg", "e.mp4", "f.jpg");
        assertEncrypted();
    }

    /**
     * While a backup runs the main screen counts the photos sent; its stop button ends the
     * backup, and so does a cancel from the PC (the box sends 05). A later backup sends the rest.
     */
    @Test
    public void backupProgressStopAndCancelFromPc() throws Exception {
        for (int i = 0; i < 10; i++) {
            addMedia(IMAGES, "p" + i + ".jpg", 1000 + i);
        }
        pairFirstTime();
        server.setChunkPause(300);
        TextView status = activity.findViewById(R.id.status_text);
        View stop = activity.findViewById(R.id.upload_stop_layout);
        BooleanSupplier idle = () -> status.getVisibility() != View.VISIBLE
                && stop.getVisibility() != View.VISIBLE && activity.findViewById(R.id.btn_backup).isClickable();

        click(R.id.btn_backup);
        waitFor(() -> status.getText().toString().equals(activity.getString(R.string.title_backup_manual_message, 1, 10, 0, 0)));
        waitFor(() -> status.getText().toString().equals(activity.getString(R.string.title_backup_manual_message, 2, 10, 0, 0)));
        stop.performClick();
        waitFor(idle);
        // Time enough for the rest at the PC's pace: the PC gets no more.
        app.run(Duration.ofSeconds(3));
        int stopped = store.list().length;
        assertTrue(stopped < 10);

        click(R.id.btn_backup);
        waitFor(() -> status.getText().toString().equals(activity.getString(R.string.title_backup_manual_message, 1, 10 - stopped, 0, 0)));
        DongleBox.get().sendCancel();
        waitFor(idle);
        app.run(Duration.ofSeconds(3));
        assertTrue(store.list().length < 10);
        assertFalse(server.events().contains("Sync end 0"));

        server.setChunkPause(0);
        click(R.id.btn_backup);
        waitFor(() -> server.events().contains("Sync end 0"));
        assertStored("p0.jpg", "p1.jpg", "p2.jpg", "p3.jpg", "p4.jpg", "p5.jpg", "p6.jpg", "p7.jpg", "p8.jpg", "p9.jpg");
    }

    /** Files and text other apps share, and the phone's clipboard from the share-text button. */
    @Test
    public void sharedFilesAndTextReachThePc() throws Exception {
        Uri a = addMedia(IMAGES, "a.jpg", 2000);
        Uri b = addMedia(IMAGES, "b.jpg", 3000);
        Uri c = addMedia(VIDEO, "c.mp4", 4000);
        pairFirstTime();

        app.activity.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, a));
        waitFor(() -> new File(store, "a.jpg").length() == 2000);
        awaitIdleSession();
        app.activity.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(b, c))));
        waitFor(() -> new File(store, "c.mp4").length() == 4000 && new File(store, "b.jpg").length() == 3000);
        assertStored("a.jpg", "b.jpg", "c.mp4");
        awaitIdleSession();

        app.activity.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared note"));
        waitFor(() -> storeHolds("shared note"));
        awaitIdleSession();

        click(R.id.btn_share_text);
        assertEquals(activity.getString(R.string.copy_text_empty), ShadowToast.getTextOfLatestToast());
        app.application.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "phone clip"));
        click(R.id.btn_share_text);
        waitFor(() -> storeHolds("phone clip"));
        assertEncrypted();
    }

    /**
     * Backup with the battery too low asks first; its OK forces the backup, which sends the photos
     * and videos and the phone's contacts as a vCard. Pressed again, nothing is new: the PC holds
     * those contacts, so the vCard is not sent again.
     */
    @Test
    public void forceBackupSendsMediaAndContacts() throws Exception {
        ContactsProvider.serve();
        addContact("Ada Lovelace", "+44 20 7946 0018", "ada@example.org", StructuredPostal.TYPE_HOME, "12 St James's Square, London");
        addContact("Alan Turing", "+44 161 496 0321", "alan@example.org", StructuredPostal.TYPE_WORK, "Oxford Road, Manchester");
        addMedia(IMAGES, "a.jpg", 3000);
        addMedia(VIDEO, "c.mp4", 4000);
        app.application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100));
        pairFirstTime();

        forceBackup();
        waitFor(() -> server.events().contains("Sync end 0"));
        File vcard = new File(store, activity.getString(R.string.file_name_contacts));
        List<VCard> cards = Ezvcard.parse(vcard).all();
        assertEquals(2, cards.size());
        assertContact(cards.get(0), "Ada Lovelace", "+44 20 7946 0018", "ada@example.org");
        assertContact(cards.get(1), "Alan Turing", "+44 161 496 0321", "alan@example.org");
        // The vCard carries the home address, then the work address.
        assertEquals("12 St James's Square, London", cards.get(0).getAddresses().get(0).getStreetAddress());
        assertEquals("Oxford Road, Manchester", cards.get(1).getAddresses().get(1).getStreetAddress());

        awaitIdleSession();
        long sent = vcard.lastModified();
        forceBackup();
        waitFor(() -> server.events().contains("ReportError 4"));
        assertEquals(1, server.events().stream().filter("Sync end 0"::equals).count());
        assertEquals(sent, vcard.lastModified());
        assertTrue(vcard.delete());
        assertStored("a.jpg", "c.mp4");
    }

    /** Photos and a video chosen on the Share screen (paged grid, day headers) go to the PC. */
    @Test
    public void shareScreenSendsTheChosenMedia() throws Exception {
        addMedia(IMAGES, "a.jpg", 2000);
        addMedia(IMAGES, "b.jpg", 3000);
        addMedia(VIDEO, "c.mp4", 4000);
        addMedia(IMAGES, "d.jpg", 90_000);
        pairFirstTime();

        click(R.id.btn_share);
        // Newest day first: its header, d.jpg, the row's rest; the day before: header, c, b, a.
        waitFor(() -> activity.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildCount() == 9);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int cell : new int[]{1, 6, 8}) {
            grid.getChildAt(cell).performClick();
        }
        waitFor(() -> menu.findItem(R.id.item_share).isEnabled());
        menu.performIdentifierAction(R.id.item_share, 0);
        waitFor(() -> store.list().length == 3 && new File(store, "d.jpg").length() == 90_000
                && new File(store, "c.mp4").length() == 4000 && new File(store, "a.jpg").length() == 2000);
        assertStored("a.jpg", "c.mp4", "d.jpg");
    }

    /** The backup button, then OK in the force-backup warning it opens. */
    private void forceBackup() {
        click(R.id.btn_backup);
        waitFor(() -> nav.getCurrentDestination().getId() == R.id.warningForceBackupDialogFragment);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    /** A contact on the phone: its raw contact and its name, phone, e-mail and postal address rows. */
    private void addContact(String name, String phone, String email, int addressType, String address) {
        ContentResolver resolver = app.application.getContentResolver();
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        String[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, name}, {Phone.CONTENT_ITEM_TYPE, phone},
                {Email.CONTENT_ITEM_TYPE, email}, {StructuredPostal.CONTENT_ITEM_TYPE, address}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            values.put(ContactsContract.Data.MIMETYPE, row[0]);
            values.put(ContactsContract.Data.DATA1, row[1]);
            if (row[0].equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                values.put(ContactsContract.Data.DATA2, addressType);
            }
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    private static void assertContact(VCard card, String name, String phone, String email) {
        assertEquals(name, card.getFormattedName().getValue());
        assertEquals(phone, card.getTelephoneNumbers().get(0).getText());
        assertEquals(email, card.getEmails().get(0).getValue());
    }

    /**
     * The PC has files (91) and clipboard text (95) waiting; the box tells the phone. The files'
     * notification opens the Download list.
     */
    @Test
    public void filesAndClipboardFromThePc() throws Exception {
        Files.write(new File(outbox, "report.txt").toPath(), "hello from the pc".getBytes());
        Files.write(pcClipboard.toPath(), "pc clip".getBytes());
        pairFirstTime();

        DongleBox.get().sendFilesWaiting();
        File received = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                activity.getString(R.string.text_folder_name) + "/report.txt");
        waitFor(() -> outbox.list().length == 0 && received.length() == 17);
        assertEquals("hello from the pc", new String(Files.readAllBytes(received.toPath())));
        // Its notification opens the Download list, which shows the file.
        String done = activity.getString(R.string.message_copy_from_pc_complete_notification);
        NotificationManager notifications = app.application.getSystemService(NotificationManager.class);
        waitFor(() -> notifications.getActiveNotifications().length > 0 && done.equals(String.valueOf(
                notifications.getActiveNotifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT))));
        app.activity.newIntent(shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent());
        waitFor(() -> nav.getCurrentDestination().getId() == R.id.downloadFileListFragment
                && activity.findViewById(R.id.recycler) != null && ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() == 1);
        assertEquals("report.txt", ((TextView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0)
                .findViewById(R.id.item_file_name)).getText().toString());

        DongleBox.get().sendClipboardWaiting();
        ClipboardManager clipboard = app.application.getSystemService(ClipboardManager.class);
        waitFor(() -> clipboard.hasPrimaryClip() && "pc clip".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));
        assertEncrypted();
    }

    /**
     * The PC's clipboard text sent over Bluetooth LE by the box (DBA7, a first chunk and a last one
     * of 19 bytes) lands in the phone's clipboard.
     */
    @Test
    public void pcClipboardOverTheBox() throws Exception {
        pairFirstTime();
        String text = "Copied on the PC, sent over the box.";
        DongleBox.get().sendClipboardText(text);
        ClipboardManager clipboard = app.application.getSystemService(ClipboardManager.class);
        waitFor(() -> clipboard.hasPrimaryClip() && text.contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }

    /**
     * A PC key with a zero byte closing a middle chunk, which the box carries as it is: the phone
     * keeps that byte, so both sides derive the same secret and the shared text arrives.
     */
    @Test
    public void keyWithAZeroByteClosingAMiddleChunk() throws Exception {
        byte[] key = server.newKey();
        while (!zeroClosesAMiddleChunk(key)) {
            key = server.newKey();
        }
        pairFirstTime();
        app.activity.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared note"));
        waitFor(() -> storeHolds("shared note"));
        assertEncrypted();
    }

    /** Chunks of the key session: bytes 3-8, 9-14, ...; none may start FF (the box draws again). */
    private static boolean zeroClosesAMiddleChunk(byte[] key) {
        boolean zero = false;
        for (int i = 3; i < key.length; i += 6) {
            if (key[i] == (byte) 0xFF) {
                return false;
            }
            zero |= i + 5 < key.length && key[i + 5] == 0;
        }
        return zero;
    }

    /** First-time setup through the screens; the box names the PC (127.0.0.1). */
    private void pairFirstTime() {
        activity = app.start(new Intent(Intent.ACTION_MAIN));
        nav = Navigation.findNavController(activity, R.id.navFragment);
        waitFor(() -> nav.getCurrentDestination().getId() == R.id.initSetupFragment);
        app.run(Duration.ofSeconds(1));
        shadowOf(activity).clickMenuItem(R.id.button_right);
        waitFor(() -> nav.getCurrentDestination().getId() == R.id.confirmDialogFragment);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> nav.getCurrentDestination().getId() == R.id.mainFragment
                && activity.findViewById(R.id.btn_backup).isClickable());
    }

    /** A photo or video on the phone: a file in the camera folder and its MediaStore row. */
    private Uri addMedia(Uri table, String name, int size) throws Exception {
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        File file = new File(camera, name);
        Files.write(file.toPath(), content);
        long seconds = 1_700_000_000L + size;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, table == IMAGES ? "image/jpeg" : "video/mp4");
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.DATE_ADDED, seconds);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, seconds);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, seconds * 1000);
        return app.application.getContentResolver().insert(table, values);
    }

    /**
     * The PC holds exactly these camera files, each as the phone has it. Backup names a file
     * "name_id {tag}.ext"; a share keeps its name.
     */
    private void assertStored(String... names) throws Exception {
        File[] stored = store.listFiles();
        Arrays.sort(stored);
        assertEquals(names.length, stored.length);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], stored[i].getName().replaceFirst("_\\d+ \\{[^}]*}", ""));
            assertArrayEquals(names[i], Files.readAllBytes(new File(camera, names[i]).toPath()),
                    Files.readAllBytes(stored[i].toPath()));
        }
    }

    /**
     * Every connection ran under the secret of the key exchange: the PC read the phone's requests
     * only by decrypting them, so no plain text crossed the socket.
     */
    private void assertEncrypted() {
        assertTrue(server.connections(true) > 0);
        assertEquals(0, server.connections(false));
    }

    /** The session's task pool empties once its task has completed on the main thread. */
    private void awaitIdleSession() {
        Object session = ReflectionHelpers.getField(ReflectionHelpers.getField(app.service.get(), "mHost"), "pscSession");
        waitFor(() -> ((Collection<?>) ReflectionHelpers.getField(session, "mTaskPool")).isEmpty());
    }

    private boolean storeHolds(String text) {
        for (File file : store.listFiles()) {
            try {
                if (new String(Files.readAllBytes(file.toPath())).equals(text)) {
                    return true;
                }
            } catch (java.io.IOException e) {
                return false;
            }
        }
        return false;
    }

    private void click(int id) {
        waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).isClickable());
        activity.findViewById(id).performClick();
    }

    private void waitFor(BooleanSupplier condition) {
        assertTrue(app.runUntil(condition, Duration.ofSeconds(30)));
    }
}
