/*
 * Shows a confirm dialog with a single positive button, which calls setConfirmPair on the
 * activity-scoped DialogViewModel so whoever observes that model can react. onAttach stores the
 * context used to build the dialog, and onCreate fetches the view model. Both run before
 * onCreateDialog in the fragment lifecycle.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.DialogViewModel;
import com.alverio.qicoDirect.R;

public class ConfirmDialogFragment extends DialogFragment {
    private DialogViewModel mDialogViewModel;
    private Context mContext;

    public static ConfirmDialogFragment newInstance() {
        return new ConfirmDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Scoping the provider to the activity means this dialog and its observers share one
            // DialogViewModel instance.
            mDialogViewModel = new ViewModelProvider(activity).get(DialogViewModel.class);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog
                .Builder(mContext)
                .setTitle(R.string.confirm_fragment_title)
                .setMessage(R.string.confirm_fragment_content)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm_fragment_next,
                        (dialog1, which) -> mDialogViewModel.setConfirmPair())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // The listener returns true for BACK on key-up, which consumes that event. Together with
        // setCancelable(false) and no outside-touch cancel, the user can close the dialog only
        // through its button.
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
