/*
 * Warns that the file server is not ready, using a modal AppCompat dialog. Its OK button posts
 * true on the file-server close signal of CommonMainViewModel. The view model comes from the
 * activity in onCreate, so it is the instance the main screen observes. The context kept in
 * onAttach builds the dialog.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.R;

public class FileServerNotReadyWarningDialogFragment extends DialogFragment {
    private CommonMainViewModel mCommonMainViewModel;
    private Context mContext;

    static FileServerNotReadyWarningDialogFragment newInstance() {
        return new FileServerNotReadyWarningDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Resolved from the activity's ViewModelStore, so it outlives configuration changes
            // along with the screen's reference.
            mCommonMainViewModel = new ViewModelProvider(activity).get(CommonMainViewModel.class);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog
                .Builder(mContext)
                .setTitle(R.string.dialog_warning_file_server_title)
                .setMessage(R.string.dialog_warning_file_server)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        (dialog1, which) -> mCommonMainViewModel.setCloseFileServerNotReadyDialog())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Returning true for BACK on key-up consumes the event, so the dialog stays open until OK
        // is pressed.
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
