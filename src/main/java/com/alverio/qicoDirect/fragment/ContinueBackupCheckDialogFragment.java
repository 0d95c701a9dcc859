/*
 * Asks whether to continue a backup. Both buttons close the force-backup warning through
 * CommonMainViewModel and then start BackupFileService with the same backup action. The no button
 * adds one step first: it writes "0" through PreferenceUtility.setLastTimeFlag. The activity
 * captured in onCreate is the ViewModelProvider owner and also the context the click handlers use
 * to build the Intent and start the service.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.BackupFileService;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.utility.PreferenceUtility;

public class ContinueBackupCheckDialogFragment extends DialogFragment {
    private CommonMainViewModel mCommonMainViewModel;
    private Context mContext;
    /**
     * This field is not private and is assigned in onCreate. The click handlers read it later,
     * when they build the Intent and call startService.
     */
    FragmentActivity activity;

    public static ContinueBackupCheckDialogFragment newInstance() {
        return new ContinueBackupCheckDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (activity != null) {
            mCommonMainViewModel = new ViewModelProvider(activity).get(CommonMainViewModel.class);

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog
                .Builder(mContext)
                .setTitle(R.string.dialog_continue_backup_check_title)
                .setMessage(R.string.dialog_continue_backup_check_content)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_continue_backup_check_yes,
                        (dialog1, which) -> {
                            mCommonMainViewModel.setCloseWarningForceBackupDialog();
                            // This is an explicit Intent to BackupFileService carrying a custom
                            // action string. The no branch below sends an identical Intent.
                            Intent intent = new Intent(activity, BackupFileService.class);
                            intent.setAction("com.alverio.psc.action_backup_file_to_qico_drive");
                            activity.startService(intent);
                         })
                .setNegativeButton(R.string.dialog_continue_backup_check_no,
                            (dialog1, which) ->{
                                // This is the only step that differs from the yes path: the
                                // last-time flag is set to "0" before the same close-and-start
                                // steps run.
                                PreferenceUtility.setLastTimeFlag(mContext,"0");
                                mCommonMainViewModel.setCloseWarningForceBackupDialog();
                                Intent intent = new Intent(activity, BackupFileService.class);
                                intent.setAction("com.alverio.psc.action_backup_file_to_qico_drive");
                                activity.startService(intent);
                                })
                .create();
        dialog.setCanceledOnTouchOutside(false);

        // Consumes BACK on key-up, so one of the two buttons must be used to leave the dialog.
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) ->
                keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }


}
