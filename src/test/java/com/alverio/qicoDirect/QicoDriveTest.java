package com.alverio.qicoDirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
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
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.alverio.qicoDirect.fragment.ContinueBackupCheckDialogFragment;
import com.alverio.qicoDirect.fragment.TaskViewModel;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.stubs.drive.LocalDocumentsProvider;
import com.alverio.qicoDirect.stubs.drive.MediaStoreProvider;
import com.alverio.qicoDirect.stubs.drive.ShadowDocumentsProvider;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * QicoDrive: the box reports a drive, the user picks its folder, and media, shared files and
 * clipboard text are copied into it, all from the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDocumentsProvider.class)
public class QicoDriveTest {
    private static final String PHONE = "Test phone";
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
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
    private AppRun run;
    private NavController nav;

    @Before
    public void setUp() throws Exception {
        System.setProperty("dongle.model", "qicoDrive_" + MAC);
        run = new AppRun();
        app = run.application;
        // This SDK never grants WRITE_EXTERNAL_STORAGE.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreProvider.serve();
        // A phone's camera folder; the media observer records only paths under /storage/emulated/.
        camera = new File(tmp.getRoot(), "storage/emulated/0/DCIM/Camera");
        camera.mkdirs();
        drive = tmp.newFolder("drive");
        photoA = addMedia(IMAGES, "a.jpg", "2023-05-01");
        addMedia(IMAGES, "b.jpg", "2023-05-02");
        addMedia(VIDEO, "c.mp4", "2023-05-03");

        activity = run.start(new Intent(Intent.ACTION_MAIN));
        nav = Navigation.findNavController(activity, R.id.navFragment);
        // First-time setup with the box (stubs/dongle), whose model number names a drive.
        await(() -> nav.getCurrentDestination().getId() == R.id.initSetupFragment);
        run.run(Duration.ofSeconds(1));
        shadowOf(activity).clickMenuItem(R.id.button_right);
        await(() -> nav.getCurrentDestination().getId() == R.id.confirmDialogFragment);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        await(() -> nav.getCurrentDestination().getId() == R.id.mainFragment);
        // The media sync on first start fills MyTable. The box's model number (180A/2A24) names a
        // drive: the drive state becomes 2 (attaching).
        await(() -> rows("MyTable") == 3 && PreferenceUtility.getQicoDriveAttached(app) == 2);
        assertEquals(MAC, PreferenceUtility.getQicoDriverMacAddress(app));
        run.stop();
        activity = run.start(new Intent(Intent.ACTION_MAIN));
        service = run.service.get();
        // A new process starts with the continue-backup check (TaskViewModel's first value).
        viewModel().setContinueBackup();
    }

    @After
    public void tearDown() {
        run.end();
        System.clearProperty("dongle.model");
    }

    @Test
    public void boxReportsDriveThenFolderPickedAndMediaBackedUp() throws Exception {
        attachDrive();
        File phone = new File(drive, "qico direct/" + PHONE);
        assertTrue(new File(phone, "Media files/.nomedia").isFile());
        assertTrue(new File(phone, "Share files/.nomedia").isFile());

        // The continue-backup dialog of the main screen: Yes backs everything up.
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
        await(() -> new File(today, "a.jpg").length() == new File(camera, "a.jpg").length());
        awaitIdleSession();

        // The main screen's share-text button sends the phone's clipboard.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "note for the drive"));
        activity.findViewById(R.id.btn_share_text).performClick();
        await(() -> today.list((dir, name) -> name.endsWith("_copyText")).length == 1);
        File text = today.listFiles((dir, name) -> name.endsWith("_copyText"))[0];
        await(() -> text.length() > 0);
        assertEquals("note for the drive", new String(Files.readAllBytes(text.toPath())));
    }

    /**
     * On the next start the main screen opens the folder picker for the drive the box named (state
     * 2); the user picks the drive's folder, and the drive is attached (state 3).
     */
    private void attachDrive() {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] picker = new Intent[1];
        await(() -> {
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.intent.getAction())) {
                picker[0] = started.intent;
            } else if (started != null) {
                // The main screen asks for WRITE_EXTERNAL_STORAGE on start; this SDK never grants it.
                shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
            }
            return picker[0] != null;
        });
        shadow.receiveResult(picker[0], Activity.RESULT_OK, new Intent().setData(LocalDocumentsProvider.serve(drive)));
        await(() -> PreferenceUtility.getQicoDriveAttached(app) == 3);
    }

    private void clickContinueBackup(int button) throws Exception {
        idle();
        Fragment navHost = activity.getSupportFragmentManager().findFragmentById(R.id.navFragment);
        DialogFragment dialog = (DialogFragment) navHost.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContinueBackupCheckDialogFragment).findFirst().get();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    private TaskViewModel viewModel() {
        ShareViewModule.ShareViewModelProvider provider = ReflectionHelpers.getField(activity, "shareViewModelProvider");
        return provider.get(TaskViewModel.class);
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

    private void await(BooleanSupplier condition) {
        assertTrue(run.runUntil(condition, Duration.ofSeconds(15)));
    }
}
