/*
 * Publishes byte-level progress for four transfers, as pairs of observable totals and transferred
 * counts: photo backup, video backup, share and file fetch. Each pair follows one order. Setting a
 * total first resets its transferred value to zero and then publishes the total, while later
 * transferred updates touch only the transferred stream. Getters expose read-only LiveData and the
 * MutableLiveData fields stay private, so values change only through these setters.
 */
package com.alverio.qicoDirect.database;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProgressViewModel extends AndroidViewModel {

    /**
     * No initial values are given, so getValue on any of these returns null until its setter runs.
     */
    private final MutableLiveData<Long> mBackupPhotoTotalBytesLiveData = new MutableLiveData<>();
    private final MutableLiveData<Long> mBackupPhotoTransferredBytesLiveData = new MutableLiveData<>();
    private final MutableLiveData<Long> mBackupVideoTotalBytesLiveData = new MutableLiveData<>();
    private final MutableLiveData<Long> mBackupVideoTransferredBytesLiveData = new MutableLiveData<>();

    private final MutableLiveData<Long> mTotalBytesShareLiveData = new MutableLiveData<>();
    private final MutableLiveData<Long> mTransferredBytesShareLiveData = new MutableLiveData<>();

    private final MutableLiveData<Long> mTotalBytesFetchFileLieData = new MutableLiveData<>();
    private final MutableLiveData<Long> mTransferredBytesFetchFileLiveData = new MutableLiveData<>();

    @Inject
    public ProgressViewModel(Application application) {
        super(application);
    }

    public LiveData<Long> getBackupPhotoTotalBytesLiveData() {
        return mBackupPhotoTotalBytesLiveData;
    }

    // A new total restarts the transferred count at zero
    public void setBackupPhotoTotalBytes(long backupPhotoTotalBytes) {
        // Zeroing transferred before publishing the total means an observer reacting to the new
        // total already reads 0. Without this order, that observer would see the previous job's
        // transferred bytes against the new total.
        mBackupPhotoTransferredBytesLiveData.setValue(0L);
        mBackupPhotoTotalBytesLiveData.setValue(backupPhotoTotalBytes);
    }

    public LiveData<Long> getBackupPhotoTransferredBytesLiveData() {
        return mBackupPhotoTransferredBytesLiveData;
    }

    public void setBackupPhotoTransferredBytes(long backupPhotoTransferredBytes) {
        // Like every setter here, this calls setValue, which LiveData allows only on the main
        // thread, so callers on worker threads must switch threads first.
        mBackupPhotoTransferredBytesLiveData.setValue(backupPhotoTransferredBytes);
    }

    public LiveData<Long> getBackupVideoTotalBytesLiveData() {
        return mBackupVideoTotalBytesLiveData;
    }

    public void setBackupVideoTotalBytes(long backupVideoTotalBytes) {
        // Same reset-then-publish order as the photo total, applied to the video pair.
        mBackupVideoTransferredBytesLiveData.setValue(0L);
        mBackupVideoTotalBytesLiveData.setValue(backupVideoTotalBytes);
    }

    public LiveData<Long> getBackupVideoTransferredBytesLiveData() {
        return mBackupVideoTransferredBytesLiveData;
    }

    public void setBackupVideoTransferredBytes(long backupVideoTransferredBytes) {
        mBackupVideoTransferredBytesLiveData.setValue(backupVideoTransferredBytes);
    }

    public LiveData<Long> getTotalBytesShareLiveData() {
        return mTotalBytesShareLiveData;
    }

    public void setTotalBytesShare(long totalBytesShare) {
        // Same reset-then-publish order, applied to the share pair.
        mTransferredBytesShareLiveData.setValue(0L);
        mTotalBytesShareLiveData.setValue(totalBytesShare);
    }

    public LiveData<Long> getTransferredBytesShareLiveData() {
        return mTransferredBytesShareLiveData;
    }

    public void setTransferredBytesShare(long transferredBytesShare) {
        mTransferredBytesShareLiveData.setValue(transferredBytesShare);
    }

    public LiveData<Long> getTotalBytesFetchFileLieData() {
        return mTotalBytesFetchFileLieData;
    }

    public void setTotalBytesFetchFileLieData(long totalBytesFetchFileLieField) {
        // Same reset-then-publish order, applied to the file-fetch pair.
        mTransferredBytesFetchFileLiveData.setValue(0L);
        mTotalBytesFetchFileLieData.setValue(totalBytesFetchFileLieField);
    }

    public LiveData<Long> getTransferredBytesFetchFileLiveData() {
        return mTransferredBytesFetchFileLiveData;
    }

    public void setTransferredBytesFetchFile(long transferredBytesFetchFile) {
        mTransferredBytesFetchFileLiveData.setValue(transferredBytesFetchFile);
    }

}
