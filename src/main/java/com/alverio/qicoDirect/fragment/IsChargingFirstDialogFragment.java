/*
 * Shows a blocking notice that the device must be charged first, closed only through its OK
 * button, which calls setCloseIsChargingFirstDialog on the activity-scoped CommonMainViewModel.
 * The context comes from onAttach and the view model from onCreate, both ready before
 * onCreateDialog builds the alert.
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

public class IsChargingFirstDialogFragment extends DialogFragment {
    private Context mContext;
    private CommonMainViewModel mCommonMainViewModel;

    static IsChargingFirstDialogFragment newInstance() {
        return new IsChargingFirstDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Shared with the activity, so the activity can observe when the notice is closed.
            mCommonMainViewModel = new ViewModelProvider(activity).get(CommonMainViewModel.class);
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // setCancelable(false) on the builder stops back and outside touch from cancelling the
        // dialog at the Dialog level.
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_charging_first_title)
                .setMessage(R.string.dialog_warning_charging_first)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        (dialogInterface, i) -> mCommonMainViewModel.setCloseIsChargingFirstDialog())
                .create();

        // Outside touches are also blocked here, so the dialog stays until OK.
        dialog.setCanceledOnTouchOutside(false);
        // Returning true for a back key-up consumes it before the Dialog's own back handling; any
        // other key returns false and is processed normally, so only OK dismisses.
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) ->
                keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
