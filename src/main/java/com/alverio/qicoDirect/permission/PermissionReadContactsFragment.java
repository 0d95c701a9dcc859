/*
 * Permission page for READ_CONTACTS; once granted, the base class pops back to main and this sets
 * readContacts on the shared PermissionViewModel.
 */
package com.alverio.qicoDirect.permission;

import android.Manifest;

import com.alverio.qicoDirect.R;

public class PermissionReadContactsFragment extends PermissionPageFragment {

    @Override
    String getPermission() {
        return Manifest.permission.READ_CONTACTS;
    }

    @Override
    int getMessageId() {
        return R.string.permission_read_contacts_message;
    }

    @Override
    void onGranted(PermissionViewModel permissionViewModel) {
        permissionViewModel.setReadContacts(true);
    }
}
