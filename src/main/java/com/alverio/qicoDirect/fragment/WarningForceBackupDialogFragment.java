/*
 * Warns before a forced backup and lets the user start or decline it. onAttach stores the context
 * used to build the dialog, and onCreate fetches the activity-scoped CommonMainViewModel. Both
 * buttons tell that view model the dialog is closed, and OK also starts BackupFileService. Neither
 * an outside touch nor the back key dismisses the dialog.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.BackupFileService;
import com.alverio.qicoDirect.R;

public class WarningForceBackupDialogFragment extends DialogFragment {

    FragmentActivity activity;
    private Context mContext;
    private CommonMainViewModel mCommonMainViewModel;

    static WarningForceBackupDialogFragment newInstance() {
        return new WarningForceBackupDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (activity != null) {
            // The provider is scoped to the host activity, so the dialog shares the
            // CommonMainViewModel instance that the activity and its other fragments use. If no
            // activity is attached, the field stays null.
            mCommonMainViewModel = new ViewModelProvider(activity).get(CommonMainViewModel.class);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_warning_froce_backup_title)
                .setMessage(R.string.dialog_warning_froce_backup)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {

                    mCommonMainViewModel.setCloseWarningForceBackupDialog();
                    // Start force backup.
                    Intent intent = new Intent(activity, BackupFileService.class);
                    // The action string is the only thing that marks this start as a forced
                    // backup; the intent carries no extras.
                    intent.setAction("com.alverio.psc.BackupFileService.force_backup");
                    activity.startService(intent);
                })
                .setNegativeButton(android.R.string.cancel, (dialog1, which) ->
                        mCommonMainViewModel.setCloseWarningForceBackupDialog())
                .create();

        dialog.setCanceledOnTouchOutside(false);
        // A dialog cancels on the release of the back key, so consuming ACTION_UP keeps this one
        // open. Every other key event returns false and gets default handling.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {

            // Back key is disabled.
            return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
        });
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
