/*
 * Shows a guide dialog that only its button closes; the button opens the system's screen-casting
 * settings. If Build.BRAND is exactly "samsung", the button starts the vendor's Wi-Fi display
 * picker; on other devices it opens the Wi-Fi display settings. If no activity handles that
 * intent, the cast settings action is tried, and a second failure is only logged. The context used
 * to build the dialog is stored in onAttach, which the fragment lifecycle runs before
 * onCreateDialog.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.DialogViewModel;
import com.alverio.qicoDirect.R;

import timber.log.Timber;

public class MiraCastGuideDialogFragment extends DialogFragment {
    private Context mContext;
    private DialogViewModel mDialogViewModel;
    private TaskViewModel mTaskViewModel;

    public static MiraCastGuideDialogFragment newInstance() {
        return new MiraCastGuideDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            mDialogViewModel = new ViewModelProvider(fragmentActivity).get(DialogViewModel.class);
            mTaskViewModel = new ViewModelProvider(fragmentActivity).get(TaskViewModel.class);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_mira_cast_guide_title)
                .setMessage(R.string.dialog_mira_cast_guide_content)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_mira_cast_guide_confirm, (d, w) -> {
                    Timber.d("[Morgan] brand = %s", Build.BRAND);

                    try {
                        // The comparison is case-sensitive, so a brand reported as "Samsung" takes
                        // the else branch.
                        if (Build.BRAND.equals("samsung")) {
                            Timber.d("[Morgan] LAUNCH_WFD_PICKER_DLG");
                            Intent samsungIntent = new Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG");
                            samsungIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(samsungIntent);
                        } else {
                            Timber.d("[Morgan] WIFI_DISPLAY_SETTINGS");
                            Intent castIntent = new Intent("android.settings.WIFI_DISPLAY_SETTINGS");
                            castIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(castIntent);
                        }
                    } catch (ActivityNotFoundException e) {
                        try {
                            Timber.d("[Morgan] CAST_SETTINGS");
                            Intent castIntent = new Intent("android.settings.CAST_SETTINGS");
                            castIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(castIntent);
                        } catch (ActivityNotFoundException e1) {
                            Timber.d(e1);
                        }
                    }
                }).create();
        // With setCancelable(false) and the key listener below, outside taps and the back key
        // cannot close the dialog; only the button does.
        dialog.setCanceledOnTouchOutside(false);
        // Returning true for the back key's release consumes it before the dialog's own back
        // handling sees it.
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
