/*
 * Asks the user, in a dialog that only its button closes, to choose a storage folder, and launches
 * the system folder picker when the button is pressed. The picker request asks for read, write and
 * prefix URI grants and starts at the primary external storage root.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.alverio.qicoDirect.DialogViewModel;
import com.alverio.qicoDirect.R;

public class QicoReaderAttachedDialogFragment extends DialogFragment {
    private Context mContext;
    private DialogViewModel mDialogViewModel;
    private TaskViewModel mTaskViewModel;

    public static QicoReaderAttachedDialogFragment newInstance() {
        return new QicoReaderAttachedDialogFragment();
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
                .setTitle(R.string.dialog_qico_reader_attached_title)
                .setMessage(R.string.dialog_qico_reader_attached_content)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_qico_reader_attached_confirm, (d, w) -> {
                    // ACTION_OPEN_DOCUMENT_TREE returns a tree URI for the folder the user picks,
                    // delivered to the result callback of the fragment that started it.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                    // The prefix grant asks for the permission to cover every document URI under
                    // the chosen tree, not just the tree URI itself.
                    intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Optionally, specify a URI for the directory that should be opened in
                    // the system file picker before your app creates the document.
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                            Uri.parse("content://com.android.externalstorage.documents/primary"));

                    // This dialog is gone once its button is pressed, so the picker is started
                    // from the page under it, MainFragment, which stores the tree for code 611.
                    getParentFragmentManager().getPrimaryNavigationFragment().startActivityForResult(intent, 611);
                }).create();
        // Outside taps are ignored and the listener consumes the back key's release, so the button
        // is the only exit.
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
