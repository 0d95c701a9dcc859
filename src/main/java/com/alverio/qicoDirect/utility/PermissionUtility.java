/*
 * Opens this app's system details page, and requests single runtime permissions from a Fragment or
 * an Activity. Request code 600 marks a request made when the system says a rationale should be
 * shown, and 601 one made when it says not, so the results callback can tell them apart. The
 * settings page returns with code 610.
 */
package com.alverio.qicoDirect.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PermissionUtility {
    /**
     * Zero-length template, so toArray returns a new String[] sized to the list.
     */
    private static final String[] EMPTY_TEMPLATE = {};

    public static void openApplicationPermissionSettings(Activity activity) {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(i, 610);
    }

    public static void emitRequestPermission(Fragment fragment, String permission) {
        boolean should = fragment.shouldShowRequestPermissionRationale(permission);
        // The log label stays the same whatever permission is requested.
        Timber.d("READ_EXTERNAL_STORAGE, should: %s", should);
        int requestCode = should ? 600 : 601;
        List<String> permissions = new ArrayList<>();
        permissions.add(permission);
        fragment.requestPermissions(permissions.toArray(EMPTY_TEMPLATE), requestCode);
    }

    public static void emitRequestPermission(Activity activity, String permission) {
        boolean should = activity.shouldShowRequestPermissionRationale(permission);
        Timber.d("READ_EXTERNAL_STORAGE, should: %s", should);
        int requestCode = should ? 600 : 601;
        List<String> permissions = new ArrayList<>();
        permissions.add(permission);
        activity.requestPermissions(permissions.toArray(EMPTY_TEMPLATE), requestCode);
    }
}
