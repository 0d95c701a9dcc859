/*
 * Builds the settings and about screen. It inflates the layout and wires click actions that start
 * BackupFileService actions, send mail or open a web page, and it navigates to the LED setup and
 * forget-device screens. Connection state, transfer type, LED availability, PC name, device model
 * and box list come from view models obtained through injected providers, and they are observed
 * for the lifetime of the view. Connection state and transfer type pass through
 * SettingsAboutViewModel, which turns them into the transfer type that gates forgetting and into a
 * flag that requests the PC name. Injection in onAttach must complete before onActivityCreated
 * reads the injected providers.
 */
package com.alverio.qicoDirect.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.alverio.qicoDirect.BackupFileService;
import com.alverio.qicoDirect.DialogViewModel;
import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.database.BoxDataViewModel;
import com.alverio.qicoDirect.database.BoxDataViewModule;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.utility.FileUtility;

import java.io.File;

import javax.inject.Inject;

import timber.log.Timber;

public class SettingsAboutFragment extends Fragment {
    /**
     * Static, so the charging-first choice is held per process rather than per fragment instance:
     * a recreated fragment reads it back in onCreateView, and the choice is lost when the process
     * ends.
     */
    public static boolean isChargingFirst;
    @Inject
    BoxDataViewModule.BoxDataViewModelProvider boxDataViewModelProvider;
    @Inject
    ShareViewModule.ShareViewModelProvider shareViewModelProvider;
    /**
     * Context stored in onAttach and used for toasts, the package lookup, starting the service and
     * writing the log file.
     */
    private Context mContext;
    /**
     * Supplies the box list whose first entry gives the device name shown on screen.
     */
    private BoxDataViewModel viewModel;
    private ConstraintLayout forgetLayout;
    private TextView ledColorTv;
    private TextView mTextViewPcName, mTextViewForget, mTextViewDeviceName;
    private TextView bondingTv;
    private ConstraintLayout mLedOnOffLayout;
    private ConstraintLayout mChargingFirstLayout;

    private DialogViewModel mDialogViewModel;
    private TaskViewModel mTaskViewModel;
    private TaskStatusViewModel mTaskStatusViewModel;
    /**
     * Screen-scoped view model, obtained with this fragment as owner, that combines connection
     * state with the transfer type.
     */
    private SettingsAboutViewModel mSettingsAboutViewModel;

