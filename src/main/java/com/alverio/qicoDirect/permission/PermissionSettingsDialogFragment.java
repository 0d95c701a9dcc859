/*
 * Shows a non-cancelable alert whose title and message come from the arguments bundle built by
 * createArgs. Its positive button asks, through a PermissionViewModel shared with the host
 * activity, for the app's permission settings page to be opened. The Context is captured in
 * onAttach and the ViewModel in onCreate, so both are set before onCreateDialog builds the dialog.
 * Cancelling clears the request to null instead.
 */
package com.alverio.qicoDirect.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

public class PermissionSettingsDialogFragment extends DialogFragment {

    private Context mContext;

    private PermissionViewModel mPermissionViewModel;
    private static final String BUNDLE_KEY_TITLE_ID = "key_title_id";
    private static final String BUNDLE_KEY_MESSAGE_ID = "key_message_id";

    public static PermissionSettingsDialogFragment newInstance() {
        return new PermissionSettingsDialogFragment();
    }

    /**
     * The returned bundle must be passed to setArguments on the instance from newInstance, which
     * itself carries no arguments.
     */
    public static Bundle createArgs(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TITLE_ID, title);
        bundle.putString(BUNDLE_KEY_MESSAGE_ID, message);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentActivity activity = getActivity();
        if(activity != null) {
            // Scoping to the activity gives the fragment the same instance the activity observes.
            // The fragment must be attached to an activity for the button and cancel handlers to
            // reach it.
            mPermissionViewModel = new ViewModelProvider(activity).get(PermissionViewModel.class);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty strings apply only when no arguments were set; a bundle lacking a key yields
        // null for that text.
        String title = "";
        String message = "";
        Bundle args = getArguments();
        if(args != null) {
            title = args.getString(BUNDLE_KEY_TITLE_ID);
            message = args.getString(BUNDLE_KEY_MESSAGE_ID);
        }

        return new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> mPermissionViewModel.setOpenAppPermissionSettingsPageLiveData())
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mPermissionViewModel.clearOpenAppPermissionSettingsPageLiveData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
