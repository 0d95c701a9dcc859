/*
 * Combines a Bluetooth connection flag, a transfer type, a transfer state and raw byte counters
 * into per-mode progress streams for download, share and backup. Callers push raw values through
 * the setters, and the constructor wires MediatorLiveData nodes that merge byte counts with item
 * counts from the repositories. Each merge node reads its own current value and copies the half it
 * is not updating, so totals and transferred counts can arrive in either order. Nested switchMap
 * chains then gate each output on the current type and state. Every setter uses setValue, so it
 * must be called on the main thread.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.database.BackupRepository;
import com.alverio.qicoDirect.database.FetchFileRepository;
import com.alverio.qicoDirect.database.ProgressBackup;
import com.alverio.qicoDirect.database.ProgressBackupPhoto;
import com.alverio.qicoDirect.database.ProgressBackupVideo;
import com.alverio.qicoDirect.database.ProgressData;
import com.alverio.qicoDirect.database.ProgressDataDownload;
import com.alverio.qicoDirect.database.ProgressDataShare;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.task.TransferModel;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class TransferViewModel extends AndroidViewModel {

    /**
     * Starts false, so the fetch-file state stream has no source and fetch-file progress shows the
     * empty download value until setBtConnectIndicator(true) is called.
     */
    private final MutableLiveData<Boolean> mBtConnectIndicatorLiveData = new MutableLiveData<>(false);

    private final MutableLiveData<TransferModel.TransferType> mTransferTypeLiveData = new MutableLiveData<>();
    /**
     * Repeated equal types are filtered out, so the nested switchMap chains below are not rebuilt,
     * and their inner sources not re-subscribed, when the same type is set twice. There is no
     * value until setTransferType is first called, so every chain keyed on it emits nothing before
     * then.
     */
    private final LiveData<TransferModel.TransferType> mTransferType = Transformations.distinctUntilChanged(mTransferTypeLiveData);

    /**
     * A single state shared by all three modes. The per-mode streams decide, from the current
     * type, whether this value or mTransferStateIgnore reaches observers. It starts as Ignore.
     */
    private final MutableLiveData<TransferModel.TransferState> mTransferStateLiveData = new MutableLiveData<>(TransferModel.TransferState.Ignore);

    //////////////////////////////////////////////////////////////////////////////////////////////////// Backup
    private final MutableLiveData<Boolean> mNegativeLiveData = new MutableLiveData<>(false);
    /**
     * Constant false and true sources for mShowTransferStatusLiveData; the code shown never sets
     * them after construction.
     */
    private final MutableLiveData<Boolean> mConfirmLiveData = new MutableLiveData<>(true);


    /**
     * Fixed EMPTY values that the backup record streams return whenever the type is not Backup or
     * the state is not Transfer. The merge into the backup record then copies these EMPTY counts
     * instead of repository counts.
     */
    private final MutableLiveData<ProgressBackupPhoto> mEmptyPhotoProgressBackup = new MutableLiveData<>(ProgressBackupPhoto.EMPTY);
    private final MutableLiveData<ProgressBackupVideo> mEmptyVideoProgressBackup = new MutableLiveData<>(ProgressBackupVideo.EMPTY);

    /**
     * The paired result that mBackupRecordProgress emits whenever the storage status equals EMPTY,
     * the type is not Backup or the state is not Transfer.
     */
    private final MutableLiveData<Pair<StorageStatus, ProgressBackup>> mEmptyProgressBackup = new MutableLiveData<>(new Pair<>(StorageStatus.EMPTY, ProgressBackup.EMPTY));

    /**
     * Starts EMPTY, so backup progress stays on mEmptyProgressBackup until setStorageStatus
     * supplies a status not equal to StorageStatus.EMPTY.
     */
    private final MutableLiveData<StorageStatus> mStorageStatusLiveData = new MutableLiveData<>(StorageStatus.EMPTY);
    /**
     * Holds the merged backup record: item counts from the photo and video repository streams, and
     * byte counts from mPhotoProgressLiveData and mVideoProgressLiveData. It has no value until a
     * record source fires, and until then the byte handlers skip.
     */
    private final MediatorLiveData<ProgressBackup> mBackupRecordProgressLiveData = new MediatorLiveData<>();
    private final MutableLiveData<Long> mTotalBytesPhotoBackupLiveData = new MutableLiveData<>();
    private final MutableLiveData<Long> mTransferredBytesPhotoBackupLiveData = new MutableLiveData<>();
    private final MutableLiveData<Long> mTotalBytesVideoBackupLiveData = new MutableLiveData<>();
    private final MutableLiveData<Long> mTransferredBytesVideoBackupLiveData = new MutableLiveData<>();
    /**
     * Per-medium byte progress, each built from its own total and transferred counters, so either
     * setter updates one field and keeps the other.
     */
    private final MediatorLiveData<ProgressData> mPhotoProgressLiveData = new MediatorLiveData<>();
    private final MediatorLiveData<ProgressData> mVideoProgressLiveData = new MediatorLiveData<>();
    //////////////////////////////////////////////////////////////////////////////////////////////// Backup

    //////////////////////////////////////////////////////////////////////////////////////////// Share
    private final MediatorLiveData<ProgressDataShare> mProgressDataShareLiveData = new MediatorLiveData<>();
    private final MutableLiveData<Long> mTotalBytesShareLiveData = new MutableLiveData<>();
    private final MutableLiveData<Long> mTransferredBytesShareLiveData = new MutableLiveData<>();

    /**
     * Share byte progress, merged from the two share counters and then folded into the byte fields
     * of mProgressDataShareLiveData.
     */
    private final MediatorLiveData<ProgressData> mShareProgressLiveData = new MediatorLiveData<>();
    //////////////////////////////////////////////////////////////////////////////////////////// Share

    ///////////////////////////////////////////////////////////////////////////////////////////// Download
    private final MediatorLiveData<ProgressDataDownload> mProgressDataFetchFileLiveData = new MediatorLiveData<>();
    /**
     * Download byte counters; the constructor turns null values here into 0 instead of ignoring
     * them.
     */
    private final MutableLiveData<Long> mTotalBytesFetchFileLiveData = new MutableLiveData<>();
    private final MutableLiveData<Long> mTransferredBytesFetchFileLiveData = new MutableLiveData<>();
    private final MediatorLiveData<ProgressData> mFetchFileProgressLiveData = new MediatorLiveData<>();
    ///////////////////////////////////////////////////////////////////////////////////////////// Download



    private final LiveData<TransferModel.TransferState> mFetchFileTransferState;
    private final LiveData<TransferModel.TransferState> mShareFileTransferState;
    private final LiveData<TransferModel.TransferState> mBackupTransferState;

    /**
     * Constant Ignore source that the per-mode state streams return for types that do not match.
     */
    private final MutableLiveData<TransferModel.TransferState> mTransferStateIgnore = new MutableLiveData<>(TransferModel.TransferState.Ignore);

    /**
     * Constant EMPTY sources that the download and share progress streams fall back to when their
     * mode is not transferring.
     */
    private final MutableLiveData<ProgressDataDownload> mProgressDataDownloadEmpty = new MutableLiveData<>(ProgressDataDownload.EMPTY);
    private final MutableLiveData<ProgressDataShare> mProgressDataShareEmpty = new MutableLiveData<>(ProgressDataShare.EMPTY);

    private final FetchFileRepository mFetchFileRepository;
    private final MediaShareItemRepository mMediaShareItemRepository;
    private final BackupRepository mBackupRepository;

    private final MutableLiveData<StorageStatus> mStorageStatusEmpty = new MutableLiveData<>(StorageStatus.EMPTY);

    /**
     * Gated outputs built in the constructor; the getters hand out these rather than the raw
     * mediators.
     */
    private final LiveData<ProgressDataDownload> mProgressDataFetchFile;
    private final LiveData<ProgressDataShare> mProgressDataShare;
    private final LiveData<Pair<StorageStatus, ProgressBackup>> mBackupRecordProgress;

    private final LiveData<Boolean> mShowTransferStatusLiveData;

    /**
     * Sources are attached to the mediators before any observer exists, so values only start
     * flowing once a getter's result is observed and active. Each final output field must be
     * assigned here.
     */
    @Inject
    public TransferViewModel(Application application, FetchFileRepository fetchFileRepository, MediaShareItemRepository mediaShareItemRepository, BackupRepository backupRepository) {
        super(application);
        mFetchFileRepository = fetchFileRepository;
        mMediaShareItemRepository = mediaShareItemRepository;
        mBackupRepository = backupRepository;

        // The deduplicated connection flag that every output chain switches on. Only the
        // fetch-file chains read its value; the other chains just rebuild their inner chains when
        // it changes.
        LiveData<Boolean> connect = Transformations.distinctUntilChanged(mBtConnectIndicatorLiveData);
        mFetchFileTransferState = Transformations.switchMap(connect, isConnect -> {
            // A switchMap function that returns null leaves the result without a source. While
            // disconnected, this stream therefore keeps its last value and emits nothing new.
            if (isConnect == null || !isConnect) return null;
            return Transformations.switchMap(mTransferType, type -> {
                if (type == null) return null;
                // Any other type reports Ignore, so a download screen observing this stream sees
                // Ignore during share or backup transfers.
                if (type != TransferModel.TransferType.Download) {
                    return mTransferStateIgnore;
                }

                return mTransferStateLiveData;
            });
        });
        mShareFileTransferState = Transformations.switchMap(connect, isConnect -> {
            return Transformations.switchMap(mTransferType, type -> {
                if (type == null) return null;
                if (type != TransferModel.TransferType.Share) {
                    return mTransferStateIgnore;
                }
                return mTransferStateLiveData;
            });
        });
        mBackupTransferState = Transformations.switchMap(connect, isConnect -> {
            return Transformations.switchMap(mTransferType, type -> {
                if (type == null) return null;
                if (type != TransferModel.TransferType.Backup) {
                    return mTransferStateIgnore;
                }
                return mTransferStateLiveData;
            });
        });

        // A new total keeps the transferred count already held. For example, a current value of
        // {total 0, transferred 300} plus a total of 1000 gives {1000, 300}. A null total becomes
        // 0, and a fresh object is emitted each time.
        mFetchFileProgressLiveData.addSource(mTotalBytesFetchFileLiveData, total -> {
            if (total == null) total = 0L;

            ProgressData value = new ProgressData();
            ProgressData progressData = mFetchFileProgressLiveData.getValue();

            value.setTotal(total);
            if (progressData == null) {
                value.setTransferred(0);
            } else {
                value.setTransferred(progressData.getTransferred());
            }

            mFetchFileProgressLiveData.setValue(value);
        });
        // Mirror of the total handler: it replaces transferred and keeps the stored total, or uses
        // 0 before any total exists. A null count becomes 0.
        mFetchFileProgressLiveData.addSource(mTransferredBytesFetchFileLiveData, transferred -> {
            if (transferred == null) transferred = 0L;

            ProgressData value = new ProgressData();
            ProgressData progressData = mFetchFileProgressLiveData.getValue();

            if (progressData == null) {
                value.setTotal(0);
            } else {
                value.setTotal(progressData.getTotal());
            }
            value.setTransferred(transferred);

            mFetchFileProgressLiveData.setValue(value);
        });

        // Item-count side of the download record. The item total and transferred count come from
        // the repository value, while the byte fields carry over from the current merged value, or
        // start at 0 before any bytes arrive. Null repository values are skipped.
        mProgressDataFetchFileLiveData.addSource(mFetchFileRepository.loadFetchFileEntityProgressData(), progressData -> {
            if (progressData == null) return;

            ProgressDataDownload value = new ProgressDataDownload();
            ProgressDataDownload data = mProgressDataFetchFileLiveData.getValue();

            value.setTotal(progressData.getTotal());
            value.setTransferred(progressData.getTransferred());
            if (data == null) {
                value.setTotalBytes(0L);
                value.setTransferredBytes(0L);
            } else {
                value.setTotalBytes(data.getTotalBytes());
                value.setTransferredBytes(data.getTransferredBytes());
            }

            mProgressDataFetchFileLiveData.setValue(value);
        });
        // Byte side of the download record. It copies the item counts already held and overwrites
        // the byte fields from the merged byte progress, so both halves survive whichever source
        // fires last.
        mProgressDataFetchFileLiveData.addSource(mFetchFileProgressLiveData, progressData -> {
            if (progressData == null) return;

            ProgressDataDownload value = new ProgressDataDownload();
            ProgressDataDownload data = mProgressDataFetchFileLiveData.getValue();

            if (data == null) {
                value.setTotal(0);
                value.setTransferred(0);
            } else {
                value.setTotal(data.getTotal());
                value.setTransferred(data.getTransferred());
            }

            value.setTotalBytes(progressData.getTotal());
            value.setTransferredBytes(progressData.getTransferred());

            mProgressDataFetchFileLiveData.setValue(value);
        });
        // Download progress reaches observers only when connected, the type is Download and the
        // state is Transfer. A disconnection, or any other type or state, yields the EMPTY
        // download value. A null type or state leaves the stream without a source.
        mProgressDataFetchFile = Transformations.switchMap(connect, isConnect -> {
            if (isConnect == null) return null;
            if (!isConnect) return mProgressDataDownloadEmpty;
            return Transformations.switchMap(mTransferType, type -> {
                if (type == null) return null;
                if (type == TransferModel.TransferType.Download) {
                    return Transformations.switchMap(mTransferStateLiveData, state -> {
                        if (state == null) return null;
                        if (state != TransferModel.TransferState.Transfer) {
                            return mProgressDataDownloadEmpty;
                        }
                        // distinctUntilChanged compares values with equals, so repeated equal
                        // merged values are not re-emitted. Each new Transfer state builds a fresh
                        // wrapper.
                        return Transformations.distinctUntilChanged(mProgressDataFetchFileLiveData);
                    });
                }
                return mProgressDataDownloadEmpty;
            });
        });
        //////////////////////////////////////////////////////////////////////////////////////////// Download

        ///////////////////////////////////////////////////////////////////////////////////////////// Share
        mShareProgressLiveData.addSource(mTotalBytesShareLiveData, total -> {
            // A null total counts as 0, and the stored transferred count is kept.
            if (total == null) total = 0L;
            long finalTotal = total;
            ProgressData progressData = mShareProgressLiveData.getValue();
            ProgressData value = new ProgressData();
            value.setTotal(finalTotal);
            if (progressData == null) {
                value.setTransferred(0);
            } else {
                value.setTransferred(progressData.getTransferred());
            }
            mShareProgressLiveData.setValue(value);
        });
        mShareProgressLiveData.addSource(mTransferredBytesShareLiveData, transferred -> {
            // Unlike the total handler, this handler ignores a null transferred count instead of
            // zeroing it.
            if (transferred == null) return;

            long finalTransferredShare = transferred;
            ProgressData progressData = mShareProgressLiveData.getValue();
            ProgressData value = new ProgressData();
            if (progressData == null) {
                value.setTotal(0);
            } else {
                value.setTotal(progressData.getTotal());
            }
            value.setTransferred(finalTransferredShare);
            mShareProgressLiveData.setValue(value);
        });

        // Share item counts from the repository. A value with 0 transferred and 0 total is stored
        // as 1 of 1, so 0/0 becomes 1/1 while 3/10 stays 3/10. Both branches apply the same rule;
        // they differ only in whether the byte fields start at 0 or are copied from the current
        // value.
        mProgressDataShareLiveData.addSource(mMediaShareItemRepository.loadShareRecordProgressData(), progressData -> {
            if (progressData == null) return;

            ProgressDataShare value = new ProgressDataShare();
            ProgressDataShare data = mProgressDataShareLiveData.getValue();
            if (data == null) {
                Timber.d("value == null, Transferred = %d, Total = %d", progressData.getTransferred(), progressData.getTotal());
                if (progressData.getTransferred() == 0 && progressData.getTotal() == 0) {
                    value.setTotal(1);
                    value.setTransferred(1);
                } else {
                    value.setTotal(progressData.getTotal());
                    value.setTransferred(progressData.getTransferred());
                }
                value.setTotalBytes(0L);
                value.setTransferredBytes(0L);
            } else {
                Timber.d("value != null, Transferred = %d, Total = %d", progressData.getTransferred(), progressData.getTotal());
                if (progressData.getTransferred() == 0 && progressData.getTotal() == 0) {
                    value.setTotal(1);
                    value.setTransferred(1);
                } else {
                    value.setTotal(progressData.getTotal());
                    value.setTransferred(progressData.getTransferred());
                }
                value.setTotalBytes(data.getTotalBytes());
                value.setTransferredBytes(data.getTransferredBytes());
            }
            mProgressDataShareLiveData.setValue(value);
        });
        // Byte side of the share record. It keeps the current item counts and replaces the byte
        // fields from mShareProgressLiveData.
        mProgressDataShareLiveData.addSource(mShareProgressLiveData, progressData -> {
            if (progressData == null) return;

            ProgressDataShare value = new ProgressDataShare();
            ProgressDataShare data = mProgressDataShareLiveData.getValue();
            if (data == null) {
                value.setTotal(0);
                value.setTransferred(0);
            } else {
                value.setTotal(data.getTotal());
                value.setTransferred(data.getTransferred());
            }
            value.setTotalBytes(progressData.getTotal());
            value.setTransferredBytes(progressData.getTransferred());
            mProgressDataShareLiveData.setValue(value);
        });
        // Unlike the download chain, this one does not check the connection flag. It reads
        // mShareFileTransferState, which already passes the shared state only for Share, so share
        // progress shows when the type is Share and that state is Transfer.
        mProgressDataShare = Transformations.switchMap(connect, isConnect -> {
            return Transformations.switchMap(mTransferType, type -> {
                if (type == null) return null;
                if (type == TransferModel.TransferType.Share) {
                    return Transformations.switchMap(mShareFileTransferState, state -> {
                        if (state == null) return null;
                        if (state != TransferModel.TransferState.Transfer) {
                            return mProgressDataShareEmpty;
                        }
                        return Transformations.distinctUntilChanged(mProgressDataShareLiveData);
                    });
                }
                return mProgressDataShareEmpty;
            });
        });
        //////////////////////////////////////////////////////////////////////////////////////////// Share
        LiveData<ProgressBackupPhoto> photoProgressBackupRecord = Transformations.switchMap(connect, isConnect -> {
            return Transformations.switchMap(mTransferType, type -> {
                if (type == null) return null;
                if (type != TransferModel.TransferType.Backup) {
                    return mEmptyPhotoProgressBackup;
                }
                return Transformations.switchMap(mTransferStateLiveData, state -> {
                    if (state == null) return null;
                    if (state != TransferModel.TransferState.Transfer) {
                        return mEmptyPhotoProgressBackup;
                    }
                    return mBackupRepository.loadPhotoBackupRecordProgressData();
                });
            });
        });
        // Same gating as the photo stream, applied to video item counts.
        LiveData<ProgressBackupVideo> videoProgressBackupRecord = Transformations.switchMap(connect, isConnect -> {
            return Transformations.switchMap(mTransferType, type -> {
                if (type == null) return null;
                if (type != TransferModel.TransferType.Backup) {
                    return mEmptyVideoProgressBackup;
                }
                return Transformations.switchMap(mTransferStateLiveData, state -> {
                    if (state == null) return null;
                    if (state != TransferModel.TransferState.Transfer) {
                        return mEmptyVideoProgressBackup;
                    }
                    return mBackupRepository.loadVideoBackupRecordProgressData();
                });
            });
        });

        // Writes the photo counts onto the record object already held, or onto a new one if none
        // exists, and re-emits that same object. The video fields and byte fields on it are left
        // as they were.
        mBackupRecordProgressLiveData.addSource(photoProgressBackupRecord, progressBackupPhoto -> {
            if (progressBackupPhoto == null) return;

            ProgressBackup progressBackup = mBackupRecordProgressLiveData.getValue();
            if (progressBackup == null)
                progressBackup = new ProgressBackup();
            progressBackup.setTotalPhoto(progressBackupPhoto.getTotalPhoto());
            progressBackup.setTransferredPhoto(progressBackupPhoto.getTransferredPhoto());
            mBackupRecordProgressLiveData.setValue(progressBackup);
        });

        // Video counterpart of the photo handler. It changes only the video count fields on the
        // held record.
        mBackupRecordProgressLiveData.addSource(videoProgressBackupRecord, progressBackupVideo -> {
            if (progressBackupVideo == null) return;

            ProgressBackup progressBackup = mBackupRecordProgressLiveData.getValue();
            if (progressBackup == null)
                progressBackup = new ProgressBackup();
            progressBackup.setTotalVideo(progressBackupVideo.getTotalVideo());
            progressBackup.setTransferredVideo(progressBackupVideo.getTransferredVideo());
            mBackupRecordProgressLiveData.setValue(progressBackup);
        });

        // Runs only once a record exists. It builds a new ProgressBackup that copies every item
        // count and the video bytes, then takes the photo total and transferred bytes from this
        // source.
        mBackupRecordProgressLiveData.addSource(mPhotoProgressLiveData, progressData -> {
            if (progressData == null) return;

            ProgressBackup progressBackup = mBackupRecordProgressLiveData.getValue();
            if (progressBackup == null)
                return;

            ProgressBackup value = new ProgressBackup();

            value.setTotalPhoto(progressBackup.getTotalPhoto());
            value.setTransferredPhoto(progressBackup.getTransferredPhoto());

            value.setTotalPhotoBytes(progressData.getTotal());
            value.setTotalPhotoTransferredBytes(progressData.getTransferred());

            value.setTotalVideo(progressBackup.getTotalVideo());
            value.setTransferredVideo(progressBackup.getTransferredVideo());

            value.setTotalVideoBytes(progressBackup.getTotalVideoBytes());
            value.setTotalVideoTransferredBytes(progressBackup.getTotalVideoTransferredBytes());

            mBackupRecordProgressLiveData.setValue(value);
        });

        // Video counterpart: it copies the item counts and photo bytes, then takes the video bytes
        // from this source.
        mBackupRecordProgressLiveData.addSource(mVideoProgressLiveData, progressData -> {
            if (progressData == null) return;

            ProgressBackup progressBackup = mBackupRecordProgressLiveData.getValue();
            if (progressBackup == null)
                return;

            ProgressBackup value = new ProgressBackup();

            value.setTotalPhoto(progressBackup.getTotalPhoto());
            value.setTransferredPhoto(progressBackup.getTransferredPhoto());

            value.setTotalPhotoBytes(progressBackup.getTotalPhotoBytes());
            value.setTotalPhotoTransferredBytes(progressBackup.getTotalPhotoTransferredBytes());

            value.setTotalVideo(progressBackup.getTotalVideo());
            value.setTransferredVideo(progressBackup.getTransferredVideo());

            value.setTotalVideoBytes(progressData.getTotal());
            value.setTotalVideoTransferredBytes(progressData.getTransferred());

            mBackupRecordProgressLiveData.setValue(value);
        });
        // Backup progress needs the type Backup, a storage status not equal to EMPTY, and the
        // state Transfer. Each deeper level is subscribed only once the outer conditions hold, and
        // failing any condition yields the EMPTY pair.
        mBackupRecordProgress = Transformations.switchMap(connect, isConnect -> {
            return Transformations.switchMap(mTransferType, type -> {
                if (type == null) return null;
                if (type == TransferModel.TransferType.Backup) {
                    return Transformations.switchMap(mStorageStatusLiveData, storageStatus -> {
                        if (storageStatus == null) return null;
                        if (StorageStatus.EMPTY.equals(storageStatus)) {
                            return mEmptyProgressBackup;
                        }
                        return Transformations.switchMap(mTransferStateLiveData, state -> {
                            if (state == null) return null;
                            if (state != TransferModel.TransferState.Transfer) {
                                return mEmptyProgressBackup;
                            }
                            // Wraps each merged record in a new single-value LiveData, paired with
                            // the storage status captured when this level was built. A later
                            // setStorageStatus rebuilds the level so that records pair with the
                            // new status.
                            return Transformations.switchMap(mBackupRecordProgressLiveData, progressBackup -> {
                                return new MutableLiveData<>(new Pair<>(storageStatus, progressBackup));
                            });
                        });
                    });
                }
                return mEmptyProgressBackup;
            });
        });

        // True for Backup, Share and Download and false for any other type. A null type leaves the
        // stream without a source.
        mShowTransferStatusLiveData = Transformations.switchMap(connect, isConnect -> {
            return Transformations.switchMap(mTransferType, type -> {
                if (type == null) return null;
                if (type == TransferModel.TransferType.Backup || type == TransferModel.TransferType.Share || type == TransferModel.TransferType.Download) {
                    return mConfirmLiveData;
                }
                return mNegativeLiveData;
            });
        });

        // Photo byte totals. Null values are ignored, and the stored transferred count is kept, or
        // 0 before any exists.
        mPhotoProgressLiveData.addSource(mTotalBytesPhotoBackupLiveData, totalBytes -> {
            if (totalBytes == null) return;

            long bytes = totalBytes;
            ProgressData progressData = mPhotoProgressLiveData.getValue();
            ProgressData value = new ProgressData();
            value.setTotal(bytes);

            if (progressData == null) {
                value.setTransferred(0);
            } else {
                value.setTransferred(progressData.getTransferred());
            }

            mPhotoProgressLiveData.setValue(value);
        });
        // Replaces the photo transferred bytes and keeps the stored total, or 0 before any total
        // exists.
        mPhotoProgressLiveData.addSource(mTransferredBytesPhotoBackupLiveData, transferredPhotoBytes -> {
            if (transferredPhotoBytes == null) return;

            long bytes = transferredPhotoBytes;
            ProgressData progressData = mPhotoProgressLiveData.getValue();
            ProgressData value = new ProgressData();

            if (progressData == null) {
                value.setTotal(0);
            } else {
                value.setTotal(progressData.getTotal());
            }
            value.setTransferred(bytes);

            mPhotoProgressLiveData.setValue(value);
        });
        // Video mirror of the photo total handler, with the same null and default handling.
        mVideoProgressLiveData.addSource(mTotalBytesVideoBackupLiveData, totalBytes -> {
            if (totalBytes == null) return;

            long bytes = totalBytes;
            ProgressData progressData = mVideoProgressLiveData.getValue();
            ProgressData value = new ProgressData();
            value.setTotal(bytes);

            if (progressData == null) {
                value.setTransferred(0);
            } else {
                value.setTransferred(progressData.getTransferred());
            }

            mVideoProgressLiveData.setValue(value);
        });
        // Video mirror of the photo transferred handler: it keeps the stored total, or 0 before
        // any total exists.
        mVideoProgressLiveData.addSource(mTransferredBytesVideoBackupLiveData, transferredVideoBytes -> {
            if (transferredVideoBytes == null) return;

            long bytes = transferredVideoBytes;
            ProgressData progressData = mVideoProgressLiveData.getValue();
            ProgressData value = new ProgressData();

            if (progressData == null) {
                value.setTotal(0);
            } else {
                value.setTotal(progressData.getTotal());
            }
            value.setTransferred(bytes);

            mVideoProgressLiveData.setValue(value);
        });
    }

    /**
     * Changing this flag rebuilds every output chain through the deduplicated connection flag;
     * setting the same value again has no effect downstream.
     */
    void setBtConnectIndicator(boolean isConnect) {
        mBtConnectIndicatorLiveData.setValue(isConnect);
    }

    /**
     * The type is deduplicated downstream, so only a change of type rebuilds the chains keyed on
     * it.
     */
    void setTransferType(TransferModel.TransferType type) {
        mTransferTypeLiveData.setValue(type);
    }

    /**
     * The state is not deduplicated, so each call re-runs the state-keyed switchMaps. For
     * Transfer, the download chain wraps the merged progress in a fresh distinctUntilChanged.
     */
    void setTransferState(TransferModel.TransferState state) {
        mTransferStateLiveData.setValue(state);
    }

    LiveData<Boolean> getShowTransferStatusLiveData() {
        return mShowTransferStatusLiveData;
    }

    LiveData<ProgressDataDownload> getFetchFileProgressLiveData() {
        return mProgressDataFetchFile;
    }

    LiveData<ProgressDataShare> getShareRecordProgressLiveData() {
        return mProgressDataShare;
    }

    LiveData<Pair<StorageStatus, ProgressBackup>> getBackupRecordProgressLiveData() {
        return mBackupRecordProgress;
    }

    LiveData<TransferModel.TransferState> getTransferStateFetchFile() {
        return mFetchFileTransferState;
    }

    LiveData<TransferModel.TransferState> getTransferStateShareFile() {
        return mShareFileTransferState;
    }

    LiveData<TransferModel.TransferState> getTransferStateBackup() {
        return mBackupTransferState;
    }

    /**
     * A status equal to StorageStatus.EMPTY keeps backup progress on the empty pair, whatever the
     * type and state.
     */
    public void setStorageStatus(StorageStatus status) {
        Timber.d("setStorageStatus, %s", status);
        mStorageStatusLiveData.setValue(status);
    }

    /**
     * Feeds mPhotoProgressLiveData. These bytes reach the backup record only after the merged
     * record has a value.
     */
    void setBackupPhotoTotalBytes(long totalBytes) {
        mTotalBytesPhotoBackupLiveData.setValue(totalBytes);
    }

    /**
     * Exposes the raw counter, which is not gated by type, state or connection.
     */
    LiveData<Long> getBackupPhotoTotalBytes() {
        return mTotalBytesPhotoBackupLiveData;
    }

    /**
     * Replaces only the photo transferred bytes; the photo total set earlier is kept by the merge.
     */
    void setBackupPhotoTransferredBytes(long transferredBytes) {
        mTransferredBytesPhotoBackupLiveData.setValue(transferredBytes);
    }

    LiveData<Long> getBackupPhotoTransferredBytes() {
        return mTransferredBytesPhotoBackupLiveData;
    }

    /**
     * Feeds mVideoProgressLiveData, with the same record precondition as the photo bytes.
     */
    void setBackupVideoTotalBytes(long totalBytes) {
        mTotalBytesVideoBackupLiveData.setValue(totalBytes);
    }

    void setBackupVideoTransferredBytes(long transferredBytes) {
        mTransferredBytesVideoBackupLiveData.setValue(transferredBytes);
    }

    /**
     * Feeds the share byte merge, which keeps whichever half was not set.
     */
    void setTotalBytesShare(long totalBytes) {
        mTotalBytesShareLiveData.setValue(totalBytes);
    }

    LiveData<Long> getTotalBytesShare() {
        return mTotalBytesShareLiveData;
    }

    /**
     * Ignored by the share byte merge while null, which a primitive argument here cannot be.
     */
    void setTransferredBytesShare(long transferredBytes) {
        mTransferredBytesShareLiveData.setValue(transferredBytes);
    }

    LiveData<Long> getTransferredBytesShare() {
        return mTransferredBytesShareLiveData;
    }

    /**
     * Feeds the download byte merge. The result reaches observers only while connected, with the
     * type Download and the state Transfer.
     */
    void setTotalBytesFetchFileLieData(long totalBytes) {
        mTotalBytesFetchFileLiveData.setValue(totalBytes);
    }

    void setTransferredBytesFetchFile(long transferredBytes) {
        mTransferredBytesFetchFileLiveData.setValue(transferredBytes);
    }

    /**
     * A plain string holder that callers set and read as is. It starts with a fixed default string
     * and is neither derived from nor fed into any other stream here.
     */
    private final MutableLiveData<String> mBackupProgressStatusLiveData = new MutableLiveData<>("0/0,0/0,0");

    public void setBackupProgressStatusLiveData(String s) {
        mBackupProgressStatusLiveData.setValue(s);
    }

    LiveData<String> getBackupProgressStatusLiveData() {
        return mBackupProgressStatusLiveData;
    }
}
