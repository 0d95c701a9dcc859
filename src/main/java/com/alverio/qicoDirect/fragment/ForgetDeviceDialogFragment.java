/*
 * Asks the user to confirm forgetting a device and, on confirmation, signals an activity-scoped
 * DialogViewModel that an observer acts on. The context saved in onAttach builds an AppCompat
 * alert, and the view model fetched in onCreate receives the confirmation.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.DialogViewModel;
import com.alverio.qicoDirect.R;

public class ForgetDeviceDialogFragment extends DialogFragment {

    private Context mContext;
    private DialogViewModel mDialogViewModel;

    /**
     * Public factory, unlike the package-private ones beside it; no arguments are passed.
     */
    public static ForgetDeviceDialogFragment newInstance() {
        return new ForgetDeviceDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // The activity scope lets whatever triggered this dialog observe the same instance and
            // react to setConfirmForget.
            mDialogViewModel = new ViewModelProvider(activity).get(DialogViewModel.class);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty negative listener gives a cancel button that only dismisses; cancel, back or
        // outside touch never reach the view model, so observers hear confirmations alone.
        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_title_warning)
                .setMessage(R.string.dialog_forget_title)
                .setPositiveButton(R.string.dialog_forget_btn_ok,
                        (dialogInterface, i) -> mDialogViewModel.setConfirmForget())
                .setNegativeButton(android.R.string.cancel,
                        (dialogInterface, i) -> {
                        })
                .create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
