/*
 * Displays the Wi-Fi connection warning as a modal dialog. Pressing OK posts true on the
 * connect-WiFi close signal of the activity-scoped CommonMainViewModel. The context saved in
 * onAttach builds the dialog. The view model fetched in onCreate is the instance the click handler
 * posts to.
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

public class ConnectWiFiWarningDialogFragment extends DialogFragment {
    private CommonMainViewModel mCommonMainViewModel;
    private Context mContext;

    static ConnectWiFiWarningDialogFragment newInstance() {
        return new ConnectWiFiWarningDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // This is the same instance the main screen gets from the activity, so the close
            // signal reaches it.
            mCommonMainViewModel = new ViewModelProvider(activity).get(CommonMainViewModel.class);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog
                .Builder(mContext)
                .setTitle(R.string.dialog_warning_wifi_connect_title)
                .setMessage(R.string.dialog_warning_wifi_connect)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        (dialog1, which) -> mCommonMainViewModel.setCloseConnectWiFiWarningDialog())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Consumes BACK on key-up, so the warning cannot be backed out of without pressing OK.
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
