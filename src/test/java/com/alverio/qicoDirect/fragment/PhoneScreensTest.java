/*
 * Runs the whole app under Robolectric with native graphics. Tests drive MainActivity by clicks,
 * menu actions, dialog buttons and hand-built touch events, then check views, started intents and
 * files. Each test stores its fixtures first, such as MediaStore rows, a box row or files in
 * Downloads. It then calls startApp, which clears FileProvider's cached roots, records pairing and
 * confirmation, starts the activity through AppRun and answers the backup prompt. Background work
 * runs on real threads, so waitFor alternates real sleeps with advancing the main looper, for up
 * to ten seconds. tearDown ends the AppRun after each test.
 */
package com.alverio.qicoDirect.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alverio.qicoDirect.AppRun;
import com.alverio.qicoDirect.BackupFileService;
import com.alverio.qicoDirect.MainActivity;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.database.BoxDataEntity;
import com.alverio.qicoDirect.database.BoxRepository;
import com.alverio.qicoDirect.stubs.drive.MediaStoreProvider;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The screens whose jobs stay on the phone, reached from the main screen as the user does: the
 * Share screen over the phone's MediaStore, the Download list over Downloads/<folder>, and
 * Settings/About.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScreensTest {
    /**
     * This is the application that preferences and fixtures are written to, and whose intent
     * queues the tests read through shadowOf(app).
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The phone (set up before a test stores anything); the app starts in startApp. */
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        // Runs after each test, whether it passed or failed.
        run.end();
    }
    /**
     * Set only by startApp. view, menu and nav all read through it, so they cannot be used before
     * startApp.
     */
    private MainActivity activity;

    @Test
    public void shareScreenPagesThePhonesMediaByDayAndSharesTheSelection() throws Exception {
        // Set up before startApp, together with the preference below, so the app finds both when
        // it launches.
        MediaStoreProvider.serve();
        // The QicoDrive folder was picked: the share button works without the box.
        PreferenceUtility.setQicoDriveAttached(app, 3);
        startApp();
        assertTrue(view(R.id.btn_share).isClickable());
        view(R.id.btn_share).performClick();
        // imageViewDummy is checked as INVISIBLE further down once the grid holds media, so seeing
        // it VISIBLE here marks the Share screen with no media yet.
        waitFor(() -> view(R.id.imageViewDummy) != null && view(R.id.imageViewDummy).getVisibility() == View.VISIBLE);

        // Three photos on 2024-01-01 and a video of 65 s the day before; pull to refresh finds them.
        long day = 1_704_103_200L;
        for (int i = 0; i < 3; i++) {
            // dateAdded is in seconds, so the three photos lie 0, 10 and 20 s after the day's
            // start.
            addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "p" + i + ".png", day + i * 10);
        }
        // 86_400 seconds earlier puts the video on the previous day, which the grid shows as
        // 2023/Dec/31.
        Uri video = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", day - 86_400);
        // 65000 ms is the duration that the video cell later shows as 00:01:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        // The sync the screen started has ended.
        waitFor(() -> PreferenceUtility.checkMediaInitFlag(app));
        idle();
        // The refresh listener is called directly; see pull.
        pull(view(R.id.swipeRefresh));
        RecyclerView grid = (RecyclerView) view(R.id.recyclerView);
        // These are grid positions. 0 is the first day's header, 1 to 3 its photos, and 4 fills
        // that day to four columns. 5 is the second day's header and 6 is the video.
        int[] media = {1, 2, 3, 6};
        // Each media cell's picture must reach width 256, which per thumbnail means a loaded
        // thumbnail and not the placeholder.
        waitFor(() -> grid.getChildCount() == 7 && Arrays.stream(media).allMatch(cell -> thumbnail(grid.getChildAt(cell)) == 256));
        assertEquals(View.INVISIBLE, view(R.id.imageViewDummy).getVisibility());
        assertEquals("2024/Jan/01", text(grid.getChildAt(0), R.id.textViewDate));
        assertEquals("2023/Dec/31", text(grid.getChildAt(5), R.id.textViewDate));
        assertEquals("00:01:05", text(grid.getChildAt(6), R.id.textViewDuration));
        // Nothing is selected yet, so the share item is disabled.
        assertFalse(shareMenu().isEnabled());

        // One photo, then its whole day through the header; back clears the selection.
        grid.getChildAt(2).performClick();
        waitFor(() -> shareMenu().isEnabled());
        // The header's box selects every cell of its day, so cells 1 and 3 become checked although
        // only 2 was tapped. The other day's video at cell 6 stays unchecked.
        grid.getChildAt(0).findViewById(R.id.cb_select).performClick();
        waitFor(() -> checked(grid.getChildAt(1)) && checked(grid.getChildAt(3)));
        CheckBox header = grid.getChildAt(0).findViewById(R.id.cb_select);
        assertTrue(header.isChecked());
        // With its whole day selected, the header's text becomes the deselect action.
        assertEquals(app.getString(R.string.action_deselect), header.getText());
        assertFalse(checked(grid.getChildAt(6)));
        // Back leaves for the main screen. Reopening Share below shows every media cell unchecked
        // and share disabled.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> view(R.id.btn_share) != null);

        activity.findViewById(R.id.btn_share).performClick();
        waitFor(() -> view(R.id.recyclerView) != null && ((RecyclerView) view(R.id.recyclerView)).getChildCount() == 7);
        RecyclerView again = (RecyclerView) view(R.id.recyclerView);
        for (int cell : media) {
            assertFalse(checked(again.getChildAt(cell)));
        }
        assertFalse(shareMenu().isEnabled());
        again.getChildAt(6).performClick();
        waitFor(() -> shareMenu().isEnabled());
        choose(R.id.item_share);
        waitFor(() -> view(R.id.btn_share) != null);
        // Started services queue up in order, and the loop discards those with other actions until
        // it reaches the share action.
        Intent intent = shadowOf(app).getNextStartedService();
        while (!"com.alverio.psc.action_share_db".equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedService();
        }
        assertEquals(BackupFileService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void settingsShowTheBoxAndVersionAndMailTheLog() throws Exception {
        // The stored box and its model, as the last link with it left them.
        BoxDataEntity box = new BoxDataEntity();
        // Stored before startApp, so Settings can read this name as the device name.
        box.setBoxName("Desk box");
        box.setMacAddress("00:11:22:33:44:55");
        new BoxRepository(app).insert(box);
        // The model flag is set before launch, alongside the box row.
        PreferenceUtility.setModel2640Flag(app, true);
        startApp();
        activity.findViewById(R.id.imageViewSettings).performClick();
        // Waits until the field equals the stored name, not merely until the view exists.
        waitFor(() -> view(R.id.device_name) != null && "Desk box".equals(((TextView) view(R.id.device_name)).getText().toString()));

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The text is "V", the versionName, then the versionCode in parentheses. Both are read
        // from the package manager, so the check follows whatever the build sets.
        assertEquals("V" + info.versionName + "(" + info.versionCode + ")", ((TextView) view(R.id.app_version)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.charging_first_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.charging_first_desc).getVisibility());
        // Each click flips the static SettingsAboutFragment.isChargingFirst. Turning it on also
        // shows the description.
        view(R.id.charging_first_on_off_click).performClick();
        assertTrue(SettingsAboutFragment.isChargingFirst);
        assertEquals(View.VISIBLE, view(R.id.charging_first_desc).getVisibility());
        view(R.id.charging_first_on_off_click).performClick();
        assertFalse(SettingsAboutFragment.isChargingFirst);

        // The log goes to the log mailbox as an attachment the FileProvider serves.
        view(R.id.mail_log_click).performClick();
        // getNextStartedActivity pops intents in start order, so each click is followed by reading
        // its own intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.getString(R.string.text_link_log_mailbox), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getString(R.string.authority_file_provider), log.getAuthority());
        // Opening the stream through the content resolver shows the FileProvider serves the file,
        // and a first byte other than -1 shows the file is not empty.
        try (InputStream in = app.getContentResolver().openInputStream(log)) {
            assertTrue(in.read() >= 0);
        }

        view(R.id.support_click).performClick();
        Intent support = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, support.getAction());
        assertEquals("mailto:" + app.getString(R.string.text_link_support_mailbox), support.getDataString());
        view(R.id.website_click).performClick();
        Intent website = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(app.getString(R.string.text_link_website_tutorial), website.getDataString());

        // The toolbar's up arrow returns to the main screen.
        Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        // The up arrow has no id, so every ImageButton child of the toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        waitFor(() -> view(R.id.btn_share) != null);
    }

    @Test
    @Config(qualifiers = "xxhdpi") // a phone's density: the rows' check box area lies in raw pixels
    public void downloadListOpensSharesAndDeletesTheReceivedFiles() throws Exception {
        // Makes getExternalStoragePublicDirectory resolve inside the external storage directory,
        // where the test can create the folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                app.getString(R.string.text_folder_name));
        // mkdirs returns false when the folder already exists, so this also checks the test starts
        // without it.
        assertTrue(folder.mkdirs());
        String[] names = {"report.pdf", "clip.mkv", "notes.unknown", "list.txt", "old.txt"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(folder, names[i]);
            // Sizes grow as 1500 × (i + 1). report.pdf holds 1500 bytes, which its row shows as "1
            // KB".
            Files.write(file.toPath(), new byte[1500 * (i + 1)]);
            // Each file is 86_400_000 ms (one day) older than the one before, so newest first
            // matches the array order.
            assertTrue(file.setLastModified(1_700_000_000_000L - i * 86_400_000L));
        }
        startApp();
        activity.findViewById(R.id.btn_download).performClick();
        waitFor(() -> view(R.id.recycler) != null && ((RecyclerView) view(R.id.recycler)).getChildCount() == 5);
        RecyclerView list = (RecyclerView) view(R.id.recycler);

        // Newest first, with type icon, size and date.
        assertEquals(Arrays.asList(names), rowNames(list));
        View report = list.getChildAt(0);
        assertEquals("PDF", report.findViewById(R.id.file_type_icon).getContentDescription());
        assertEquals("1 KB", text(report, R.id.item_file_length));
        // Formats the expected date with the default locale, so it matches the row text whatever
        // locale the test runs in.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                .format(new Date(1_700_000_000_000L)), text(report, R.id.item_file_createtime));

        // A tap opens the file through the FileProvider with its type; with no app for it, the
        // warning shows.
        shadowOf(app).checkActivities(true);
        // Row 2 is notes.unknown. Nothing can open it, so the tap ends on the warning dialog.
        tap(list, 2, 50, 50);
        waitFor(() -> nav().getCurrentDestination().getId() == R.id.fileTypeNotSupportWarningDialogFragment);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> nav().getCurrentDestination().getId() == R.id.downloadFileListFragment);
        // Registers a viewer for application/pdf, so the intent for report.pdf resolves and gets
        // recorded.
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.PdfActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        tap(list, 0, 50, 50);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(app.getString(R.string.authority_file_provider), open.getData().getAuthority());
        // The receiving app needs read permission on the FileProvider URI, and this flag grants
        // it.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Switched off again, so later intents such as the share chooser are recorded without
        // needing a handler.
        shadowOf(app).checkActivities(false);

        // A swipe to the left deletes the last row; a file that arrives shows on pull to refresh.
        swipeLeft(list, 4);
        waitFor(() -> !new File(folder, "old.txt").exists() && list.getChildCount() == 4);
        Files.write(new File(folder, "new.txt").toPath(), new byte[10]);
        pull(view(R.id.refresh_layout));
        waitFor(() -> list.getChildCount() == 5);
        // new.txt is the newest file, so it now heads the list.
        assertEquals("new.txt", rowNames(list).get(0));

        // Select mode: select all, unselect all, then a drag from the second row over the next two.
        choose(R.id.item_select);
        waitFor(() -> view(R.id.bottom_select).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.chk).getVisibility());
        choose(R.id.item_selectall);
        // Select all reaches even the last row.
        assertTrue(((CheckBox) list.getChildAt(4).findViewById(R.id.chk)).isChecked());
        assertTrue(menu().findItem(R.id.item_unselectall).isVisible());
        choose(R.id.item_unselectall);
        // With nothing selected, the share button is disabled.
        assertFalse(view(R.id.img_share).isEnabled());
        // The drag starts on row 1 and ends in row 3, so rows 1 to 3 are checked and three files
        // are shared.
        drag(list, 1, 3);
        waitFor(() -> view(R.id.img_share).isEnabled());
        assertEquals(Arrays.asList(false, true, true, true, false), rowChecks(list));
        view(R.id.img_share).performClick();
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, streams.size());
        assertEquals(app.getString(R.string.authority_file_provider), streams.get(0).getAuthority());
        // Sharing ends select mode, so the bottom bar is hidden.
        assertEquals(View.GONE, view(R.id.bottom_select).getVisibility());

        // Cancel leaves select mode; delete asks first.
        choose(R.id.item_select);
        choose(R.id.item_cancel);
        waitFor(() -> view(R.id.bottom_select).getVisibility() == View.GONE);
        choose(R.id.item_select);
        choose(R.id.item_selectall);
        view(R.id.img_delete).performClick();
        waitFor(() -> nav().getCurrentDestination().getId() == R.id.fileDeleteConFirmDialogFragment);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> view(R.id.textViewEmptyFolder).getVisibility() == View.VISIBLE);
        // Confirming deleted every file, so the folder is empty and the empty-folder text shows.
        assertEquals(0, folder.list().length);
    }

    private static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.item_file_name));
        }
        return names;
    }

    private static List<Boolean> rowChecks(RecyclerView list) {
        List<Boolean> checks = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            checks.add(((CheckBox) list.getChildAt(i).findViewById(R.id.chk)).isChecked());
        }
        return checks;
    }

    /** A finger put down on a row at (x, y) of the row and lifted there. */
    private static void tap(RecyclerView list, int row, float x, float y) throws Exception {
        // y is relative to the row: its top is added, so (50, 50) lands 50 px inside the row.
        float top = list.getChildAt(row).getTop();
        touch(list, MotionEvent.ACTION_DOWN, x, top + y);
        touch(list, MotionEvent.ACTION_UP, x, top + y);
        idle();
    }

    private static void swipeLeft(RecyclerView list, int row) throws Exception {
        // 40 px below the row's top keeps the finger on that row.
        float y = list.getChildAt(row).getTop() + 40;
        int width = list.getWidth();
        touch(list, MotionEvent.ACTION_DOWN, width - 20, y);
        // Moves in 20 px steps from near the right edge to minus half the width, so the finger
        // travels about one and a half widths to the left.
        for (int x = width - 30; x >= -width / 2; x -= 20) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, -width / 2f, y);
    }

    /** In select mode, a finger put down on the check box area of one row and dragged down to another. */
    private static void drag(RecyclerView list, int from, int to) throws Exception {
        // Starts 90 px below the row's top at x = 40; the test's xxhdpi density puts this inside
        // the check box area.
        float y = list.getChildAt(from).getTop() + 90;
        touch(list, MotionEvent.ACTION_DOWN, 40, y);
        // A 2 px sideways, 1 px down move comes first, before the 10 px steps.
        touch(list, MotionEvent.ACTION_MOVE, 42, y + 1);
        // The drag ends 50 px into the target row, so that row counts as reached.
        float end = list.getChildAt(to).getTop() + 50;
        for (float at = y + 10; at < end; at += 10) {
            touch(list, MotionEvent.ACTION_MOVE, 42, at);
        }
        touch(list, MotionEvent.ACTION_MOVE, 42, end);
        touch(list, MotionEvent.ACTION_UP, 42, end);
        idle();
    }

    /**
     * Shared by all touch events. Each ACTION_DOWN resets it, so the moves and the up of one
     * gesture report the same down time.
     */
    private static long downTime;

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // The event is built with meta state 0 and the gesture's down time.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    /**
     * Starts the app on a paired phone with its service (AppRun); intents started to the service
     * stay with Robolectric for the test to read. The first main screen of a run asks whether to
     * continue the drive backup: No.
     */
    private void startApp() throws Exception {
        // FileProvider keeps the roots it read per process: this test's process has its own folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Both records are stored before the activity starts, so the launch finds them.
        PreferenceUtility.setPairRecord(app);
        PreferenceUtility.setConfirmed(app);
        activity = run.start(new Intent(app, MainActivity.class));
        // press waits for the dialog before clicking, so it can follow the start directly.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> nav().getCurrentDestination().getId() == R.id.mainFragment);
    }

    /** A button of the dialog on screen. */
    private static void press(int which) throws InterruptedException {
        // Both the AndroidX and the platform AlertDialog are handled; a dialog of any other type
        // fails the cast.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
    }

    private Uri addMedia(Uri table, String name, long dateAdded) throws Exception {
        // Writes a real 64×64 PNG into the app's files folder, so the row's DATA path points at an
        // image the thumbnail loader can decode.
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // DATE_ADDED and DATE_MODIFIED both take the given seconds, and SIZE takes the file's
        // length. The returned URI is the new row's, which the video's metadata is keyed on.
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateAdded);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return app.getContentResolver().insert(table, values);
    }

    /** The width of the cell's picture: Glide's thumbnails are 256 wide, its placeholder is not. */
    private static int thumbnail(View cell) {
        ImageView image = cell.findViewById(R.id.imageView);
        // Returns 0 when the drawable is null or not a BitmapDrawable.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static boolean checked(View cell) {
        // Share-grid cells use R.id.checkBox; download rows use R.id.chk, as in rowChecks.
        return ((CheckBox) cell.findViewById(R.id.checkBox)).isChecked();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps a toolbar item, which must be shown and enabled. */
    private void choose(int id) throws InterruptedException {
        // Idling first reads the menu after pending updates; idling after lets the action's
        // effects run.
        idle();
        MenuItem item = menu().findItem(id);
        // Fails at once when the item is hidden or disabled.
        assertTrue(item.isVisible() && item.isEnabled());
        menu().performIdentifierAction(id, 0);
        idle();
    }

    private MenuItem shareMenu() {
        return menu().findItem(R.id.item_share);
    }

    private Menu menu() {
        // Reads the toolbar's menu on every call, since its items change with the screen and the
        // mode.
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private NavController nav() {
        return Navigation.findNavController(activity, R.id.navFragment);
    }

    /**
     * What a pull on the list does: the refresh listener runs (the spinner's end-of-pull animation
     * that calls it only advances on a drawn screen, which Robolectric does not draw).
     */
    private static void pull(View view) throws Exception {
        // mListener is private, so it is read by reflection; the screen must already have set the
        // listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    /** Background work runs on real threads: real time passes beside the main looper's clock. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each wait. Each miss sleeps 20 ms of real time and
        // advances the looper by 50 ms, failing with "timed out" after 10 s of real time.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        // The sleep gives background threads real time, and idleFor then runs main-looper tasks
        // due within the next 50 ms of the looper's clock.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
