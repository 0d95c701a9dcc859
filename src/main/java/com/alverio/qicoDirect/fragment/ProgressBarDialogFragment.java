/*
 * Shows a dialog with no buttons, built from the progress layout with a connecting message. The
 * user cannot dismiss it, so it stays until other code closes it.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alverio.qicoDirect.R;

public class ProgressBarDialogFragment extends DialogFragment {
    private Context mContext;

    public static ProgressBarDialogFragment newInstance() {
        return new ProgressBarDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A null root works here because setView on the AlertDialog supplies the parent later.
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.fragment_progress_bar, null, false);
        TextView messageTextView = dialogView.findViewById(R.id.textViewMessage);
        messageTextView.setText(getString(R.string.text_connecting));

        AlertDialog dialog = new AlertDialog.Builder(mContext).setView(dialogView).create();
        dialog.setCanceledOnTouchOutside(false);
        // Consuming the back key's release, with outside taps off, leaves no user action that
        // closes this dialog.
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
