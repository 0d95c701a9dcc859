package com.alverio.qicoDirect.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alverio.qicoDirect.BackupFileService;
import com.alverio.qicoDirect.MainActivity;
import com.alverio.qicoDirect.MediaStoreProvider;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.database.BackupDatabase;
import com.alverio.qicoDirect.database.BoxDataEntity;
import com.alverio.qicoDirect.database.BoxDatabase;
import com.alverio.qicoDirect.database.BoxRepository;
import com.alverio.qicoDirect.fragment.mixed_share.MixedShareViewDatabase;
import com.alverio.qicoDirect.taskdb.TaskDatabase;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @After
    public void closeDatabases() throws Exception {
        Object[] singletons = {BoxDatabase.class, "instance", BackupDatabase.class, "INSTANCE",
                MixedShareViewDatabase.class, "mInstance", TaskDatabase.class, "mInstance"};
        for (int i = 0; i < singletons.length; i += 2) {
            Field field = ((Class<?>) singletons[i]).getDeclaredField((String) singletons[i + 1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void shareScreenPagesThePhonesMediaByDayAndSharesTheSelection() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The QicoDrive folder was picked: the share button works without the box.
        PreferenceUtility.setQicoDriveAttached(app, 3);
        startApp();
        activity.findViewById(R.id.btn_share).performClick();
        waitFor(() -> view(R.id.imageViewDummy) != null && view(R.id.imageViewDummy).getVisibility() == View.VISIBLE);

        // Three photos on 2024-01-01 and a video of 65 s the day before; pull to refresh finds them.
        long day = 1_704_103_200L;
        for (int i = 0; i < 3; i++) {
            addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "p" + i + ".png", day + i * 10);
        }
        Uri video = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", day - 86_400);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        // The sync the screen started has ended.
        waitFor(() -> PreferenceUtility.checkMediaInitFlag(app));
        idle();
        pull(view(R.id.swipeRefresh));
        RecyclerView grid = (RecyclerView) view(R.id.recyclerView);
        int[] media = {1, 2, 3, 6};
        waitFor(() -> grid.getChildCount() == 7 && Arrays.stream(media).allMatch(cell -> thumbnail(grid.getChildAt(cell)) == 256));
        assertEquals(View.INVISIBLE, view(R.id.imageViewDummy).getVisibility());
        assertEquals("2024/Jan/01", text(grid.getChildAt(0), R.id.textViewDate));
        assertEquals("2023/Dec/31", text(grid.getChildAt(5), R.id.textViewDate));
        assertEquals("00:01:05", text(grid.getChildAt(6), R.id.textViewDuration));
        assertFalse(shareMenu().isEnabled());

        // One photo, then its whole day through the header; back clears the selection.
        grid.getChildAt(2).performClick();
        waitFor(() -> shareMenu().isEnabled());
        grid.getChildAt(0).findViewById(R.id.cb_select).performClick();
        waitFor(() -> checked(grid.getChildAt(1)) && checked(grid.getChildAt(3)));
        CheckBox header = grid.getChildAt(0).findViewById(R.id.cb_select);
        assertTrue(header.isChecked());
        assertEquals(app.getString(R.string.action_deselect), header.getText());
        assertFalse(checked(grid.getChildAt(6)));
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
        assertTrue(menu().performIdentifierAction(R.id.item_share, 0));
        waitFor(() -> view(R.id.btn_share) != null);
        Intent intent = shadowOf(app).getNextStartedService();
        while (!"com.alverio.psc.action_share_db".equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedService();
        }
        assertEquals(BackupFileService.class.getName(), intent.getComponent().getClassName());
    }

    private void startApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceUtility.setPairRecord(app);
        PreferenceUtility.setConfirmed(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service MainActivity binds; Robolectric does not create it on its own.
        Robolectric.buildService(BackupFileService.class).create();
        // The first main screen of a run asks whether to continue the drive backup.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> nav().getCurrentDestination().getId() == R.id.mainFragment);
    }

    private Uri addMedia(Uri table, String name, long dateAdded) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateAdded);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return app.getContentResolver().insert(table, values);
    }

    /** The width of the cell's picture: Glide's thumbnails are 256 wide, its placeholder is not. */
    private static int thumbnail(View cell) {
        ImageView image = cell.findViewById(R.id.imageView);
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static boolean checked(View cell) {
        return ((CheckBox) cell.findViewById(R.id.checkBox)).isChecked();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private android.view.MenuItem shareMenu() {
        return menu().findItem(R.id.item_share);
    }

    private android.view.Menu menu() {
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
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    /** Background work runs on real threads: real time passes beside the main looper's clock. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
