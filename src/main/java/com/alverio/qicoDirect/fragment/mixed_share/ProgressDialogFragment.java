/*
 * Shows a modal dialog holding a progress layout and the share-preparation message, built as an
 * AlertDialog around an inflated view. onAttach stores the context, and onCreateDialog later uses
 * it to inflate the layout and build the dialog. The fragment lifecycle attaches the fragment
 * before it asks for the dialog, so mContext is set by then.
 */
package com.alverio.qicoDirect.fragment.mixed_share;

import android.annotation.SuppressLint;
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

public class ProgressDialogFragment extends DialogFragment {

    //region variable
    private Context mContext;
    //endregion

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The layout is inflated with no parent, so its root layout params are not applied; the
        // AlertDialog takes the view through setView.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_progress_bar, null, false);

        TextView tvMessage = view.findViewById(R.id.textViewMessage);
        String message = getString(R.string.text_prepare_share);
        tvMessage.setText(message);

        AlertDialog dialog = new AlertDialog.Builder(mContext).setView(view).create();
        // Touches outside the dialog do not cancel it, so the progress stays on screen while
        // sharing is prepared.
        dialog.setCanceledOnTouchOutside(false);
        // Swallow the back key so the dialog cannot be dismissed while preparing
        dialog.setOnKeyListener((dialog1, keyCode, event) -> event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
