/*
 * Robolectric tests that check the app's resources against what its screens and helpers expect:
 * that each layout inflates and holds views of the right types under the ids the code looks up,
 * that the navigation graph has the expected start, destinations and actions, and that MIME types
 * and FileProvider URIs resolve for received files. In the layout test, a LayoutInflater factory
 * records each <fragment> tag into a map and an array that the assertions read. Each check call
 * therefore has to run before the assertions about the fragments it recorded.
 */
package com.alverio.qicoDirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavAction;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavGraphNavigator;
import androidx.navigation.NavInflater;
import androidx.navigation.NavigatorProvider;
import androidx.navigation.fragment.DialogFragmentNavigator;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alverio.qicoDirect.adapter.BottomSelectView;
import com.alverio.qicoDirect.utility.MimeTypesTools;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    /**
     * Package prefix; the fragment class names in the assertions below are written relative to it.
     */
    private static final String P = "com.alverio.qicoDirect.";

    @Test
    public void eachLayoutInflatesWithTheViewsItsScreenLooksUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Wraps the application in the theme its manifest declares, so layouts that resolve theme
        // attributes inflate as they would inside the app.
        Context context = new ContextThemeWrapper(app, app.getApplicationInfo().theme);
        // <fragment> tags need a hosting activity: record their class and id (and the host's graph)
        Map<Integer, String> fragments = new HashMap<>();
        // Index 0 receives the navGraph resource id and index 1 receives defaultNavHost as 1 or 0;
        // an array is used because the anonymous factory can only write into an effectively final
        // local.
        int[] navHost = new int[2];
        // A cloned inflater is used because a LayoutInflater accepts a factory only once, and the
        // shared instance from LayoutInflater.from may already have one.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context c, AttributeSet attrs) {
                // Returning null for every other tag lets the inflater create those views the
                // normal way.
                if (!"fragment".equals(name)) {
                    return null;
                }
                // An empty FrameLayout replaces the fragment, so the rest of the layout still
                // inflates and findViewById can reach the fragment's id.
                View view = new FrameLayout(c);
                String className = null;
                // Attributes are matched by resource id rather than by name, so the namespace
                // prefix written in the XML makes no difference.
                for (int i = 0; i < attrs.getAttributeCount(); i++) {
                    int attr = attrs.getAttributeNameResource(i);
                    if (attr == android.R.attr.id) {
                        // Reads the resolved @id reference; the view keeps View.NO_ID when the tag
                        // has no android:id.
                        view.setId(attrs.getAttributeResourceValue(i, 0));
                    } else if (attr == android.R.attr.name) {
                        className = attrs.getAttributeValue(i);
                    } else if (attr == R.attr.navGraph) {
                        navHost[0] = attrs.getAttributeResourceValue(i, 0);
                    } else if (attr == R.attr.defaultNavHost) {
                        navHost[1] = attrs.getAttributeBooleanValue(i, false) ? 1 : 0;
                    }
                }
                // Keyed by view id, so a fragment without an id is stored under View.NO_ID, and a
                // later fragment with the same key replaces the earlier entry.
                fragments.put(view.getId(), className);
                return view;
            }

            @Override
            public View onCreateView(String name, Context c, AttributeSet attrs) {
                return null;
            }
        });

        // Passing no ids only asserts that the layout inflates; here the call also records the nav
        // host fragment that the next three assertions read.
        check(inflater, R.layout.activity_initialize);
        assertEquals("androidx.navigation.fragment.NavHostFragment", fragments.get(R.id.navFragment));
        assertEquals(R.navigation.nav_graph, navHost[0]);
        assertEquals(1, navHost[1]);
        check(inflater, R.layout.main_v2_fragment, R.id.btn_download, Button.class, R.id.btn_backup, Button.class,
                R.id.btn_share, Button.class, R.id.btn_share_text, Button.class, R.id.btn_mira_cast, Button.class,
                R.id.toolbar, Toolbar.class);
        assertEquals(P + "fragment.TransferProgressFragment", fragments.get(R.id.transferProgress));
        // Checked by value, so the assertion holds whatever id, or none, that tag carries.
        assertTrue(fragments.containsValue(P + "fragment.BigBannerFragment"));
        check(inflater, R.layout.big_banner_fragment, R.id.imageViewSettings, ImageView.class,
                R.id.imageViewTextRecognition, ImageView.class, R.id.textViewNetwork, TextView.class,
                R.id.textViewPhoneStorage, TextView.class, R.id.progressBarPhoneStorage, ProgressBar.class);
        // Inflated attached to a RelativeLayout parent, and the returned view is that parent, so
        // the lookups run from it; check inflates unattached and is not used here.
        View bottomSelect = inflater.inflate(R.layout.bottom_select, new RelativeLayout(context), true);
        assertTrue(bottomSelect.findViewById(R.id.img_share) instanceof ImageView);
        assertTrue(bottomSelect.findViewById(R.id.img_delete) instanceof ImageView);
        check(inflater, R.layout.fragment_download_file_layout, R.id.toolbar, Toolbar.class,
                R.id.recycler, RecyclerView.class, R.id.refresh_layout, SwipeRefreshLayout.class,
                R.id.textViewEmptyFolder, TextView.class, R.id.bottom_select, BottomSelectView.class);
        check(inflater, R.layout.fragment_init, R.id.recycler_view, RecyclerView.class, R.id.toolbar, Toolbar.class);
        check(inflater, R.layout.fragment_init_connect_ble);
        check(inflater, R.layout.fragment_init_setup);
        View led = check(inflater, R.layout.fragment_led_setup, R.id.led_on_off_click, Switch.class,
                R.id.switch_click, Switch.class, R.id.led_off, TextView.class, R.id.setting_type, TextView.class,
                R.id.colorDisk, ColorPickerView.class, R.id.tabs, TabLayout.class, R.id.toolbar, Toolbar.class);
        // The inflated TabLayout must already hold exactly three tabs.
        assertEquals(3, ((TabLayout) led.findViewById(R.id.tabs)).getTabCount());
        check(inflater, R.layout.fragment_media_sync_progress, R.id.textViewMessage, TextView.class,
                R.id.progressBar, ProgressBar.class);
        check(inflater, R.layout.fragment_progress_bar, R.id.textViewMessage, TextView.class);
        check(inflater, R.layout.fragment_s_about, R.id.pc_name, TextView.class, R.id.app_version, TextView.class,
                R.id.forget, TextView.class, R.id.forget_layout, ConstraintLayout.class,
                R.id.device_name, TextView.class, R.id.bonding_click, TextView.class,
                R.id.mail_log_click, TextView.class, R.id.support_click, TextView.class,
                R.id.website_click, TextView.class, R.id.color_layout, ConstraintLayout.class,
                R.id.charging_first_layout, ConstraintLayout.class, R.id.color, TextView.class,
                R.id.color_click, TextView.class, R.id.charging_first_on_off_click, Switch.class,
                R.id.charging_first_desc, TextView.class, R.id.toolbar, Toolbar.class);
        check(inflater, R.layout.fragment_transfer_progress, R.id.upload_stop_layout, ConstraintLayout.class,
                R.id.progress_bar, ProgressBar.class, R.id.status_text, TextView.class);
        check(inflater, R.layout.item_file_layout, R.id.chk, CheckBox.class, R.id.file_type_icon, ImageView.class,
                R.id.content_layout, ConstraintLayout.class, R.id.item_file_name, TextView.class,
                R.id.item_file_length, TextView.class, R.id.item_file_createtime, TextView.class);
        check(inflater, R.layout.item_view_header, R.id.textViewDate, TextView.class, R.id.cb_select, CheckBox.class);
        check(inflater, R.layout.item_view_photo, R.id.imageView, ImageView.class, R.id.checkBox, CheckBox.class);
        check(inflater, R.layout.item_view_video, R.id.imageView, ImageView.class, R.id.checkBox, CheckBox.class,
                R.id.textViewDuration, TextView.class);
        check(inflater, R.layout.placeholser_item);
        check(inflater, R.layout.progress_item, R.id.progress_bar, ProgressBar.class);
        check(inflater, R.layout.share_fragment, R.id.imageViewDummy, ImageView.class,
                R.id.recyclerView, RecyclerView.class, R.id.swipeRefresh, SwipeRefreshLayout.class,
                R.id.toolbar, Toolbar.class);
    }

    /**
     * The varargs alternate an Integer view id and the Class expected for it, so an odd count
     * fails at i + 1. Each layout is inflated with a FrameLayout parent but unattached, so the
     * root gets that parent's layout params and is returned for further assertions.
     */
    private static View check(LayoutInflater inflater, int layout, Object... idsAndTypes) {
        View root = inflater.inflate(layout, new FrameLayout(inflater.getContext()), false);
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            View view = root.findViewById((Integer) idsAndTypes[i]);
            // The entry name, for example "btn_download", is used as the failure message so a
            // missing view is named instead of shown as a number.
            String name = root.getResources().getResourceEntryName((Integer) idsAndTypes[i]);
            assertNotNull(name, view);
            // Checked with isInstance, so a view whose class is a subclass of the expected type
            // also passes.
            assertTrue(name + " is a " + view.getClass(), ((Class<?>) idsAndTypes[i + 1]).isInstance(view));
        }
        return root;
    }

    @Test
    public void navigationGraphStartsAtMainAndResolvesEveryActionTheCodeTakes() {
        Context context = RuntimeEnvironment.getApplication();
        // A set-up FragmentActivity is needed only for the FragmentManager that the fragment
        // navigators take.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The provider is built by hand with a navigator for each element type the graph uses
        // (navigation, fragment and dialog), because NavInflater looks up a navigator for every
        // element it inflates.
        NavigatorProvider provider = new NavigatorProvider();
        provider.addNavigator(new NavGraphNavigator(provider));
        provider.addNavigator(new FragmentNavigator(context, activity.getSupportFragmentManager(), 1));
        provider.addNavigator(new DialogFragmentNavigator(context, activity.getSupportFragmentManager()));
        NavGraph graph = new NavInflater(context, provider).inflate(R.navigation.nav_graph);

        assertEquals(R.id.mainFragment, graph.getStartDestination());
        // Pairs of destination id and class name relative to P, 29 pairs in all.
        Object[] destinations = {
                R.id.mainFragment, "fragment.MainFragment",
                R.id.initSetupFragment, "fragment.InitSetupFragment",
                R.id.settingsAboutFragment, "fragment.SettingsAboutFragment",
                R.id.ledSetupFragment, "fragment.LedSetupFragment",
                R.id.downloadFileListFragment, "fragment.DownloadFileListFragment",
                R.id.shareFragment, "fragment.mixed_share.ShareFragment",
                R.id.permissionReadExternalStorageFragment, "permission.PermissionReadExternalStorageFragment",
                R.id.permissionReadContactsFragment, "permission.PermissionReadContactsFragment",
                R.id.permissionAccessCoarseLocationFragment, "permission.PermissionAccessCoarseLocationFragment",
                R.id.progressBarFragment, "fragment.ProgressBarDialogFragment",
                R.id.confirmDialogFragment, "fragment.ConfirmDialogFragment",
                R.id.notificationBlockDialogFragment, "fragment.NotificationBlockDialogFragment",
                R.id.locationServicesDialogFragment, "fragment.LocationServicesDialogFragment",
                R.id.fileNotTransferredWarningDialogFragment, "fragment.FileNotTransferredWarningDialogFragment",
                R.id.connectWiFiWarningDialogFragment, "fragment.ConnectWiFiWarningDialogFragment",
                R.id.shareWarningDialogFragment, "fragment.ShareWarningDialogFragment",
                R.id.bleShareFailDialogFragment, "fragment.BleShareFailDialogFragment",
                R.id.fileServerNotReadyWarningDialogFragment, "fragment.FileServerNotReadyWarningDialogFragment",
                R.id.isChargingFirstDialogFragment, "fragment.IsChargingFirstDialogFragment",
                R.id.phoneBatteryLevelTooLowDialogFragment, "fragment.PhoneBatteryLevelTooLowDialogFragment",
                R.id.phoneBatteryTooHotDialogFragment, "fragment.PhoneBatteryTooHotDialogFragment",
                R.id.warningForceBackupDialogFragment, "fragment.WarningForceBackupDialogFragment",
                R.id.reopenBluetoothDialogFragment, "fragment.ReopenBluetoothDialogFragment",
                R.id.miraCastGuideDialogFragment, "fragment.MiraCastGuideDialogFragment",
                R.id.continueBackupCheckDialogFragment, "fragment.ContinueBackupCheckDialogFragment",
                R.id.qicoReaderAttachedDialogFragment, "fragment.QicoReaderAttachedDialogFragment",
                R.id.forgetDeviceDialogFragment, "fragment.ForgetDeviceDialogFragment",
                R.id.fileDeleteConFirmDialogFragment, "fragment.FileDeleteConFirmDialogFragment",
                R.id.fileTypeNotSupportWarningDialogFragment, "fragment.FileTypeNotSupportWarningDialogFragment"};
        int count = 0;
        for (NavDestination ignored : graph) {
            count++;
        }
        // Iterating a NavGraph yields its direct children; together with each listed id being
        // found below, this count means the graph holds exactly the listed destinations.
        assertEquals(29, count);
        for (int i = 0; i < destinations.length; i += 2) {
            NavDestination node = graph.findNode((Integer) destinations[i]);
            String className = (String) destinations[i + 1];
            // A name ending in DialogFragment must be a dialog destination and anything else a
            // fragment destination; for example progressBarFragment maps to
            // ProgressBarDialogFragment and is therefore cast as a dialog. A destination declared
            // with the other element type fails on the cast.
            if (className.endsWith("DialogFragment")) {
                assertEquals(P + className, ((DialogFragmentNavigator.Destination) node).getClassName());
            } else {
                assertEquals(P + className, ((FragmentNavigator.Destination) node).getClassName());
            }
        }

        // each action as action_<from>_to_<to>
        int[] actions = {
                R.id.action_mainFragment_to_initSetupFragment,
                R.id.action_mainFragment_to_permissionReadExternalStorageFragment,
                R.id.action_mainFragment_to_permissionReadContactsFragment,
                R.id.action_mainFragment_to_permissionAccessCoarseLocationFragment,
                R.id.action_mainFragment_to_downloadFileListFragment,
                R.id.action_mainFragment_to_settingsAboutFragment,
                R.id.action_mainFragment_to_shareFragment,
                R.id.action_mainFragment_to_fileNotTransferredWarningDialogFragment,
                R.id.action_mainFragment_to_connectWiFiWarningDialogFragment,
                R.id.action_mainFragment_to_shareWarningDialogFragment,
                R.id.action_mainFragment_to_bleShareFailDialogFragment,
                R.id.action_mainFragment_to_fileServerNotReadyWarningDialogFragment,
                R.id.action_mainFragment_to_isChargingFirstDialogFragment,
                R.id.action_mainFragment_to_phoneBatteryLevelTooLowDialogFragment,
                R.id.action_mainFragment_to_phoneBatteryTooHotDialogFragment,
                R.id.action_mainFragment_to_warningForceBackupDialogFragment,
                R.id.action_mainFragment_to_reopenBluetoothDialogFragment,
                R.id.action_mainFragment_to_miraCastGuideDialogFragment,
                R.id.action_mainFragment_to_continueBackupCheckDialogFragment,
                R.id.action_mainFragment_to_qicoReaderAttachedDialogFragment,
                R.id.action_initSetupFragment_to_progressBarFragment,
                R.id.action_initSetupFragment_to_confirmDialogFragment,
                R.id.action_initSetupFragment_to_notificationBlockDialogFragment,
                R.id.action_initSetupFragment_to_locationServicesDialogFragment,
                R.id.action_initSetupFragment_to_fileNotTransferredWarningDialogFragment,
                R.id.action_settingsAboutFragment_to_ledSetupFragment,
                R.id.action_settingsAboutFragment_to_forgetDeviceDialogFragment,
                R.id.action_downloadFileListFragment_to_fileDeleteConFirmDialogFragment,
                R.id.action_downloadFileListFragment_to_fileTypeNotSupportWarningDialogFragment};
        for (int action : actions) {
            // The source and target come from the action's own name. For example
            // "action_mainFragment_to_initSetupFragment" loses its "action_" prefix and splits on
            // "_to_" into "mainFragment" and "initSetupFragment", so this works only for ids that
            // follow that pattern.
            String[] ends = context.getResources().getResourceEntryName(action).substring("action_".length()).split("_to_");
            // The action is looked up on its source destination, so an action declared on another
            // node does not satisfy the assertion.
            NavAction navAction = graph.findNode(id(context, ends[0])).getAction(action);
            assertNotNull(ends[0] + " -> " + ends[1], navAction);
            assertEquals(ends[1], id(context, ends[1]), navAction.getDestinationId());
        }
    }

    private static int id(Context context, String name) {
        // Returns 0 when no id resource has that name, and findNode(0) then yields null.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    @Test
    public void receivedFilesGetTheirMimeTypeAndASharedUri() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's MimeTypeMap knows no extension: the types come from R.xml.minetype
        assertEquals("application/pdf", MimeTypesTools.getMimeType(context, "/sdcard/Download/Report.PDF"));
        assertEquals("video/x-matroska", MimeTypesTools.getMimeType(context, "clip.mkv"));
        // An extension absent from the table falls back to the wildcard type rather than null.
        assertEquals("*/*", MimeTypesTools.getMimeType(context, "notes.unknown"));

        // as on a phone: the public Download folder lies in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The app's folder, named by a string resource, inside the public Download directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                context.getString(R.string.text_folder_name));
        String authority = context.getString(R.string.authority_file_provider);
        // getUriForFile throws when no path configured for the provider contains the file, so
        // reaching the assertion shows that the provider covers this folder; the file itself does
        // not need to exist.
        Uri download = FileProvider.getUriForFile(context, authority, new File(folder, "a.txt"));
        assertEquals(authority, download.getAuthority());
        // Same check for a log archive under a psc folder in the cache directory.
        Uri log = FileProvider.getUriForFile(context, authority, new File(new File(context.getCacheDir(), "psc"), "log.zip"));
        assertEquals(authority, log.getAuthority());
    }
}
