package com.alverio.qicoDirect.permission;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;

import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.fragment.TaskViewModel;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;

import javax.inject.Inject;

/**
 * MainActivity checks ACCESS_FINE_LOCATION for this page, so that is the permission it asks for.
 */
public class PermissionAccessCoarseLocationFragment extends PermissionPageFragment {

    @Inject
    ShareViewModule.ShareViewModelProvider shareViewModelProvider;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ((PscApplication) requireActivity().getApplication()).getApplicationComponent().inject(this);
    }

    @Override
    String getPermission() {
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }

    @Override
    int getMessageId() {
        return R.string.permission_access_location_message;
    }

    @Override
    void onGranted(PermissionViewModel permissionViewModel) {
        permissionViewModel.setAccessCoarseLocation(true);
        // The network name needs the location grant, so it is read again now.
        shareViewModelProvider.get(TaskViewModel.class).setCheckWifiUpdateLiveData();
    }
}
