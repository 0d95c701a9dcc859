/*
 * Shows a non-cancellable warning dialog about a duplicate share and reports its dismissal to the
 * activity-scoped CommonMainViewModel. The view model is looked up in onCreate and the context is
 * stored in onAttach; both run before onCreateDialog builds the dialog. Only the OK button closes
 * the dialog, because touching outside, cancelling and the back key are all blocked.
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

public class ShareWarningDialogFragment extends DialogFragment {
    private Context mContext;
    private CommonMainViewModel mCommonMainViewModel;

    public static ShareWarningDialogFragment newInstance() {
        return new ShareWarningDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // Scoped to the activity, so the close request raised by the OK button is visible to
            // anything sharing that activity's view model.
            mCommonMainViewModel = new ViewModelProvider(activity).get(CommonMainViewModel.class);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog ad = new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_warning_share_duplicate_title)
                .setMessage(R.string.dialog_warning_share_duplicate)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> mCommonMainViewModel.setCloseShareWarningDialog())
                .create();
        ad.setCanceledOnTouchOutside(false);
        // Swallow the back key so the dialog stays open
        ad.setOnKeyListener((dialog, keyCode, event) -> {
            // Returns true only for the release of the back key. Every other key and action
            // returns false and goes to the dialog's default handling.
            return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
        });
        return ad;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
