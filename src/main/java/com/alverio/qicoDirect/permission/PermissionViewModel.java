/*
 * Holds grant results for read storage, contacts, coarse location and write storage, fed by the
 * set methods, and derives "should request" streams that form a chain. Each later stream only
 * follows its own permission once the previous one in that order is reported granted, so observers
 * can prompt one permission at a time. Every derived stream is wrapped in distinctUntilChanged, so
 * repeated equal results do not re-trigger observers. A separate flag, set to true by the settings
 * dialog's button and cleared to null on cancel, tells observers to open the app's permission
 * settings page.
 */
package com.alverio.qicoDirect.permission;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

public class PermissionViewModel extends ViewModel {

    private final MutableLiveData<Boolean> mReadExternalStorageLiveData;
    private final MutableLiveData<Boolean> mReadContactsLiveData;
    private final MutableLiveData<Boolean> mAccessCoarseLocationLiveData;
    private final MutableLiveData<Boolean> mWriteExternalStorageLiveData;
    private final MutableLiveData<Boolean> mOpenAppPermissionSettingsPageLiveData;
    private final LiveData<Boolean> mShouldRequestReadExternalStoragePermission;
    private final LiveData<Boolean> mShouldRequestReadContactsPermission;
    private final LiveData<Boolean> mShouldRequestAccessCoarseLocationPermission;
    private final LiveData<Boolean> mShouldRequestWriteExternalStoragePermission;
    private final LiveData<Boolean> mAllPermissionGrant;

    public PermissionViewModel() {
        mReadExternalStorageLiveData = new MutableLiveData<>();
        mReadContactsLiveData = new MutableLiveData<>();
        mAccessCoarseLocationLiveData = new MutableLiveData<>();
        mWriteExternalStorageLiveData = new MutableLiveData<>();
        mOpenAppPermissionSettingsPageLiveData = new MutableLiveData<>();

        // True until read storage is reported granted, and a null value counts as not granted.
        // Nothing is emitted before the first setReadExternalStorage call, since the source holds
        // no value until then.
        mShouldRequestReadExternalStoragePermission = Transformations.distinctUntilChanged(Transformations.map(
                mReadExternalStorageLiveData,
                isGranted -> isGranted == null || !isGranted));

        // Example: setReadExternalStorage(true) then setReadContacts(false) emits true here. If
        // read storage later turns false, the null return detaches the inner source, so this
        // stream stops updating and keeps its last value.
        mShouldRequestReadContactsPermission = Transformations.distinctUntilChanged(Transformations.switchMap(
                mReadExternalStorageLiveData,
                isGranted -> {
                    if(isGranted != null && isGranted) {
                        return Transformations.map(mReadContactsLiveData, isContactsGranted -> isContactsGranted == null || !isContactsGranted);
                    } else {
                        return null;
                    }
                }));

        // This stream is keyed on contacts, not on read storage, so it follows the location flag
        // as soon as contacts is true, whatever read storage holds.
        mShouldRequestAccessCoarseLocationPermission = Transformations.distinctUntilChanged(Transformations.switchMap(
                mReadContactsLiveData,
                isContactsGranted -> {
                    if(isContactsGranted != null && isContactsGranted) {
                        return Transformations.map(mAccessCoarseLocationLiveData, isLocationGranted -> isLocationGranted == null || !isLocationGranted);
                    } else {
                        return null;
                    }
                }));

        // Same pattern one step later: the write-storage flag is followed only while coarse
        // location is reported granted.
        mShouldRequestWriteExternalStoragePermission = Transformations.distinctUntilChanged(Transformations.switchMap(
                mAccessCoarseLocationLiveData,
                isLocationGranted -> {
                    if(isLocationGranted != null && isLocationGranted) {
                        return Transformations.map(mWriteExternalStorageLiveData, isWriteGranted -> isWriteGranted == null || !isWriteGranted);
                    } else {
                        return null;
                    }
                }));

        // Emits the coarse-location flag itself, and only while read storage and contacts are both
        // true; the write-storage flag takes no part in this value.
        mAllPermissionGrant = Transformations.distinctUntilChanged(Transformations.switchMap(
                mReadExternalStorageLiveData,
                isReadGranted -> {
                    if(isReadGranted != null && isReadGranted) {
                        return Transformations.switchMap(mReadContactsLiveData, isReadContactsGranted -> {
                            if(isReadContactsGranted != null && isReadContactsGranted) {
                                return mAccessCoarseLocationLiveData;
                            } else {
                                return null;
                            }
                        });
                    } else {
                        return null;
                    }
                }));
    }

    public LiveData<Boolean> getAllPermissionGrantLiveData() {
        return mAllPermissionGrant;
    }

    public LiveData<Boolean> shouldRequestReadExternalStoragePermission() {
        return mShouldRequestReadExternalStoragePermission;
    }

    /**
     * setValue must run on the main thread, as LiveData requires. Each call dispatches even when
     * the value is unchanged, and the derived streams drop the repeat.
     */
    public void setReadExternalStorage(boolean granted) {
        mReadExternalStorageLiveData.setValue(granted);
    }

    public LiveData<Boolean> shouldRequestReadContactsPermission() {
        return mShouldRequestReadContactsPermission;
    }

    public void setReadContacts(boolean granted) {
        mReadContactsLiveData.setValue(granted);
    }

    public LiveData<Boolean> shouldRequestAccessCoarseLocationPermission() {
        return mShouldRequestAccessCoarseLocationPermission;
    }

    public void setAccessCoarseLocation(boolean granted) {
        mAccessCoarseLocationLiveData.setValue(granted);
    }

    public LiveData<Boolean> shouldRequestWriteExternalStoragePermission() {
        return mShouldRequestWriteExternalStoragePermission;
    }

    public void setWriteExternalStorage(boolean granted) {
        mWriteExternalStorageLiveData.setValue(granted);
    }

    public LiveData<Boolean> getOpenAppPermissionSettingsPageLiveData() {
        return mOpenAppPermissionSettingsPageLiveData;
    }

    public void setOpenAppPermissionSettingsPageLiveData() {
        mOpenAppPermissionSettingsPageLiveData.setValue(true);
    }

    /**
     * Null rather than false marks the request as cleared, and observers receive that null as a
     * new value.
     */
    public void clearOpenAppPermissionSettingsPageLiveData() {
        mOpenAppPermissionSettingsPageLiveData.setValue(null);
    }

}
