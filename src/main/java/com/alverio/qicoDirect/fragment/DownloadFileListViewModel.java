/*
 * Builds a download-progress stream for the file list from three inputs the screen sets: the
 * Bluetooth connection, the transfer type and the transfer state. Nested switchMap chains gate the
 * output. Progress rows from FetchFileRepository flow only while the device is connected, the type
 * is Download and the state is Transfer. Any other combination switches to a null source, so
 * observers get no further updates and keep the last value they received.
 */
package com.alverio.qicoDirect.fragment;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.alverio.qicoDirect.database.FetchFileRepository;
import com.alverio.qicoDirect.database.ProgressDownload;
import com.alverio.qicoDirect.task.TransferModel;

public class DownloadFileListViewModel extends AndroidViewModel {
    private final MutableLiveData<Boolean> mBtConnectIndicatorLiveData;
    private final MutableLiveData<TransferModel.TransferType> mTransferTypeLiveData;
    private final LiveData<TransferModel.TransferType> mTransferType;
    private final MutableLiveData<TransferModel.TransferState> mTransferStateLiveData;
    private final LiveData<TransferModel.TransferState> mFetchFileTransferState;
    private final LiveData<ProgressDownload> mFetchFileProgressLiveData;

    private final FetchFileRepository mFetchFileRepository;

    public DownloadFileListViewModel(Application application) {
        super(application);
        // Starts at false, so nothing flows until setBtConnectIndicator(true) is called.
        mBtConnectIndicatorLiveData = new MutableLiveData<>(false);
        mTransferTypeLiveData = new MutableLiveData<>();
        // distinctUntilChanged means that setting the same type again does not tear down and
        // rebuild the inner switchMap chain.
        mTransferType = Transformations.distinctUntilChanged(mTransferTypeLiveData);
        // Starts at Ignore, which fails the Transfer check in the progress chain.
        mTransferStateLiveData = new MutableLiveData<>(TransferModel.TransferState.Ignore);
        mFetchFileRepository = new FetchFileRepository(application);

        // Repeated identical connection values likewise do not rebuild either chain.
        LiveData<Boolean> mMiddleLive = Transformations.distinctUntilChanged(mBtConnectIndicatorLiveData);
        // Only the Download type passes. The state LiveData itself is returned, so later state
        // changes reach observers without rebuilding the chain.
        mFetchFileTransferState = Transformations.switchMap(mMiddleLive, input -> {
            if (input != null && input) {
                return Transformations.switchMap(mTransferType, input2 -> {
                    if (input2 == null) {
                        return null;
                    }
                    if (input2 != TransferModel.TransferType.Download) {
                        return null;
                    }
                    return mTransferStateLiveData;
                });
            }
            return null;
        });
        // This is assigned after mFetchFileTransferState because its innermost switchMap reads
        // that field.
        mFetchFileProgressLiveData = Transformations.switchMap(mMiddleLive, input -> {
            if (input != null && input) {
                return Transformations.switchMap(mTransferType, tt -> {
                    if (tt == null) {
                        return null;
                    }
                    if (tt != TransferModel.TransferType.Download) {
                        return null;
                    }
                    // Example: connected is true and the type is Download, and the state goes from
                    // Ignore to Transfer. This lambda then returns the repository's progress
                    // LiveData. Any later non-Transfer state swaps in null, and progress updates
                    // stop.
                    return Transformations.switchMap(mFetchFileTransferState, tm -> {
                        if (tm == null) {
                            return null;
                        }
                        if (tm != TransferModel.TransferState.Transfer) {
                            return null;
                        }
                        // A fresh repository LiveData is requested for every Transfer value that
                        // arrives, including a repeated one, because the state input has no
                        // distinctUntilChanged.
                        return mFetchFileRepository.loadFetchFileEntityProgressData();
                    });
                });
            }
            return null;
        });
    }


    /**
     * All three setters use setValue, so they must be called on the main thread.
     */
    void setBtConnectIndicator(boolean connected) {
        mBtConnectIndicatorLiveData.setValue(connected);
    }

    void setTransferType(TransferModel.TransferType transferType) {
        mTransferTypeLiveData.setValue(transferType);
    }

    void setTransferState(TransferModel.TransferState transferState) {
        mTransferStateLiveData.setValue(transferState);
    }

    LiveData<ProgressDownload> getFetchFileProgressLiveData() {
        return mFetchFileProgressLiveData;
    }
}
