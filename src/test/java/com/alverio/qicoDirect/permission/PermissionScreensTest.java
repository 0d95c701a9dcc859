/*
 * Launches MainActivity under Robolectric with the pair record and confirmed preferences set, then
 * walks the permission pages in turn. For each page it checks the current navigation destination,
 * taps the allow button, checks which permission was requested, grants it and hands the result
 * back to the activity. After the last page it expects the main fragment.
 */
package com.alverio.qicoDirect.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.alverio.qicoDirect.MainActivity;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {

    @Test
    public void eachPermissionPageAsksInTurnThenTheMainScreenShows() {
        Application application = RuntimeEnvironment.getApplication();
        // Both preferences are written before buildActivity, so they are in place when setup()
        // runs the activity's start-up callbacks.
        PreferenceUtility.setPairRecord(application);
        PreferenceUtility.setConfirmed(application);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavController navController = Navigation.findNavController(activity, R.id.navFragment);

        // Parallel arrays: entry i of pages is the destination that must request entry i of
        // permissions.
        int[] pages = {R.id.permissionReadExternalStorageFragment, R.id.permissionReadContactsFragment,
                R.id.permissionAccessCoarseLocationFragment};
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION};
        for (int i = 0; i < pages.length; i++) {
            // Idling the main looper lets any pending navigation finish before the destination is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[i], navController.getCurrentDestination().getId());

            activity.findViewById(R.id.permission_allow).performClick();
            // The shadow records the last requestPermissions call. The test reads its request code
            // and first permission from it.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(permissions[i], request.requestedPermissions[0]);

            // The grant is recorded on the shadow application, and the result is passed to
            // onRequestPermissionsResult directly, since no dialog answers the request here.
            shadowOf(application).grantPermissions(permissions[i]);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // What the framework clears when it delivers the result, so the next page may ask.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        }
        // A final idle lets the navigation that follows the last grant take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.mainFragment, navController.getCurrentDestination().getId());
    }
}
