/*
 * Permission page for READ_EXTERNAL_STORAGE; after a grant the base class pops to main, then this
 * marks readExternalStorage on the shared PermissionViewModel.
 */
package com.alverio.qicoDirect.permission;

import android.Manifest;

import com.alverio.qicoDirect.R;

public class PermissionReadExternalStorageFragment extends PermissionPageFragment {

    @Override
    String getPermission() {
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    @Override
    int getMessageId() {
        return R.string.permission_read_external_storage_message;
    }

    @Override
    void onGranted(PermissionViewModel permissionViewModel) {
        permissionViewModel.setReadExternalStorage(true);
    }
}
