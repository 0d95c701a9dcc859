/*
 * Shows a modal alert about location services that can be left only through its single button: it
 * is not cancelable, outside touches are ignored and the release of the back key is consumed.
 * onCreate fetches the activity-scoped DialogViewModel, and the context for building the dialog
 * comes from onAttach, which runs before onCreateDialog.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.DialogViewModel;
import com.alverio.qicoDirect.R;

public class LocationServicesDialogFragment extends DialogFragment {
    private DialogViewModel mDialogViewModel;
    private Context mContext;

    public LocationServicesDialogFragment() {
    }

    public static LocationServicesDialogFragment newInstance() {
        return new LocationServicesDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            mDialogViewModel = new ViewModelProvider(fragmentActivity).get(DialogViewModel.class);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty positive-button listener still closes the dialog, since AlertDialog dismisses
        // on a button click.
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.text_location_services_title)
                .setMessage(R.string.text_location_services_content)
                .setCancelable(false)
                .setPositiveButton(R.string.text_location_services_confirm, (dialogInterface, i) -> {
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Returning true for ACTION_UP of the back key consumes it; every other key event,
        // including the back key's ACTION_DOWN, falls through.
        dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_BACK) {
                return true;
            } else {
                return false;
            }
        });
        return dialog;
    }
}
