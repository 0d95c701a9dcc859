/*
 * Runs the main screen, whose buttons either start BackupFileService with an action intent (manual
 * backup, clipboard text, screen size plus bonding, database share) or move through the navigation
 * graph to sharing, settings, downloads and a set of warning dialogs. Button states and dialogs
 * are driven by LiveData observers registered in onActivityCreated on view models scoped to the
 * activity, to the injected share provider, and to this fragment. Many one-shot events are reset
 * through their view model before the screen reacts. The context and injected fields set in
 * onAttach are used by onCreateView and onActivityCreated, which the fragment lifecycle runs
 * later. A stored attach state, written after the user grants a document tree, decides whether
 * upload and share start enabled, and a permission-state field ties onResume, onPause and the
 * enable-Bluetooth result together.
 */
package com.alverio.qicoDirect.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.alverio.qicoDirect.BackupFileService;
import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.task.TransferModel;
import com.alverio.qicoDirect.utility.PermissionUtility;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

import timber.log.Timber;

public class MainFragment extends Fragment {

    /**
     * Request code for the system enable-Bluetooth prompt that checkLePermissions launches;
     * onActivityResult maps its result onto mLePermissionState.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Values of mLePermissionState: DENY after the user cancels the enable-Bluetooth prompt, ALLOW
     * after it succeeds or a check passes, UNKNOWN after every pause; onResume rechecks only in
     * UNKNOWN or ALLOW.
     */
    private static final int PERMISSION_STATE_DENY = 1;
    private static final int PERMISSION_STATE_ALLOW = 2;
    private static final int PERMISSION_STATE_UNKNOWN = 3;

    /**
     * Starts at 3, the same value as PERMISSION_STATE_UNKNOWN, so the first onResume runs the
     * Bluetooth check.
     */
    private int mLePermissionState = 3;

    /**
     * Upload button. enableUploadButton and disableUploadButton change its clickability and
     * drawable together, and a click greys it until an observer turns it back on.
     */
    private Button manualBackupStartButton;
    private ConstraintLayout manualBackupStartLayout;
    private ConstraintLayout manualBackupStartGreyLayout;
    /**
     * Share, share-text and cast buttons. The full share enable and disable methods switch all
     * three, while the two reader variants leave the cast button untouched.
     */
    private Button shareButton;
    private ConstraintLayout shareLayout;
    private ConstraintLayout shareGreyLayout;
    private Button shareTextButton;
    private Button miraCastButton;
    /**
     * Settings and common-main models are activity-scoped, the task, service-connector and
     * task-status models come from the injected provider, and the main model belongs to this
     * fragment alone.
     */
    private CommonSettingsViewModel mCommonSettingsViewModel;
    private CommonMainViewModel mCommonMainViewModel;
    private TaskViewModel mTaskViewModel;
    private ServiceConnectorSharedViewModel mServiceViewModel;
    private TaskStatusViewModel mTaskStatusViewModel;
    private MainViewModel mMainViewModel;

    /**
     * Host context captured in onAttach; preference reads, system services, toasts and the folder
     * work all go through it.
     */
    private Context context;

    /**
     * Filled by inject(this) in onAttach, which runs before onActivityCreated asks it for view
     * models.
     */
    @Inject
    ShareViewModule.ShareViewModelProvider shareViewModelProvider;

    /**
     * Stores the single URI passed to insertIntentShareUri before the service is started with the
     * share-from-database action.
     */
    @Inject
    MediaShareItemRepository mMediaShareItemRepository;

    /**
     * Results for REQUEST_SETTINGS are only logged. OPEN_DOCUMENT_TREE_REQUEST_CODE tags the
     * folder picker opened when the reader-attached status becomes 2.
     */
    private static final int REQUEST_SETTINGS = 610;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_CODE = 611;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        // Joining the options menu lets onCreateOptionsMenu clear the toolbar menu for this
        // screen.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView");

        View view = inflater.inflate(R.layout.main_v2_fragment, container, false);


        // The clicked view supplies the nav controller used to open the downloaded-file list.
        Button download = view.findViewById(R.id.btn_download);
        download.setOnClickListener(val -> {
            browseDownloadFile(val);
        });

        manualBackupStartButton = view.findViewById(R.id.btn_backup);

        shareButton = view.findViewById(R.id.btn_share);

        shareTextButton = view.findViewById(R.id.btn_share_text);

        miraCastButton = view.findViewById(R.id.btn_mira_cast);

        // Initial state comes from the stored attach value. Only 3, the value written after a
        // folder tree is granted, enables upload plus share and share-text; any other value greys
        // upload and all three share buttons. With 3 the cast button keeps whatever state the
        // layout gives it.
        if (PreferenceUtility.getQicoDriveAttached(context) != 3) {
            disableUploadButton("1");
            disableShareButton();
        }else {
            enableUploadButton("f");
            enableShareButtonForQicoReader();
        }

        // The button becomes unclickable before the service starts, so further taps are ignored
        // until an observer re-enables it, for example an Idle transfer type while the attach
        // state is 3, or the busy-task notice.
        manualBackupStartButton.setOnClickListener(val -> {
            disableUploadButton("2");
            startBackup();
        });

