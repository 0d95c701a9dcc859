/*
 * Shows a dialog that the user can leave only through its button, which opens the system
 * notification settings screen for this app. The target package comes from the context stored in
 * onAttach and is passed as the extra that the settings screen reads.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

public class NotificationBlockDialogFragment extends DialogFragment {
    private Context mContext;
    private DialogViewModel mDialogViewModel;

    public static NotificationBlockDialogFragment newInstance() {
        return new NotificationBlockDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            mDialogViewModel = new ViewModelProvider(fragmentActivity).get(DialogViewModel.class);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.text_notification_services_title)
                .setMessage(R.string.text_notification_services_content)
                .setCancelable(false)
                .setPositiveButton(R.string.text_notification_services_confirm, (d, w) -> {
                    Intent localIntent = new Intent();
                    // 直接跳转到应用通知设置的代码：
                    localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    // getPackageName gives this app's own package, so the settings page is scoped
                    // to this app.
                    localIntent.putExtra("android.provider.extra.APP_PACKAGE", mContext.getPackageName());
                    startActivity(localIntent);
                }).create();
        // Outside taps are ignored, and the key listener swallows the back key's release, so the
        // button is the only way to close the dialog.
        dialog.setCanceledOnTouchOutside(false);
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
