/*
 * Shows a modal warning that sharing a file failed. Its confirm button posts true on the close
 * signal of CommonFileNotTransferredViewModel. That model is obtained from the activity, so the
 * observing screen receives the signal. setCancelable(false), no outside-touch cancel and a key
 * listener that consumes BACK stop the user from dismissing the dialog any other way.
 */
package com.alverio.qicoDirect.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.R;

public class FileNotTransferredWarningDialogFragment extends DialogFragment {
    /**
     * Despite its name, this field holds the CommonFileNotTransferredViewModel.
     */
    private CommonFileNotTransferredViewModel mCommonMainViewModel;
    private Context mContext;

    public static FileNotTransferredWarningDialogFragment newInstance() {
        return new FileNotTransferredWarningDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            mCommonMainViewModel = new ViewModelProvider(activity).get(CommonFileNotTransferredViewModel.class);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_warning_share_file_fail_title)
                .setCancelable(false)
                .setMessage(R.string.dialog_warning_share_file_fail_content)
                .setPositiveButton(R.string.dialog_warning_share_file_fail_confirm,
                        (dialog1, which) -> mCommonMainViewModel.setCloseFileNotTransferredDialog())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) ->
                keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mCommonMainViewModel.setCloseFileNotTransferredDialog();
    }
}
