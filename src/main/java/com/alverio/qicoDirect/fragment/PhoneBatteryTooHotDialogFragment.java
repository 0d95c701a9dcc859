/*
 * Warns that the phone battery is too hot in a dialog that only its OK button can close, and
 * signals the close through CommonMainViewModel. The view model is fetched in onCreate from the
 * activity's provider, so the instance is shared with the activity and any fragment that reads the
 * same class and can observe the confirmation.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.R;

public class PhoneBatteryTooHotDialogFragment extends DialogFragment {
    private Context mContext;
    private CommonMainViewModel mCommonMainViewModel;

    static PhoneBatteryTooHotDialogFragment newInstance() {
        return new PhoneBatteryTooHotDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            mCommonMainViewModel = new ViewModelProvider(fragmentActivity).get(CommonMainViewModel.class);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_phone_battery_too_hot_title)
                .setMessage(R.string.dialog_warning_phone_battery_too_hot)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // This runs only on the OK click, since back and outside taps cannot dismiss
                    // the dialog.
                    mCommonMainViewModel.setClosePhoneBatteryTooHotDialog();
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        // Consuming the back key's release keeps the dialog's back handling from running.
        dialog.setOnKeyListener((dialog1, keyCode, event) ->
                event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
