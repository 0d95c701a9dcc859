/*
 * Modal warning dialog whose only exit is the OK button, which tells the activity-scoped
 * CommonMainViewModel to close it. Touching outside the dialog and pressing back are both blocked.
 * The dialog is built with the context saved in onAttach, which runs before onCreate and
 * onCreateDialog.
 */
package com.alverio.qicoDirect.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.R;

public class BleShareFailDialogFragment extends DialogFragment {

    private Context mContext;
    private CommonMainViewModel mCommonMainViewModel;

    public static BleShareFailDialogFragment newInstance() {
        BleShareFailDialogFragment dialogFragment = new BleShareFailDialogFragment();
        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so the close request reaches whatever observes that activity's
        // shared instance.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            mCommonMainViewModel = new ViewModelProvider(activity).get(CommonMainViewModel.class);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
            .setTitle(R.string.dialog_warning_ble_share_fail_title)
            .setMessage(R.string.dialog_warning_ble_share_fail)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                mCommonMainViewModel.setCloseBleShareFailDialog();
            })
            .create();

        alertDialog.setCanceledOnTouchOutside(false);

        // Back is consumed on key up, where a dialog handles it, so back can't dismiss the dialog;
        // all other keys pass through.
        alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                return true;
            }
            return false;
        });

        return alertDialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }


}