        shareButton.setOnClickListener(val -> openShare());
        shareTextButton.setOnClickListener(val -> shareText());

        miraCastButton.setOnClickListener(val -> {
            // getRealSize reports the full display including system bars. For example, a 1080 by
            // 2400 panel sends w = 1080 and h = 2400 to the service before the bond action is
            // sent.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point point = new Point();
            display.getRealSize(point);

            Timber.d("[Robin] w = %d, h = %d", point.x, point.y);
            resolutionInfo(point.x, point.y);

            FragmentActivity activity = getActivity();
            if (activity != null) {

                final Intent intent = new Intent(activity, BackupFileService.class);
                intent.setAction("com.alverio.psc.action_create_bond");
                // From API 26 the service is started through startForegroundService, which expects
                // the service to call startForeground promptly; older versions use a plain
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }
            }
        });

        TransferProgressFragment transferProgressFragment;
        // The progress fragment lives in this layout's child manager. If it is already added it is
        // shown again, and commitAllowingStateLoss avoids the exception a plain commit throws once
        // state has been saved.
        FragmentManager childFragmentManager = getChildFragmentManager();
        transferProgressFragment = (TransferProgressFragment) childFragmentManager
                .findFragmentById(R.id.transferProgress);
        if (transferProgressFragment != null && transferProgressFragment.isAdded()) {
            childFragmentManager.beginTransaction().show(transferProgressFragment).commitAllowingStateLoss();
        }

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

            // The layout's toolbar becomes the activity action bar, with no Up arrow and the app
            // name as title. invalidateOptionsMenu makes the menu callbacks run again for the new
            // bar.
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            appCompatActivity.setSupportActionBar(toolbar);

            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(R.string.app_name);
            }
            appCompatActivity.invalidateOptionsMenu();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Timber.d("onActivityCreated");
        FragmentActivity fragmentActivity = getActivity();
        // Activity-scoped models are shared with other fragments of the same activity, which is
        // how settings and dialog-close events can reach this screen.
        if (fragmentActivity != null) {
            mCommonSettingsViewModel = new ViewModelProvider(fragmentActivity).get(CommonSettingsViewModel.class);
            mCommonMainViewModel = new ViewModelProvider(fragmentActivity).get(CommonMainViewModel.class);
        }
        mTaskViewModel = shareViewModelProvider.get(TaskViewModel.class);
        mServiceViewModel = shareViewModelProvider.get(ServiceConnectorSharedViewModel.class);
        mTaskStatusViewModel = shareViewModelProvider.get(TaskStatusViewModel.class);
        // Scoped to this fragment, so it survives configuration changes but is cleared when the
        // fragment is destroyed for good.
        mMainViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        // Every observer uses the view lifecycle owner, so it is removed in onDestroyView and
        // registered afresh each time onActivityCreated runs for a new view.
        mTaskStatusViewModel.getBtConnectIndicatorLiveData()
                .observe(getViewLifecycleOwner(), aBtConnectIndicator -> {
                    if (aBtConnectIndicator == null) return;
                    mMainViewModel.setBtConnectIndicator(aBtConnectIndicator);
        });

        mTaskStatusViewModel.getTransferTypeLiveData()
                .observe(getViewLifecycleOwner(), aTransferType -> {
                    if (aTransferType == null) return;
                    // Idle re-enables upload only while the attach state is 3. The transfer type
                    // is forwarded to the main model in every non-null case.
                    if (aTransferType == TransferModel.TransferType.Idle &&
                            PreferenceUtility.getQicoDriveAttached(context) == 3)
                        enableUploadButton("g");

                    mMainViewModel.setTransferType(aTransferType);
                });

        mMainViewModel.getEnableUploadButtonLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    // True enables upload. False or null falls back to the attach state: 3 still
                    // enables it, and any other value, such as 0, disables it.
                    if (is != null && is) enableUploadButton("a");
                    else {
                        if (PreferenceUtility.getQicoDriveAttached(context) != 3)
                            disableUploadButton("3");
                        else
                            enableUploadButton("e");
                    }
                });

        mMainViewModel.getEnableShareButtonLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    // True enables all three share buttons. Otherwise attach state 3 enables only
                    // share and share-text, and any other value disables all three.
                    if (is != null && is)
                        enableShareButton();
                    else {
                        if (PreferenceUtility.getQicoDriveAttached(context) != 3)
                            disableShareButton();
                        else
                            enableShareButtonForQicoReader();
                    }

                });

        mServiceViewModel.getOnNotifyOtherTaskIsRunningLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    // Each one-shot flag is reset through its view model before the reaction.
                    // LiveData hands its latest value to every new observer, so an unreset flag
                    // would repeat the toast or dialog when the view is recreated.
                    if (is != null && is) {
                        mServiceViewModel.clearOnNotifyOtherTaskIsRunning();
                        Toast.makeText(context, R.string.task_busy, Toast.LENGTH_SHORT).show();
                        // The busy notice means the click did not start a backup, so the button
                        // that the click greyed is turned back on.
                        enableUploadButton("c");
                    }
                });

        mServiceViewModel.getOnNotifyIsChargingFirstLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    if (is != null && is) {
                        // The pending close request for this dialog and the notice itself are both
                        // reset before navigation. The dialog helper also records an upload unlock
                        // request.
                        mCommonMainViewModel.clearCloseIsChargingFirstDialog();
                        mServiceViewModel.clearOnNotifyIsChargingFirst();
                        showDialogIsChargingFirst();
                    }
                });

        mServiceViewModel.getOnNotifyPhoneBatteryLevelTooLowLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    if (is != null && is) {
                        mCommonMainViewModel.clearClosePhoneBatteryLevelTooLowDialog();
                        mServiceViewModel.clearOnNotifyPhoneBatteryLevelTooLow();
                        showDialogPhoneBatteryLevelTooLow();
                    }
                });

        mServiceViewModel.getOnNotifyWarningForceBackupLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    if (is != null && is) {
                        mCommonMainViewModel.clearCloseWarningForceBackupDialog();
                        mServiceViewModel.clearOnNotifyWarningForceBackup();
                        showDialogWarningForceBackup();
                    }
                });


        mServiceViewModel.getOnNotifyPhoneBatteryTooHotLiveData()
                .observe(getViewLifecycleOwner(), aIgnore -> {
                    Timber.d("[Robin] aIgnore = %s", aIgnore);
                    // Only null is filtered, so any non-null value, false included, shows the
                    // dialog. The same holds for the reopen-Bluetooth, PC-disconnect and
                    // file-server observers below.
                    if (aIgnore == null) return;
                    mCommonMainViewModel.clearClosePhoneBatteryTooHotDialog();
                    mServiceViewModel.clearOnNotifyPhoneBatteryTooHot();
                    showDialogPhoneBatteryTooHot();
                });

        mServiceViewModel.getOnNotifyReopenBluetoothLiveData()
                .observe(getViewLifecycleOwner(), aIgnore -> {
                    Timber.d("[Robin] aIgnore = %s", aIgnore);
                    if (aIgnore == null) return;
                    mCommonMainViewModel.clearCloseReopenBluetoothDialog();
                    mServiceViewModel.clearOnNotifyReopenBluetooth();
                    showDialogReopenBluetooth();
                });

        mTaskViewModel.getWrongOrWithoutIpLiveData()
                .observe(getViewLifecycleOwner(), aSingle -> {
                    Timber.d("[Robin] aSingle = %s", aSingle);
                    // A wrong or missing IP shows the Wi-Fi warning. It does not enable upload
                    // directly; it only records an unlock request in the main model.
                    if (aSingle != null && aSingle) {
                        mTaskViewModel.clearWrongOrWithoutIp();
                        showDialogConnectWiFiWarning();
                        unlockUploadButton("u1");
                    }
                });

        mTaskViewModel.getDisableUploadButtonLiveData()
                .observe(getViewLifecycleOwner(),aIgnore -> {
                    // Lets the task side grey the upload button, for example while a task it
                    // started is running.
                    if (aIgnore != null && aIgnore) {
                        mTaskViewModel.clearDisableUploadButton();
                        disableUploadButton("4");
                    }
                });

        mServiceViewModel.getOnTransferDuplicateLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    if (is != null && is) {
                        mServiceViewModel.clearOnTransferDuplicate();
                        Timber.d("onTransferDuplicate");
                        showDialogShareWarning();
                    }
                });

        mServiceViewModel.getOnBleShareLinkResultLiveData()
                .observe(getViewLifecycleOwner(), pass -> {
                   // This result is never reset. Only false opens the failure dialog, and true is
                   // ignored.
                   if (pass == null) return;
                   if (!pass) showDialogBleShareFail();
                });

        mServiceViewModel.getOnPcServerDisconnectedLiveDataAfterPairing()
                .observe(getViewLifecycleOwner(), val -> {
                    if (val == null) return;
                    mServiceViewModel.clearOnPcServerDisconnectedAfterPairing();
                    showPCDisconnectDialog();
                });

        mServiceViewModel.getOnPingServerForTransferResultLiveData()
                .observe(getViewLifecycleOwner(), val -> {
                    // A failed ping is recorded through setPingServerResultFail. A successful ping
                    // only resets the event.
                    if (val == null) return;
                    mServiceViewModel.clearOnPingServerForTransferResult();
                    if (!val) mMainViewModel.setPingServerResultFail();
                });

        mMainViewModel.getPingServerResult()
                .observe(getViewLifecycleOwner(), aSingle -> {
                    Timber.d("[Robin] aSingle = %s", aSingle);
                    // True shows the Wi-Fi warning and records an unlock request, the same
                    // reaction as a wrong or missing IP.
                    if (aSingle != null && aSingle) {
                        mMainViewModel.clearPingServerResultFail();
                        showDialogConnectWiFiWarning();
                        unlockUploadButton("u2");
                    }
                });

        mServiceViewModel.getOnFileServerNotReadyLiveData()
                .observe(getViewLifecycleOwner(), aIgnore -> {
                    Timber.d("[Robin] aIgnore = %s", aIgnore);
                    if (aIgnore == null) return;
                    mServiceViewModel.clearOnFileServerNotReady();
                    showDialogFileServerNotReady();
                });

        mCommonSettingsViewModel.getOpenSettingsLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    // Another screen asks through the activity-scoped settings model for the about
                    // page to open from here.
                    if (is != null && is) {
                        mCommonSettingsViewModel.clearOpenSettings();
                        openSettingsAboutPage();
                    }
                });

        mCommonMainViewModel.getCloseConnectWiFiWarningDialogLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    // Each close request ends in closeCurrentDialog, which pops back to this
                    // screen and so removes whichever dialog destination is on top.
                    if (is != null && is) {
                        mCommonMainViewModel.clearCloseConnectWiFiWarningDialog();
                        closeCurrentDialog();
                    }
                });

        mCommonMainViewModel.getCloseShareWarningDialogLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    if (is != null && is) {
                        mCommonMainViewModel.clearCloseShareWarningDialog();
                        closeCurrentDialog();
                    }
                });

        mCommonMainViewModel.getCloseBleShareFailDialogLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    if (is != null && is) {
                        mCommonMainViewModel.clearCloseBleShareFailDialog();
                        closeCurrentDialog();
                    }
                });

        mCommonMainViewModel.getCloseFileServerNotReadyDialogLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    if (is != null && is) {
                        mCommonMainViewModel.clearCloseFileServerNotReadyDialog();
                        closeCurrentDialog();
                    }
                });

        mServiceViewModel.getLeHandshakeStatusLiveData()
                .observe(getViewLifecycleOwner(), aStatus -> {
                    // The emitted status is only logged. Each emission re-runs checkLePermissions,
                    // which may open the enable-Bluetooth prompt or the Wi-Fi dialog, and only its
                    // boolean result reaches the main model.
                    Timber.d("leHandshakeStatus, %s", aStatus);
                    boolean aStatus1 = checkLePermissions();
                    mMainViewModel.setLeHandshakeStatus(aStatus1);
                });

        mMainViewModel.getFixUnlockUploadLiveData()
                .observe(getViewLifecycleOwner(), is -> {
                    if (is != null && is) {
                        Timber.d("pcAndBoardBtStatus = %s, phoneAndBoardBtStatus = %s",
                                PscApplication.pcAndBoardBtStatus, PscApplication.phoneAndBoardBtStatus);
                        // Upload is re-enabled only when both Bluetooth link flags on the
                        // application are true. Otherwise the request is not reset and nothing
                        // changes.
                        if (PscApplication.pcAndBoardBtStatus && PscApplication.phoneAndBoardBtStatus) {
                            mMainViewModel.resetNotifyUnlockUploadButton();
                            enableUploadButton("b");
                        }
                    }
                });

        mTaskViewModel.getMiraCastLiveData()
                .observe(getViewLifecycleOwner(), miraCast -> {
                    if (miraCast != null && miraCast) {
                        mTaskViewModel.clearMiraCast();
                        createMiraCastDialog();
                    }
                });

        mTaskViewModel.getQicoReaderAttachedLiveData()
                .observe(getViewLifecycleOwner(), aStatus -> {
                    // Reader status is ignored while the box status preference is true. 0 or 1
                    // greys upload, share and share-text, 2 opens the system folder picker, and 3
                    // enables upload, share and share-text.
                    if (!PreferenceUtility.getBoxStatus(context)){
                        if (aStatus == 0 || aStatus == 1) {
                            Timber.d("[Robin] qicoReaderDetached");
                            disableUploadButton("6");
                            disableShareButtonForQicoReader();
                        }else if (aStatus == 2) {
                            Timber.d("[Robin] qicoReaderAttaching");
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            // The picker asks for persistable read and write grants, so
                            // onActivityResult can keep access to the chosen tree, and it starts
                            // at primary external storage.
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/primary"));
                            // The picker opens after 2000 ms on the main looper. The isAdded check
                            // matters because startActivityForResult throws on a fragment that has
                            // been detached in the meantime.
                            new Handler().postDelayed(() -> {
                                if (isAdded()) startActivityForResult(intent, OPEN_DOCUMENT_TREE_REQUEST_CODE);
                            },2000);
                        }else if (aStatus == 3){
                            Timber.d("[Robin] qicoReaderAttached");
                            enableUploadButton("d");
                            enableShareButtonForQicoReader();
                        }
                    }
                });

        mTaskViewModel.getContinueBackupLiveData()
                .observe(getViewLifecycleOwner(), continueBackup -> {
                    if (continueBackup != null && continueBackup) {
                        mTaskViewModel.clearContinueBackup();
                        createContinueBackupCheckDialog();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("onActivityResult");
        // Results arrive before onResume. So a cancelled Bluetooth prompt sets DENY just before
        // onResume, and the prompt is not reopened at once.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                Timber.d("REQUEST_ENABLE_BT");
                // Result codes other than OK and CANCELED leave the state as onPause set it,
                // UNKNOWN.
                if (resultCode == Activity.RESULT_OK) {
                    mLePermissionState = PERMISSION_STATE_ALLOW;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    mLePermissionState = PERMISSION_STATE_DENY;
                }
                break;

            case REQUEST_SETTINGS:
                Timber.d("REQUEST_SETTINGS");
                break;

            case 3:
                // With RESULT_OK the returned intent goes to handleImageOnkitKat, which shares its
                // single data URI.
                if (resultCode == Activity.RESULT_OK) {
                    handleImageOnkitKat(data);
                }
                break;

            case OPEN_DOCUMENT_TREE_REQUEST_CODE: {
                Timber.d("ACTION_OPEN_DOCUMENT_TREE onActivityResult, %s", requestCode);
                // A cancelled picker leaves everything unchanged, including the attach state.
                if (resultCode != Activity.RESULT_OK) return;

                Uri treeUri = data.getData();
                // The persistable grant keeps access to the tree after the app restarts. It only
                // works because the picker intent requested the persistable flag.
                context.getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Timber.d("[Robin] %s", treeUri);
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);
                // The folder layout is ensured before the tree URI string is saved for later use.
                checkAndCreateQicoFolder(documentFile);
                PreferenceUtility.setQicoDriveDir(context, treeUri.toString());

                // After 1000 ms attach state 3 is stored and published. The reader observer then
                // enables upload, share and share-text, provided the box status preference is
                // false.
                new Handler().postDelayed(()->{
                    PreferenceUtility.setQicoDriveAttached(context, 3);
                    mTaskViewModel.setQicoReaderAttached(3);
                    },1000);
                break;
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Timber.d("onAttach");

        // Set here because onAttach runs before onCreate, onCreateView and onActivityCreated,
        // which all depend on it.
        this.context = context;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Back on the main screen finishes the activity instead of popping the back stack.
            // Because the callback is tied to this fragment as lifecycle owner, it applies only
            // while the fragment is started.
            activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    activity.finish();
                }
            });

            // Injection fills both @Inject fields here, before onActivityCreated reads
            // shareViewModelProvider.
            PscApplication application = (PscApplication) activity.getApplication();
            application.getApplicationComponent().inject(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("onStart");

        // Write-storage permission is requested only on a paired and confirmed setup that already
        // holds read-storage permission. Any failed check returns without asking.
        boolean isPaired = PreferenceUtility.checkPaired(context);
        boolean isConfirmed = PreferenceUtility.checkConfirmed(context);
        if (!isPaired || !isConfirmed) return;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) return;

        PermissionUtility.emitRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");
        // DENY skips the check, so a user who just refused Bluetooth is not asked again on this
        // resume. Trace: resuming with Bluetooth off opens the prompt and pauses (UNKNOWN), a
        // cancel sets DENY, the next onResume skips the check, and the following pause resets it
        // to UNKNOWN.
        if ((mLePermissionState == PERMISSION_STATE_UNKNOWN) ||
                (mLePermissionState == PERMISSION_STATE_ALLOW)) {
            if (checkLePermissions()) {
                mLePermissionState = PERMISSION_STATE_ALLOW;
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Timber.d("onSaveInstanceState");
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause");
        // Resetting on every pause makes the next resume check Bluetooth again, except right after
        // a cancelled prompt.
        mLePermissionState = PERMISSION_STATE_UNKNOWN;
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.d("onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.d("onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Timber.d("onDetach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Timber.d("onCreateOptionsMenu");
        // Clearing drops items left by earlier fragments on the shared toolbar, and this fragment
        // adds none of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Timber.d("onPrepareOptionsMenu");
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        Timber.d("onDestroyOptionsMenu");
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Timber.d("onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        Timber.d("onOptionsMenuClosed");
    }

    /**
     * Returns true only when a Bluetooth manager and adapter exist and the adapter is on. In that
     * case it also runs the Wi-Fi check, whose outcome does not change the result. A missing or
     * disabled adapter launches the system enable prompt and returns false, so each call in that
     * state can open the prompt again.
     */
    private boolean checkLePermissions() {
        BluetoothAdapter bluetoothAdapter;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
        }
        checkWifiPermissions();
        return true;
    }

    /**
     * Does nothing when no WifiManager is available or Wi-Fi is on. With Wi-Fi off it shows the
     * turn-on dialog unless a hotspot is reported active.
     */
    private void checkWifiPermissions() {
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return;
        }
        if (wifi.isWifiEnabled()) return;

        boolean isHotSpotEnabled = checkHotSpotEnable();
        if (!isHotSpotEnabled) {
            showTurnOnWifiDialog();
        }
    }

    /**
     * The hotspot state is read by reflection over the methods declared directly on the
     * WifiManager runtime class. If no matching method is found or invoking it throws, the result
     * stays false and the Wi-Fi dialog is shown.
     */
    private boolean checkHotSpotEnable() {
        boolean isEnabled = false;
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return isEnabled;
        Method[] methods = wifi.getClass().getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().equals("isWifiApEnabled")) {
                try {
                    isEnabled = (Boolean) method.invoke(wifi);
                    Timber.d("isWifiApEnabled : %s", isEnabled);
                } catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return isEnabled;
    }

    /* Start Turn On WiFi Dialog Helper */

    static public class WiFiDialogFragment extends DialogFragment {

        /**
         * Context from onAttach, used to build the dialog. Being a static nested class, the dialog
         * keeps no reference to the outer fragment and can be recreated by the framework on its
         * own.
         */
        private Context mContext;

        static WiFiDialogFragment newInstance() {
            return new WiFiDialogFragment();
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Yes opens the system Wi-Fi network picker, and No only dismisses the dialog.
            return new AlertDialog.Builder(mContext)
                    .setTitle(R.string.dialog_title_warning)
                    .setMessage(R.string.dialog_turn_on_wifi_title)
                    .setPositiveButton(android.R.string.yes, (dialog, which)
                            -> startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK)))
                    .setNegativeButton(android.R.string.no, (dialog, which) -> { })
                    .create();
        }

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            mContext = context;
        }
    }

    private void showTurnOnWifiDialog() {
        WiFiDialogFragment fragment;
        String tag = "dialog_wifi";
        FragmentManager fm = getChildFragmentManager();
        // The tag lookup in the child manager keeps a single Wi-Fi dialog even when the check runs
        // repeatedly, for example on each resume and each handshake emission.
        fragment = (WiFiDialogFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = WiFiDialogFragment.newInstance();
            fragment.show(fm, tag);
        }
    }

    /* End Turn On WiFi Dialog Helper */

    private void openShare(){
        // Navigates to the share screen first, then sets the test flag preference.
        Timber.d("[Robin] openShare");
        openAlbum();
        PreferenceUtility.setTestFlag(context,true);
    }

    private void shareText(){
        Timber.d("[Robin] shareText");
        ClipboardManager clipboard = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is used, and only if its text is non-null and
        // not empty. A clip whose first item is an empty string gets the toast, just like an empty
        // clipboard.
        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText() != null && !clipboard.getPrimaryClip().getItemAt(0).getText().toString().equals("")){
            Timber.d("[Robin] shareText = %s",clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            FragmentActivity activity = getActivity();
            if (activity != null) {
                final Intent intent = new Intent(context.getApplicationContext(), BackupFileService.class);
                intent.setAction("com.alverio.psc.action_share_clipboard_data_to_pc");
                // The text goes to the service as a string extra, so the service works from a copy
                // and not from the clipboard.
                intent.putExtra("com.alverio.psc.extra_key_clipboard_data", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
                activity.startService(intent);
            }
        }else {
            Timber.d("[Robin] shareText = null");
            Toast.makeText(context,R.string.copy_text_empty,Toast.LENGTH_SHORT).show();
        }
    }

    private void checkPermission() {
        // Check whether the WRITE_EXTERNAL_STORAGE permission has been granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // WRITE_EXTERNAL_STORAGE permission is missing, request it here.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        } else {
            openAlbum();
        }
    }

    private void openAlbum() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The controller is looked up through the activity's navFragment host rather than this
            // fragment's view.
            NavController navController = Navigation.findNavController(activity, R.id.navFragment);
            navController.navigate(R.id.action_mainFragment_to_shareFragment);
        }
    }

    private void handleImageOnkitKat(Intent data) {
        Uri imageUri = data.getData();
        // A result with no data URI is logged and dropped.
        if (imageUri == null) {
            Timber.d("[Robin] imageUri == null");
            return;
        }
        insertIntentShareUri(imageUri);
    }

    private void insertIntentShareUri(Uri imageUri) {
        Timber.d("Share source: %s", imageUri);
        // The URI is wrapped as a one-element list and stored through the repository before the
        // service is started with the share-from-database action.
        List<Uri> uris = Collections.singletonList(imageUri);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            mMediaShareItemRepository.insertIntentShareEntity(uris);
            final Intent intent = new Intent(activity, BackupFileService.class);
            intent.setAction("com.alverio.psc.action_share_db");
            activity.startService(intent);
        }
    }

    private void enableUploadButton(String from){
        // The from tag only labels the log line, so a trace shows which path changed the button.
        // Clickability and the _b drawable always change together, as do unclickable and _g in the
        // disable method.
        Timber.d("enableUploadButton : %s",from);
        manualBackupStartButton.setClickable(true);
        manualBackupStartButton.setBackground(getResources().getDrawable(R.drawable.btn_backup_b));
    }

    private void disableUploadButton(String from){
        Timber.d("disableUploadButton : %s",from);
        manualBackupStartButton.setClickable(false);
        manualBackupStartButton.setBackground(getResources().getDrawable(R.drawable.btn_backup_g));
    }

    private void unlockUploadButton(String from) {
        Timber.d("unlockUploadButton from %s", from);
        // Does not touch the button. It only records an unlock request in the main view model.
        mMainViewModel.setNotifyUnlockUploadButton();
    }

    private void enableShareButton(){
        Timber.d("enableShareButton");
        // Unlike the reader variant below, this also switches the cast button.
        shareButton.setClickable(true);
        shareButton.setBackground(getResources().getDrawable(R.drawable.btn_share_b));
        shareTextButton.setClickable(true);
        shareTextButton.setBackground(getResources().getDrawable(R.drawable.btn_share_text_b));
        miraCastButton.setClickable(true);
        miraCastButton.setBackground(getResources().getDrawable(R.drawable.btn_mira_cast_b));
    }

    private void disableShareButton(){
        Timber.d("disableShareButton");
        shareButton.setClickable(false);
        shareButton.setBackground(getResources().getDrawable(R.drawable.btn_share_g));
        shareTextButton.setClickable(false);
        shareTextButton.setBackground(getResources().getDrawable(R.drawable.btn_share_text_g));
        miraCastButton.setClickable(false);
        miraCastButton.setBackground(getResources().getDrawable(R.drawable.btn_mira_cast_g));
    }

    private void enableShareButtonForQicoReader(){
        Timber.d("enableShareButtonForQicoReader");
        // Leaves the cast button in whatever state it had.
        shareButton.setClickable(true);
        shareButton.setBackground(getResources().getDrawable(R.drawable.btn_share_b));
        shareTextButton.setClickable(true);
        shareTextButton.setBackground(getResources().getDrawable(R.drawable.btn_share_text_b));
    }

    private void disableShareButtonForQicoReader(){
        Timber.d("disableShareButtonForQicoReader");
        shareButton.setClickable(false);
        shareButton.setBackground(getResources().getDrawable(R.drawable.btn_share_g));
        shareTextButton.setClickable(false);
        shareTextButton.setBackground(getResources().getDrawable(R.drawable.btn_share_text_g));
    }

    private void openSettingsAboutPage() {
        // The navigation helpers share one pattern: pop back to this screen without removing it,
        // then follow an action defined on it. Popping first removes any dialog destination
        // already shown, so the action resolves from mainFragment and dialogs do not stack. A null
        // view means there is no view yet or any longer, and nothing happens.
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_settingsAboutFragment);
        }
    }

    private void browseDownloadFile(View view) {
        if (view != null) {
            // Uses the clicked view instead of getView, so the download list opens from the
            // button's own hierarchy.
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_downloadFileListFragment);
        }
    }

    private void startBackup() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // A plain startService carries the manual backup action; its result comes back only
            // through the observed view models.
            final Intent intent = new Intent(activity, BackupFileService.class);
            intent.setAction("com.alverio.psc.BackupFileService.manual_backup_start");
            activity.startService(intent);
        }
    }

    private void showPCDisconnectDialog() {
        Timber.d("showPCDisconnectDialog");
        // Reached only from the PC-disconnect observer, after the event has been reset.
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_fileNotTransferredWarningDialogFragment);
        }
    }

    private void showDialogConnectWiFiWarning() {
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_connectWiFiWarningDialogFragment);
        }
    }

    private void showDialogShareWarning() {
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_shareWarningDialogFragment);
        }
    }

    private void showDialogFileServerNotReady() {
        Timber.d("showDialogFileServerNotReady");
        // The unlock request is recorded before the view check, so it happens even when there is
        // no view to show the dialog on. The four helpers below do the same.
        unlockUploadButton("u3");
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_fileServerNotReadyWarningDialogFragment);
        }
    }

    private void showDialogIsChargingFirst() {
        Timber.d("showDialogIsChargingFirst");
        unlockUploadButton("u4");
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_isChargingFirstDialogFragment);
        }
    }

    private void showDialogPhoneBatteryLevelTooLow() {
        Timber.d("showDialogPhoneBatteryLevelTooLow");
        unlockUploadButton("u5");
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_phoneBatteryLevelTooLowDialogFragment);
        }
    }

    private void showDialogWarningForceBackup() {
        Timber.d("showDialogWarningForceBackup");
        unlockUploadButton("u6");
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_warningForceBackupDialogFragment);
        }
    }

    private void showDialogPhoneBatteryTooHot() {
        Timber.d("showDialogPhoneBatteryTooHot");
        unlockUploadButton("u7");
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_phoneBatteryTooHotDialogFragment);
        }
    }

    private void showDialogReopenBluetooth() {
        Timber.d("showDialogReopenBluetooth");
        unlockUploadButton("u8");
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_reopenBluetoothDialogFragment);
        }
    }

    private void showDialogBleShareFail() {
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_bleShareFailDialogFragment);
        }
    }

    private void closeCurrentDialog() {
        // Popping to this screen with inclusive false removes any dialog destination above it and
        // keeps this screen on the stack.
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
        }
    }

    private void resolutionInfo(int w , int h) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Width and height travel as int extras on the resolution action. The cast button
            // sends this before the bond action.
            final Intent intent = new Intent(activity, BackupFileService.class);
            intent.setAction("com.alverio.psc.action_resolution_info");
            intent.putExtra("com.alverio.psc.extra_key_resolution_w",w);
            intent.putExtra("com.alverio.psc.extra_key_resolution_h",h);
            activity.startService(intent);
        }
    }

    private void createMiraCastDialog(){
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_miraCastGuideDialogFragment);
        }
    }

    private void createContinueBackupCheckDialog(){
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_continueBackupCheckDialogFragment);
        }
    }

    private void createQicoReaderAttachedDialog(){
        View view = getView();
        if (view != null) {
            NavController navController = Navigation.findNavController(view);
            navController.popBackStack(R.id.mainFragment, false);
            navController.navigate(R.id.action_mainFragment_to_qicoReaderAttachedDialogFragment);
        }
    }

    /**
     * Ensures the picked tree holds a top folder, then a folder named after the device, then Media
     * files and Share files, each holding a .nomedia file. Missing levels are created, and
     * existing ones are kept and only completed.
     */
    private void checkAndCreateQicoFolder(DocumentFile documentFile) {
        boolean existQicoFolder = false;

        // Only direct children of the tree are scanned for a directory with the top-folder name.
        DocumentFile[] documentFiles = documentFile.listFiles();
        for (DocumentFile file:documentFiles){
            if (file.isDirectory() && Objects.equals(file.getName(),"qico direct")){
                Timber.d("[Robin] qicoReader folder exist");
                existQicoFolder = true;
                // An empty top folder gets the whole device branch. Each findFile call searches by
                // name again, which is how the folder just created is reached.
                if (file.listFiles().length == 0){
                    Timber.d("[Robin] phone folder not exist");
                    file.createDirectory(getPhoneName());
                    file.findFile(getPhoneName()).createDirectory("Media files");
                    file.findFile(getPhoneName()).findFile("Media files").createFile("noMedia/noMedia",".nomedia");
                    file.findFile(getPhoneName()).createDirectory("Share files");
                    file.findFile(getPhoneName()).findFile("Share files").createFile("noMedia/noMedia",".nomedia");
                }else {
                    // existPhone records whether any child directory matches the current device
                    // name. Other devices' folders are left alone.
                    boolean existPhone = false;
                    for (DocumentFile phoneFile:file.listFiles()){
                        if (phoneFile.isDirectory() && Objects.equals(phoneFile.getName(), getPhoneName())){
                            Timber.d("[Robin] phone folder exist");
                            existPhone = true;
                            // An existing but empty device folder gets both subfolders and their
                            // .nomedia files.
                            if (phoneFile.listFiles().length == 0){
                                phoneFile.createDirectory("Media files");
                                phoneFile.findFile("Media files").createFile("noMedia/noMedia",".nomedia");
                                phoneFile.createDirectory("Share files");
                                phoneFile.findFile("Share files").createFile("noMedia/noMedia",".nomedia");
                            }else {
                                boolean existBackupFile = false;
                                boolean existShareFile = false;
                                // Example: a device folder holding Media files with its .nomedia
                                // but no Share files sets only existBackupFile. The block after
                                // the loop then creates Share files and its .nomedia.
                                for (DocumentFile insideFile : phoneFile.listFiles()){
                                    if (insideFile.isDirectory() && Objects.equals(insideFile.getName(),"Media files")){
                                        Timber.d("[Robin] Backup folder exist");
                                        existBackupFile = true;
                                        // An existing subfolder without a .nomedia entry gets a
                                        // new one.
                                        if (phoneFile.findFile("Media files").findFile(".nomedia") == null){
                                            phoneFile.findFile("Media files").createFile("noMedia/noMedia",".nomedia");
                                        }
                                    }else if (insideFile.isDirectory() && Objects.equals( insideFile.getName(),"Share files")){
                                        Timber.d("[Robin] Share folder exist");
                                        existShareFile = true;
                                        if (phoneFile.findFile("Share files").findFile(".nomedia") == null){
                                            phoneFile.findFile("Share files").createFile("noMedia/noMedia",".nomedia");
                                        }
                                    }
                                }
                                if (!existBackupFile){
                                    phoneFile.createDirectory("Media files");
                                    phoneFile.findFile("Media files").createFile("noMedia/noMedia",".nomedia");
                                }
                                if (!existShareFile){
                                    phoneFile.createDirectory("Share files");
                                    phoneFile.findFile("Share files").createFile("noMedia/noMedia",".nomedia");
                                }
                            }
                        }
                    }
                    // A top folder without this device's folder gets the full branch, as in the
                    // empty case.
                    if (!existPhone){
                        Timber.d("[Robin] phone folder not exist");
                        file.createDirectory(getPhoneName());
                        file.findFile(getPhoneName()).createDirectory("Media files");
                        file.findFile(getPhoneName()).findFile("Media files").createFile("noMedia/noMedia",".nomedia");
                        file.findFile(getPhoneName()).createDirectory("Share files");
                        file.findFile(getPhoneName()).findFile("Share files").createFile("noMedia/noMedia",".nomedia");
                    }
                }
            }
        }

        // Reached when no directory with the top-folder name was seen. findFile is checked again
        // first, so nothing is created if any entry already has that name.
        if (!existQicoFolder){
            if (documentFile.findFile("qico direct") == null){
                Timber.d("[Robin] qico folder not exist");
                documentFile.createDirectory("qico direct");
                documentFile.findFile("qico direct").createDirectory(getPhoneName());
                documentFile.findFile("qico direct").findFile(getPhoneName()).createDirectory("Media files");
                documentFile.findFile("qico direct").findFile(getPhoneName()).findFile("Media files").createFile("noMedia/noMedia",".nomedia");
                documentFile.findFile("qico direct").findFile(getPhoneName()).createDirectory("Share files");
                documentFile.findFile("qico direct").findFile(getPhoneName()).findFile("Share files").createFile("noMedia/noMedia",".nomedia");
            }
        }
    }

    /**
     * The folder name is the Bluetooth adapter name. Without a manager, or with the adapter
     * missing or off, it is "unknown device", so the same phone can get a different folder
     * depending on Bluetooth state when the tree is picked.
     */
    private String getPhoneName(){
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) return "unknown device";
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return "unknown device";
        return bluetoothAdapter.getName();
    }

}
