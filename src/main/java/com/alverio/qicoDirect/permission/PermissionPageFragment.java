package com.alverio.qicoDirect.permission;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.utility.PermissionUtility;

/**
 * A page that explains one runtime permission and asks for it. Once it is granted, the page
 * returns to the main screen and reports the grant to the activity's PermissionViewModel, whose
 * observers in MainActivity route to the next page.
 */
abstract class PermissionPageFragment extends Fragment {

    abstract String getPermission();

    abstract int getMessageId();

    abstract void onGranted(PermissionViewModel permissionViewModel);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_permission, container, false);
        ((TextView) rootView.findViewById(R.id.permission_message)).setText(getMessageId());
        rootView.findViewById(R.id.permission_allow).setOnClickListener(
                v -> PermissionUtility.emitRequestPermission(this, getPermission()));
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Popped before the grant is reported, so the route to the next page starts from main.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            NavHostFragment.findNavController(this).popBackStack(R.id.mainFragment, false);
            onGranted(new ViewModelProvider(requireActivity()).get(PermissionViewModel.class));
        }
    }
}