    public static SettingsAboutFragment newInstance() {
        return new SettingsAboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected, which clear
        // the menu and handle the up arrow.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_s_about, container, false);
        mTextViewPcName = rootView.findViewById(R.id.pc_name);
        TextView appVersionTV = rootView.findViewById(R.id.app_version);
        mTextViewForget = rootView.findViewById(R.id.forget);
        forgetLayout = rootView.findViewById(R.id.forget_layout);
        mTextViewDeviceName = rootView.findViewById(R.id.device_name);

        bondingTv = rootView.findViewById(R.id.bonding_click);
        TextView mailLogTv = rootView.findViewById(R.id.mail_log_click);
        TextView supportTv = rootView.findViewById(R.id.support_click);
        TextView websiteTv = rootView.findViewById(R.id.website_click);

        mLedOnOffLayout = rootView.findViewById(R.id.color_layout);
        mChargingFirstLayout = rootView.findViewById(R.id.charging_first_layout);
        TextView colorTv = rootView.findViewById(R.id.color);
        ledColorTv = rootView.findViewById(R.id.color_click);

        Switch chargingOnOffTv = rootView.findViewById(R.id.charging_first_on_off_click);
        // The switch and its description are set from the static flag before the listener is
        // attached, so restoring the state does not fire the listener.
        chargingOnOffTv.setChecked(isChargingFirst);
        TextView chargingFirstDesc = rootView.findViewById(R.id.charging_first_desc);
        if (isChargingFirst) {
            chargingFirstDesc.setVisibility(View.VISIBLE);
        } else {
            chargingFirstDesc.setVisibility(View.INVISIBLE);
        }
        // Toggling updates the shared static flag. The description is made INVISIBLE rather than
        // GONE, so it keeps its space and the layout does not shift.
        chargingOnOffTv.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Timber.d("chargingFirst on");
                isChargingFirst = true;
                chargingFirstDesc.setVisibility(View.VISIBLE);
            } else {
                Timber.d("chargingFirst off");
                isChargingFirst = false;
                chargingFirstDesc.setVisibility(View.INVISIBLE);
            }
        });

        appVersionTV.setText(getVersionString());

        // Bonding only responds while the connection indicator is true, because the observer in
        // onActivityCreated toggles whether this view is clickable.
        bondingTv.setOnClickListener(v -> {
            bondingFromSettingPage();
        });

        mailLogTv.setOnClickListener(v -> {
            startSendMailLog();
        });

        supportTv.setOnClickListener(v -> {
            startSendSupportMail(getString(R.string.text_link_support_mailbox));
        });

        websiteTv.setOnClickListener(v -> {
            startOpenWebsite(getString(R.string.text_link_website_tutorial));
        });

        // Navigation goes through the activity's nav host, so the click does nothing once the
        // fragment is detached. Whether the view is clickable is set by the LED-setup-enable
        // observer.
        ledColorTv.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                NavController navController = Navigation.findNavController(activity, R.id.navFragment);
                navController.navigate(R.id.action_settingsAboutFragment_to_ledSetupFragment);
            }
        });

        FragmentActivity parentActivity = getActivity();
        // The fragment installs its own toolbar as the activity's action bar and shows the up
        // arrow that onOptionsItemSelected handles. It then invalidates the menu so
        // onCreateOptionsMenu runs again for this screen.
        if (parentActivity instanceof AppCompatActivity) {
            Toolbar toolbar = rootView.findViewById(R.id.toolbar);
            ((AppCompatActivity) parentActivity).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.settings_title);
            }
            ((AppCompatActivity) parentActivity).invalidateOptionsMenu();
        }

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Timber.d("onAttach");
        // Stored before injection, because the rest of the fragment relies on this context being
        // set.
        mContext = context;

        FragmentActivity activity = getActivity();
        // Members are injected here, earlier than onActivityCreated, which calls get on the
        // injected providers.
        if (activity != null) {
            ((PscApplication) activity.getApplication())
                    .getApplicationComponent()
                    .inject(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Timber.d("onActivityCreated");
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // Activity-scoped, so every fragment of the same activity shares the same confirmation
            // state.
            mDialogViewModel = new ViewModelProvider(activity).get(DialogViewModel.class);
        }

        mTaskViewModel = shareViewModelProvider.get(TaskViewModel.class);
        mTaskStatusViewModel = shareViewModelProvider.get(TaskStatusViewModel.class);
        viewModel = boxDataViewModelProvider.get(BoxDataViewModel.class);
        mSettingsAboutViewModel = new ViewModelProvider(this).get(SettingsAboutViewModel.class);

        mTaskStatusViewModel.getBtConnectIndicatorLiveData()
                .observe(
                        getViewLifecycleOwner(),
                        isConnect -> {
                            // A null value greys out bonding but returns before forwarding, so
                            // SettingsAboutViewModel keeps its previous connection state. Both
                            // false and true are forwarded.
                            if (isConnect == null) {
                                bondingTv.setClickable(false);
                                bondingTv.setTextColor(Color.rgb(192, 192, 192));
                                return;
                            }
                            if (!isConnect) {
                                bondingTv.setClickable(false);
                                bondingTv.setTextColor(Color.rgb(192, 192, 192));
                            } else {
                                bondingTv.setClickable(true);
                                bondingTv.setTextColor(Color.parseColor("#148FC4"));
                            }
                            // Forwarding drives the screen view model: true lets the real transfer
                            // type through and raises the PC-name request flag, while false forces
                            // Idle and lowers the flag.
                            mSettingsAboutViewModel.setBtConnectIndicator(isConnect);
                        }
                );
        mTaskStatusViewModel.getTransferTypeLiveData().observe(
                getViewLifecycleOwner(),
                value -> {
                    // Null transfer types are dropped, so the screen view model keeps its last
                    // known type.
                    if (value == null) return;
                    mSettingsAboutViewModel.setTransferType(value);
                }
        );
        mSettingsAboutViewModel.getTransferType()
                .observe(
                        getViewLifecycleOwner(),
                        type -> {
                            Timber.d("transferType, %s", type);
                            // Backup, Share and Download count as a running transfer, and any
                            // other type or null leaves forgetting enabled. Example: while
                            // disconnected the screen view model reports Idle, so forgetting stays
                            // available even if the last reported type was Backup.
                            boolean isTransferringFile = false;
                            if (type != null) {
                                switch (type) {
                                    case Backup:
                                    case Share:
                                    case Download:
                                        isTransferringFile = true;
                                }
                            }
                            if (forgetLayout != null) {
                                forgetLayout.setClickable(!isTransferringFile);
                            }
                            // The listener is replaced on every emission, so it always matches the
                            // latest type: a toast during a transfer, and otherwise navigation to
                            // the forget-device dialog.
                            if (isTransferringFile) {
                                mTextViewForget.setOnClickListener(
                                        v -> Toast.makeText(mContext, getString(R.string.toast_during_backup), Toast.LENGTH_LONG).show()
                                );
                            } else {
                                mTextViewForget.setOnClickListener(v -> {
                                    NavController navController = Navigation.findNavController(v);
                                    navController.navigate(R.id.action_settingsAboutFragment_to_forgetDeviceDialogFragment);
                                });
                            }
                        }
                );

        mTaskStatusViewModel.getLedSetupEnableLiveData()
                .observe(
                        getViewLifecycleOwner(),
                        isEnable -> {
                            // Null is treated like false: the LED entry is greyed out and not
                            // clickable.
                            if (isEnable != null && isEnable) {
                                ledColorTv.setClickable(true);
                                ledColorTv.setTextColor(Color.parseColor("#148FC4"));
                            } else {
                                ledColorTv.setClickable(false);
                                ledColorTv.setTextColor(Color.rgb(192, 192, 192));
                            }
                        }
                );

        mSettingsAboutViewModel.getPcNameFlag()
                .observe(
                        getViewLifecycleOwner(),
                        flag -> {
                            // Because the flag is distinct until changed, the PC-name request is
                            // sent once per transition to connected, not on each repeated true.
                            if (flag == null) return;
                            if (flag) {
                                Timber.d("get pc name");
                                Intent intent = new Intent(mContext, BackupFileService.class);
                                intent.setAction("com.alverio.psc.action_request_pc_name");
                                mContext.startService(intent);
                            }
                        }
                );

        mTaskViewModel.getPcNameLiveData().observe(
                getViewLifecycleOwner(),
                statusStr -> {
                    // A null name clears the label instead of leaving the previous PC name on
                    // screen.
                    if ( statusStr == null ) {
                        mTextViewPcName.setText("");
                    } else {
                        mTextViewPcName.setText(statusStr);
                    }
                }
        );

        mTaskViewModel.getModel2640LiveData().observe(
                getViewLifecycleOwner(),
                isModel2640 -> {
                    // Both entries show only for a true value. When hidden, the LED layout is
                    // INVISIBLE and keeps its space, while the charging-first layout is GONE and
                    // collapses.
                    if (isModel2640 != null && isModel2640) {
                        mLedOnOffLayout.setVisibility(View.VISIBLE);
                        mChargingFirstLayout.setVisibility(View.VISIBLE);
                    } else {
                        mLedOnOffLayout.setVisibility(View.INVISIBLE);
                        mChargingFirstLayout.setVisibility(View.GONE);
                    }
                }
        );

        mDialogViewModel.getConfirmForgetLiveData()
                .observe(
                        getViewLifecycleOwner(),
                        shouldBond -> {
                            // Acts only on true. The confirmation is cleared first, so the same
                            // value delivered again, for example to the observer of a recreated
                            // view, does not repeat the forget.
                            if (shouldBond != null && shouldBond) {
                                mDialogViewModel.clearConfirmForget();
                                View v = getView();
                                if (v != null) {
                                    NavController navController = Navigation.findNavController(v);
                                    // Pops the top destination off the back stack before the
                                    // forget request is handled.
                                    navController.popBackStack();
                                }
                                if (activity != null) {
                                    // Forget the device only while no file transfer is running
                                    final boolean[] forgetHandled = {false};
                                    // Each confirmation registers a new observer tied to the view
                                    // lifecycle. When the transfer type already holds a value,
                                    // that value is delivered on registration, so the decision
                                    // uses the type at the moment of confirmation.
                                    mSettingsAboutViewModel.getTransferType()
                                            .observe(
                                                    getViewLifecycleOwner(),
                                                    type -> {
                                                        // Only the first emission is acted on for this
                                                        // confirmation.
                                                        if (forgetHandled[0]) return;
                                                        forgetHandled[0] = true;
                                                        // Same Backup/Share/Download test as the
                                                        // forget-entry observer; a running transfer gets a
                                                        // toast instead of the forget-device service action.
                                                        boolean isTransferringFile = false;
                                                        if (type != null) {
                                                            switch (type) {
                                                                case Backup:
                                                                case Share:
                                                                case Download:
                                                                    isTransferringFile = true;
                                                            }
                                                        }
                                                        if (isTransferringFile) {
                                                            Toast.makeText(activity, getString(R.string.toast_during_backup), Toast.LENGTH_LONG).show();
                                                        } else {
                                                            Intent i = new Intent(activity, BackupFileService.class);
                                                            i.setAction("com.alverio.psc.forget_device");
                                                            activity.startService(i);
                                                        }
                                                    }
                                            );
                                }
                            }
                        }
                );

        viewModel.getBoxDataList().observe(
                getViewLifecycleOwner(),
                myBoxList -> {
                    // A null or empty list leaves the previous device name in place, and only the
                    // first box is shown.
                    if (myBoxList != null && !myBoxList.isEmpty()) {
                        mTextViewDeviceName.setText(myBoxList.get(0).getBoxName());
                    }
                }
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause");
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
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        Timber.d("onCreateOptionsMenu");
        // Clearing drops any items already in the menu, so this screen shows only the action bar's
        // up arrow.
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
        int itemId = item.getItemId();
        // The up arrow enabled in onCreateView pops the back stack, and the item counts as handled
        // even when no view exists.
        if (itemId == android.R.id.home) {
            View v = getView();
            if (v != null) {
                NavController navController = Navigation.findNavController(v);
                navController.popBackStack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        Timber.d("onOptionsMenuClosed");
    }

    private String getVersionString() {
        // If the package lookup fails, the defaults give V(0). Otherwise, for example, version
        // name 1.2 with code 5 yields V1.2(5).
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "V" + versionName + "(" + versionCode + ")";
    }

    private void startSendSupportMail(String supportAddress) {
        Timber.d("startSendSupportMail");
        // The address is appended to a mailto URI and sent with ACTION_SENDTO, which opens an
        // email app with the recipient filled in.
        Uri uri = Uri.parse("mailto:" + supportAddress);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(it);
    }

    private void startOpenWebsite(String url) {
        Timber.d("startOpenWebsite");
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(it);
    }

    private void bondingFromSettingPage() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Asks BackupFileService to create a bond; nothing is started once the fragment is
            // detached from its activity.
            Intent intent = new Intent(activity, BackupFileService.class);
            intent.setAction("com.alverio.psc.action_create_bond_from_setting_page");
            activity.startService(intent);
        }
    }

    private void startSendMailLog() {
        Timber.d("startSendMailLog");
        // The log is written to a file first, and the path returned here is what gets attached.
        String logFilePath = FileUtility.writeLogToFile(mContext);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");    //set the type of content is text
        String[] emailReceiver = new String[]{getString(R.string.text_link_log_mailbox)};
        intent.putExtra(Intent.EXTRA_EMAIL, emailReceiver);
        File file = new File(logFilePath);
        if (file.exists() && file.canRead()) {
            Uri fileUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(
                            mContext, getString(R.string.authority_file_provider), file
                    ) : Uri.fromFile(file));
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            String string = "qico log file.";
            intent.putExtra(Intent.EXTRA_SUBJECT, string);
            // A chooser lets the user pick the app that sends the message.
            startActivity(Intent.createChooser(intent, "Send email..."));
        } else {
            // Tell the user the attachment is invalid
            Toast.makeText(mContext, "Attachment Error", Toast.LENGTH_SHORT).show();
            // Close the activity
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
