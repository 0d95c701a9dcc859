/*
 * Asks the user to confirm a file deletion and reports the answer through the activity-scoped
 * CommonDownloadFileViewModel: OK posts true and Cancel posts false. Unlike the neighbouring
 * dialogs it stays cancelable. A dialog cancelled by BACK or an outside tap reaches onCancel,
 * which posts the same false as the Cancel button.
 */
package com.alverio.qicoDirect.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.R;

public class FileDeleteConFirmDialogFragment extends DialogFragment {

    private Context mContext;
    private CommonDownloadFileViewModel mCommonDownloadFileViewModel;

    static FileDeleteConFirmDialogFragment newInstance() {
        return new FileDeleteConFirmDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            mCommonDownloadFileViewModel = new ViewModelProvider(activity).get(CommonDownloadFileViewModel.class);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the platform android.app.AlertDialog builder, not the AppCompat builder the
        // neighbouring dialogs use, and sets no key listener.
        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_warning_delete_file_title)
                .setMessage(R.string.dialog_warning_delete_file_message)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> mCommonDownloadFileViewModel.setConfirmFileDelete())
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> mCommonDownloadFileViewModel.setCancelFileDelete())
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mCommonDownloadFileViewModel.setCancelFileDelete();
    }
}
