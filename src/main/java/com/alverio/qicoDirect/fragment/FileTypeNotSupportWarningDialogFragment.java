/*
 * Shows a one-button warning that a file type is not supported, and reports the OK press to a
 * download-file view model shared with the host activity. onAttach stores the context and onCreate
 * fetches the view model, both before onCreateDialog uses them, so the builder and the button
 * listener find their fields set.
 */
package com.alverio.qicoDirect.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.R;

public class FileTypeNotSupportWarningDialogFragment extends DialogFragment {
    private Context mContext;
    private CommonDownloadFileViewModel mCommonDownloadFileViewModel;

    /**
     * Package-private factory; it sets no argument Bundle.
     */
    static FileTypeNotSupportWarningDialogFragment newInstance() {
        return new FileTypeNotSupportWarningDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Scoped to the activity, so this is the same view model instance the activity and its
            // other fragments observe.
            mCommonDownloadFileViewModel = new ViewModelProvider(activity).get(CommonDownloadFileViewModel.class);
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Only the OK button calls the view model; back or an outside touch dismisses the dialog
        // without reporting closure.
        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_warning_share_duplicate_title)
                .setMessage(R.string.dialog_warning_file_not_support_message)
                .setPositiveButton(android.R.string.ok,
                        (dialogInterface, i) -> mCommonDownloadFileViewModel.setCloseFileTypeNotSupportWarningDialog())
                .create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
