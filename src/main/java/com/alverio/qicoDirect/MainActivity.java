/*
 * Hosts the app's navigation screen and moves the user through permission, pairing and sharing
 * flows. onCreate takes its view models from injected providers, then observes permission,
 * media-sync, new-intent and download-page LiveData. Each of those observers pops the
 * NavController back to mainFragment and then goes on to a setup, permission or download
 * destination. Share intents that arrive at launch or through onNewIntent are read in
 * handleReceiveIntent and split by action and MIME type. They are passed to BackupFileService as
 * database entries, a link or plain text, while the service stays bound from onStart to onStop and
 * permission flags are re-read on every onResume.
 */
package com.alverio.qicoDirect;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.facebook.stetho.Stetho;
import com.alverio.qicoDirect.database.BoxDataViewModel;
import com.alverio.qicoDirect.database.BoxDataViewModule;
import com.alverio.qicoDirect.database.PhoneDataEntity;
import com.alverio.qicoDirect.fragment.CommonSettingsViewModel;
import com.alverio.qicoDirect.fragment.ServiceConnectorSharedViewModel;
import com.alverio.qicoDirect.fragment.TaskStatusViewModel;
import com.alverio.qicoDirect.fragment.TaskViewModel;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.fragment.mixed_share.MediaSyncViewModel;
import com.alverio.qicoDirect.fragment.mixed_share.MixedSyncMediaStoreAsyncTask;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.notification.NotificationAccessService;
import com.alverio.qicoDirect.permission.PermissionViewModel;
import com.alverio.qicoDirect.utility.NetworkUtility;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity {

    private static class MimeTypeConstant {
        private static final String MINE_TYPE_IMAGE = "image/";
        private static final String MINE_TYPE_VIDEO = "video/";
        private static final String MINE_TYPE_TEXT = "text/";
        private static final String MINE_TYPE_APPLICATION = "application/";
        private static final String MINE_TYPE_AUDIO = "audio/";
    }

    /**
     * Checked in handleReceiveIntent; an intent with this action raises the open-download-page
     * flag, which the observer in onCreate turns into navigation to the download file list.
     */
    private static final String ACTION_BROWSE_DOWNLOAD_FOLDER_COMPLETED = "com.alverio.psc.action_browse_download_folder";

    /**
     * Set through MainActivity_MembersInjector by the component's inject call in onCreate; it must
     * be filled before the view model lookups that follow that call.
     */
    @Inject
    ShareViewModule.ShareViewModelProvider shareViewModelProvider;
    @Inject
    BoxDataViewModule.BoxDataViewModelProvider boxDataViewModelProvider;

    /**
     * Injected, then replaced in onCreate by a repository built from the application; the sync
     * task and both shareUris paths use that later instance.
     */
    @Inject
    MediaShareItemRepository mMediaShareItemRepository;

    private ServiceConnectorSharedViewModel mServiceViewModel;
    private TaskStatusViewModel mTaskStatusViewModel;
    private NavController mNavController;
    private PermissionViewModel mPermissionViewModel;
    private TaskViewModel mTaskViewModel;
    private CommonSettingsViewModel mCommonSettingsViewModel;
    private MediaSyncViewModel mMediaViewModel;
    private BoxDataViewModel mViewModel;

    /**
     * A cached pool lets the media-store sync task and the backup-table task run at the same time,
     * off the main thread.
     */
    private final ExecutorService mSyncExecutorService = Executors.newCachedThreadPool();

    private final CheckNotificationAccessService checkNotificationAccessService = new CheckNotificationAccessService();
    private final BackupServiceConnection serviceConnection = new BackupServiceConnection();

    /**
     * Polls the secure setting that lists enabled notification listeners once a second until it
     * contains NotificationAccessService's class name, then stops polling and brings this activity
     * back to the front.
     */
    private class CheckNotificationAccessService implements Runnable {
        private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
        private final Handler handler = new Handler();

        @Override
        public void run() {
            ContentResolver resolver = MainActivity.this.getContentResolver();
            String check_string = "enabled_notification_listeners";
            String string = Settings.Secure.getString(resolver, check_string);

            // The match is a substring search for the full class name inside the setting's
            // listener list.
            if (string.contains(NotificationAccessService.class.getName())) {
                // Drops any pending repeat so the poll ends after the first success.
                handler.removeCallbacks(MainActivity.this.checkNotificationAccessService);
                resumeMain();
                Timber.d("Check OK");

            } else {
                // Re-posts the same Runnable instance, which is what lets removeCallbacks above
                // cancel it.
                handler.postDelayed(MainActivity.this.checkNotificationAccessService, 1000);
                Timber.d("Check Not OK");
            }
        }

        /**
         * Opens the system notification-listener settings screen only while the listener is not
         * enabled; NEW_TASK lets that screen start in its own task.
         */
        private void checkNotificationService() {
            ContentResolver resolver = MainActivity.this.getContentResolver();
            String check_string = "enabled_notification_listeners";
            String string = Settings.Secure.getString(resolver, check_string);
            Timber.d("string : %s", string);

            if (!string.contains(NotificationAccessService.class.getName())) {
                Intent intent = new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate()");

        setContentView(R.layout.activity_initialize);
        // The nav controller must exist before any observer below fires, since each of them
        // navigates with it.
        mNavController = Navigation.findNavController(this, R.id.navFragment);

        PscApplication application = (PscApplication) getApplication();
        // Fills the three @Inject fields; the provider lookups on the next lines depend on this
        // running first.
        application.getApplicationComponent().inject(this);

        mTaskViewModel = shareViewModelProvider.get(TaskViewModel.class);
        mServiceViewModel = shareViewModelProvider.get(ServiceConnectorSharedViewModel.class);
        mViewModel = boxDataViewModelProvider.get(BoxDataViewModel.class);
        // The permission and settings view models are scoped to this activity through
        // ViewModelProvider(this), while the rest come from the injected shared providers.
        mPermissionViewModel = (new ViewModelProvider(this)).get(PermissionViewModel.class);
        mCommonSettingsViewModel = (new ViewModelProvider(this)).get(CommonSettingsViewModel.class);

        mMediaViewModel = shareViewModelProvider.get(MediaSyncViewModel.class);
        mTaskStatusViewModel = shareViewModelProvider.get(TaskStatusViewModel.class);
        mMediaShareItemRepository = new MediaShareItemRepository(application);

        // When the stage becomes Sync, starts the media-store sync task and, unless the test flag
        // is set, the backup-table task, both on mSyncExecutorService.
        mMediaViewModel.getMediaSyncStageLiveData().observe(this, mediaSyncStage -> {
            if (MediaSyncViewModel.MediaSyncStage.Sync == mediaSyncStage) {
                new MixedSyncMediaStoreAsyncTask(application, mMediaShareItemRepository, shareViewModelProvider,
                        true, true
                ).executeOnExecutor(mSyncExecutorService);

                if (!PreferenceUtility.getTestFlag(getApplicationContext()))
                    new CreateBackupTableForQicoReader(application).executeOnExecutor(mSyncExecutorService);
            }
        });


        // Keeps a phone-data row in place: a null or empty list gets one default PhoneDataEntity
        // inserted, otherwise only the count and the first row are logged.
        mViewModel.getPhoneDataEntityList().observe(this, phoneDataEntityList -> {
            if (phoneDataEntityList == null || phoneDataEntityList.isEmpty()) {
                Timber.d("No phone data");

                PhoneDataEntity entity = new PhoneDataEntity();
                mViewModel.insertPhoneDataEntity(entity);

            } else {
                Timber.d("Phone data, %s, %s", phoneDataEntityList.size(), phoneDataEntityList.get(0));
            }
        });

        // Read once here; the write-storage observer below uses these captured values, not fresh
        // preference reads.
        final boolean requestPairing = !PreferenceUtility.checkPaired(this);
        final boolean requestConfirm = !PreferenceUtility.checkConfirmed(this);

        // Seeds the permission LiveData before the observers attach, so each one sees the current
        // grant state at once.
        initPermissionState();

        mPermissionViewModel.shouldRequestReadExternalStoragePermission().observe(this, request -> {
            if (request != null && request) {
                // Each navigation pops back to mainFragment, keeping it, before navigating, so
                // only one destination sits above it; navigating without the pop would stack
                // screens on one another.
                mNavController.popBackStack(R.id.mainFragment, false);
                mNavController.navigate(R.id.action_mainFragment_to_permissionReadExternalStorageFragment);
            }
        });

        mPermissionViewModel.shouldRequestReadContactsPermission().observe(this, request -> {
            if (request != null && request) {
                mNavController.popBackStack(R.id.mainFragment, false);
                mNavController.navigate(R.id.action_mainFragment_to_permissionReadContactsFragment);
            }
        });

        mPermissionViewModel.shouldRequestAccessCoarseLocationPermission().observe(this, request -> {
            if (request != null && request) {
                mNavController.popBackStack(R.id.mainFragment, false);
                mNavController.navigate(R.id.action_mainFragment_to_permissionAccessCoarseLocationFragment);
            }
        });

        // On a write-storage grant, refreshes the network name and starts the media sync only if
        // the media-init flag is unset. It also sends the user to setup when pairing or
        // confirmation was missing at creation.
        mPermissionViewModel.shouldRequestWriteExternalStoragePermission().observe(this, request -> {
            if (request != null && request) {
                updateNetworkName();
                if (!PreferenceUtility.checkMediaInitFlag(getApplicationContext()))
                    mMediaViewModel.startMediaSyncStage();

                if (requestPairing || requestConfirm) {
                    mNavController.popBackStack(R.id.mainFragment, false);
                    mNavController.navigate(R.id.action_mainFragment_to_initSetupFragment);
                }
            }
        });

        mPermissionViewModel.getAllPermissionGrantLiveData().observe(this, grant -> {
            if (grant != null && grant) {
                updateNetworkName();
                openFunctionPage();
            }
        });

        // The flag is cleared before handling so the same intent is not processed again when the
        // LiveData delivers its stored value to an observer that becomes active again.
        mViewModel.getNewIntentFlagLiveData().observe(this, newIntent -> {
            if (newIntent != null && newIntent) {
                mViewModel.clearNewIntentFlag();

                Timber.d("from getNewIntentFlagLiveData()");
                handleReceiveIntent();
            }
        });

        mCommonSettingsViewModel.getOpenDownloadPageLiveData().observe(this, isObserve -> {
            if(isObserve != null && isObserve){
                mCommonSettingsViewModel.clearOpenDownloadPage();
                mNavController.popBackStack(R.id.mainFragment, false);
                mNavController.navigate(R.id.action_mainFragment_to_downloadFileListFragment);
            }
        });

        // Any emission, true or false, refreshes the network name.
        mTaskViewModel.getCheckWifiUpdateLiveData().observe(this, aBoolean -> updateNetworkName());

        PscJobService.registerJobScheduler(this);

        Stetho.initializeWithDefaults(this);
    }

    private void updateNetworkName() {
        // Passes null as the second argument; the loaded name goes to TaskViewModel for whatever
        // observes the network name.
        String networkName = NetworkUtility.loadNetworkName(this, null);

        Timber.d("networkName, %s", networkName);

        mTaskViewModel.updateNetworkName(networkName);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Timber.d("onNewIntent");

        super.onNewIntent(intent);
        // setIntent makes getIntent() return the new intent; the flag then reaches
        // handleReceiveIntent through the observer in onCreate.
        setIntent(intent);
        mViewModel.setNewIntentFlag(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both request codes log each permission's result. Only 601 changes state: it sets the
        // write-storage flag true for every granted entry, whichever permission it is, and that
        // fires the write-storage observer.
        switch (requestCode) {
            case 600:
                Timber.d("repeat");
                // permissions and grantResults are indexed together; an empty result array, as
                // from a cancelled request, is skipped.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

                        if (!isGranted) {
                            Timber.d("Permission, %s, 2: not granted, should: %s", permission, shouldShowRequestPermissionRationale(permission));
                        } else {
                            Timber.d("Permission, %s, 2     : granted", permission);
                        }
                    }
                }
                break;

            case 601:
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

                        if (!isGranted) {
                            Timber.d("Permission, %s, 1: not granted, should: %s", permission, shouldShowRequestPermissionRationale(permission));
                        } else {
                            Timber.d("Permission, %s, 1: granted", permission);
                            mPermissionViewModel.setWriteExternalStorage(true);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Timber.d("onStart");

        // Paired with unbindService in onStop, so the binding lasts only while the activity is
        // started.
        bindService(new Intent(this, BackupFileService.class), serviceConnection, BIND_AUTO_CREATE);
        mTaskViewModel.setCheckRestart();
        // onStart runs on every return to the foreground; removing first keeps a single
        // forget-device observer from this owner instead of adding one more each time.
        mServiceViewModel.getOnForgetDeviceLiveData().removeObservers(this);
        mServiceViewModel.getOnForgetDeviceLiveData().observe(this, forgetDevice -> {
            if (forgetDevice != null && forgetDevice) {
                mServiceViewModel.clearOnForgetDevice();
                mNavController.popBackStack(R.id.mainFragment, false);
                mNavController.navigate(R.id.action_mainFragment_to_initSetupFragment);
            }
        });
        // Handles the intent that launched or resumed the activity; since handled intents are
        // reset to ACTION_MAIN, a later onStart skips them.
        handleReceiveIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("onResume(), %s", mViewModel.getNewIntentFlagLiveData().getValue());

        // Re-reads grants on each resume to catch changes the user made in system settings while
        // away.
        initPermissionState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.d("onPause()");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Timber.d("onSaveInstanceState");
    }

    @Override
    public void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Timber.d("onRestoreInstanceState");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Timber.d("onStop()");
        unbindService(serviceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy()");
    }

    /**
     * Sends the user to setup when the device is not paired, or is paired but not confirmed; when
     * both hold it does nothing and the current screen stays.
     */
    public void openFunctionPage() {
        Timber.d("openFunctionPage");

        if (!PreferenceUtility.checkPaired(this)) {
            mNavController.popBackStack(R.id.mainFragment, false);
            mNavController.navigate(R.id.action_mainFragment_to_initSetupFragment);

        } else if (!PreferenceUtility.checkConfirmed(this)) {
            mNavController.popBackStack(R.id.mainFragment, false);
            mNavController.navigate(R.id.action_mainFragment_to_initSetupFragment);
        }
    }

    /**
     * Returns to mainFragment by popping whatever sits above it.
     */
    private void startMain() {
        mNavController.popBackStack(R.id.mainFragment, false);
    }

    /**
     * For every action except ACTION_MAIN, including a null or empty one, the activity intent ends
     * up as a bare ACTION_MAIN with no extras, data or flags. Because of that, the calls from
     * onStart and from the new-intent observer process a given share only once.
     */
    private void handleReceiveIntent() {
        Timber.d("handleReceiveIntent");
        Intent intent = getIntent();
        String action = intent.getAction();

        if (action == null || action.isEmpty()) {
            getIntent().replaceExtras(new Bundle());
            getIntent().setAction(Intent.ACTION_MAIN);
            getIntent().setData(null);
            getIntent().setFlags(0);
            return;
        }

        // The type may be null; then both send branches below are skipped and nothing is shared,
        // though the intent is still reset.
        String type = intent.getType();

        Timber.d("handleReceiveIntent, action, %s", action);

        switch (action) {
            case Intent.ACTION_MAIN:
                break;

            case Intent.ACTION_SEND:
            case Intent.ACTION_SEND_MULTIPLE:
                Timber.d("Action : %s, type: %s, Launched From History : %s", action, type, (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);

                // An unpaired device only raises a disconnected event, and a paired one whose
                // connect indicator is false returns to main and raises the after-pairing event.
                // Content is shared only when the indicator is true or not yet set.
                if (!PreferenceUtility.checkPaired(this)) {
                    mServiceViewModel.setOnPcServerDisconnected();

                } else if (mTaskStatusViewModel.getBtConnectIndicatorLiveData().getValue() != null && !mTaskStatusViewModel.getBtConnectIndicatorLiveData().getValue()) {
                    mNavController.popBackStack(R.id.mainFragment, false);
                    mServiceViewModel.setOnPcServerDisconnectedAfterPairing();

                } else if (Intent.ACTION_SEND.equals(action) && type != null) {
                    // Goes back to main first only when confirmed; the share happens either way.
                    if (PreferenceUtility.checkConfirmed(this))
                        startMain();
                    handleSendSinge(intent, type);

                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    if (PreferenceUtility.checkConfirmed(this))
                        startMain();
                    handleSendMultiple(intent, type);
                }

                getIntent().replaceExtras(new Bundle());
                getIntent().setAction(Intent.ACTION_MAIN);
                getIntent().setData(null);
                getIntent().setFlags(0);
                break;

            case ACTION_BROWSE_DOWNLOAD_FOLDER_COMPLETED:
                getIntent().replaceExtras(new Bundle());
                getIntent().setAction(Intent.ACTION_MAIN);
                getIntent().setData(null);
                getIntent().setFlags(0);
                mCommonSettingsViewModel.setOpenDownloadPage();
                break;

            default:
                getIntent().replaceExtras(new Bundle());
                getIntent().setAction(Intent.ACTION_MAIN);
                getIntent().setData(null);
                getIntent().setFlags(0);
                break;
        }
    }

    /**
     * Image and video read EXTRA_STREAM here, text, application and audio go to their own
     * handlers, and any other type is ignored.
     */
    private void handleSendSinge(Intent intent, String mimeType) {
        Timber.d("handleSendSinge");
        Uri imageUri;
        if (mimeType.startsWith(MimeTypeConstant.MINE_TYPE_IMAGE)) {

            if ((imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM)) != null) {
                Timber.d("Share source: %s", imageUri);
                shareUris(imageUri);
            }

        } else if (mimeType.startsWith(MimeTypeConstant.MINE_TYPE_VIDEO)) {
            if ((imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM)) != null) {
                shareUris(imageUri);
            }

        } else if (mimeType.startsWith(MimeTypeConstant.MINE_TYPE_TEXT)) {
            handleSendText(intent);

        } else if (mimeType.startsWith(MimeTypeConstant.MINE_TYPE_APPLICATION)) {
            handleSendApplication(intent);

        } else if (mimeType.startsWith(MimeTypeConstant.MINE_TYPE_AUDIO)) {
            handleSendAudio(intent);
        }
    }

    /**
     * Image, video and audio lists are shared only when non-empty; for any other type an empty
     * list still reaches shareUris and only a null one is skipped.
     */
    private void handleSendMultiple(Intent intent, String mimeType) {
        Timber.d("handleSendMultiple");
        ArrayList<Uri> imageUris;

        if (mimeType.startsWith(MimeTypeConstant.MINE_TYPE_IMAGE)) {
            imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (imageUris != null && !imageUris.isEmpty()) {
                shareUris(imageUris);
            }

        } else if (mimeType.startsWith(MimeTypeConstant.MINE_TYPE_VIDEO)) {
            imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (imageUris != null && !imageUris.isEmpty()) {
                shareUris(imageUris);
            }

        } else if (mimeType.startsWith(MimeTypeConstant.MINE_TYPE_AUDIO)) {
            imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (imageUris != null && !imageUris.isEmpty()) {
                shareUris(imageUris);
            }

        } else {
            imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (imageUris != null) {
                Timber.d("handleSendMultiple, %s", imageUris.size());
                shareUris(imageUris);
            }
        }
    }

    /**
     * Logs the resolver's type for the Uri, then takes the list path with a one-element list.
     */
    private void shareUris(Uri imageUri) {
        Timber.d("Share source: %s", imageUri);
        Timber.d("type, %s", getContentResolver().getType(imageUri));

        shareUris(Collections.singletonList(imageUri));
    }

    /**
     * The Uris travel through the repository rather than the intent; the service is started with
     * only the share-db action.
     */
    private void shareUris(List<Uri> imageUris) {
        mMediaShareItemRepository.insertIntentShareEntity(imageUris);
        Intent bindIntent = new Intent(MainActivity.this, BackupFileService.class);
        bindIntent.setAction("com.alverio.psc.action_share_db");
        startService(bindIntent);
    }

    /**
     * Unlike file shares, the link itself travels in an intent extra.
     */
    private void shareSingleLink(Uri uri) {
        Timber.d("shareSingleLink");
        Intent intent = new Intent(this.getApplicationContext(), BackupFileService.class);
        intent.setAction("com.alverio.psc.BackupFileService.share.link");
        intent.putExtra("com.alverio.psc.extra_key_share_link", uri);
        startService(intent);
    }

    private void shareClipboardDataToPc(String clipboardData) {
        Timber.d("shareClipboardDataToPc");
        Intent intent = new Intent(this.getApplicationContext(), BackupFileService.class);
        intent.setAction("com.alverio.psc.action_share_clipboard_data_to_pc");
        intent.putExtra("com.alverio.psc.extra_key_clipboard_data", clipboardData);
        startService(intent);
    }

    /**
     * Single-line text that holds "http" or "HTTP" once is cut down to the URL. Text that then
     * passes isValidLink goes out as a link and anything else as clipboard text, while a missing
     * EXTRA_TEXT falls back to the stream path.
     */
    private void handleSendText(Intent intent) {

        Timber.d("handleSendText");
        String shareText = intent.getStringExtra(Intent.EXTRA_TEXT);

        Timber.d("sharedText, %s", shareText);

        if (shareText != null) {
            if (shareText.split("http").length == 2 || shareText.split("HTTP").length == 2) {
                if (!shareText.contains("\n")) {
                    // Uses whichever casing split into two; the rebuilt string always begins with
                    // a lowercase "http".
                    String[] parts = shareText.split("http").length == 2 ? shareText.split("http") : shareText.split("HTTP");
                    Timber.d("shareText.split()[0] = %s", parts[0]);

                    Timber.d("shareText.split()[1] = %s", parts[1]);
                    shareText = "http" + parts[1];
                }
            }

            if (isValidLink(shareText)) {
                // Of up to four lines (a title and a link, say), only the link's line is sent.
                for (String line : shareText.split("\n")) {
                    if (isValidLink(line)) {
                        shareText = line.trim();
                        break;
                    }
                }
                shareSingleLink(Uri.parse(shareText));
            } else {
                shareClipboardDataToPc(shareText);
            }
        } else {
            Timber.d("text null");
            handleSendApplication(intent);
        }
    }

    private boolean isValidLink(String inputLines) {
        BufferedReader bufferedReader = new BufferedReader(new StringReader(inputLines));
        String readLine = "";
        int lineNumber = 0;
        boolean validUri = false;

        try {
            while ((readLine = bufferedReader.readLine()) != null) {
                if (!readLine.trim().equals("")) {
                    lineNumber++;

                    // After the first valid line, later lines are only counted, not parsed.
                    if (!validUri) {
                        try {
                            // java.net.URL needs a scheme it knows, so a plain word such as
                            // "hello" throws MalformedURLException and stays invalid.
                            URL url = new URL(readLine);
                            Timber.d("encoded path, %s", url.toURI().toASCIIString());
                            validUri = true;
                        } catch (MalformedURLException e) {
                            Timber.d(e);
                        } catch (URISyntaxException e) {
                            Timber.d(e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Timber.d(e);
        }

        Timber.d("[Morgan] lineNumber = %d, validUri = %s", lineNumber, validUri);

        if (lineNumber >= 5) {
            return false;
        }

        return validUri;
    }


    /**
     * Shares whatever Uri is in EXTRA_STREAM; this is also the fallback when a text share has no
     * EXTRA_TEXT.
     */
    private void handleSendApplication(Intent intent) {

        Timber.d("handleSendApplication");
        Uri imageUri;
        if ((imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM)) != null) {
            shareUris(imageUri);
        }
    }

    private void handleSendAudio(Intent intent) {
        Timber.d("handleSendAudio");
        Uri imageUri;
        if ((imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM)) != null) {
            shareUris(imageUri);
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing instance forward instead of creating another, and
     * startActivityIfNeeded launches only when a new instance is needed to handle the intent.
     */
    private void resumeMain() {
        Timber.d("resumeMain");

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);
    }

    /**
     * Publishes the four current grant states; the location flag is set from the
     * ACCESS_FINE_LOCATION check.
     */
    private void initPermissionState() {
        boolean isGrantReadExternalStoragePermission = checkSelfPermission(READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        mPermissionViewModel.setReadExternalStorage(isGrantReadExternalStoragePermission);

        boolean isGrantReadContactsPermission = checkSelfPermission(READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        mPermissionViewModel.setReadContacts(isGrantReadContactsPermission);

        boolean isGrantAccessCoarseLocationPermission = checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        mPermissionViewModel.setAccessCoarseLocation(isGrantAccessCoarseLocationPermission);

        boolean isGrantWriteExternalStoragePermission = checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        mPermissionViewModel.setWriteExternalStorage(isGrantWriteExternalStoragePermission);
    }

}
