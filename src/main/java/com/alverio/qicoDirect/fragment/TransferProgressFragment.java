/*
 * Shows one status line, a progress bar and a stop button for three kinds of transfer: fetching
 * files to the phone, sharing records, and backing up photos and videos. In onActivityCreated it
 * passes LiveData from the task-status and progress view models into TransferViewModel, turning
 * nulls into defaults. It then observes TransferViewModel's per-task state and progress streams to
 * update the three views. Injection in onAttach must run before onActivityCreated reads the two
 * injected providers. Every observer uses the view lifecycle owner, so it detaches when the view
 * is destroyed. The stop button sends a stop intent to BackupFileService.
 */
package com.alverio.qicoDirect.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alverio.qicoDirect.BackupFileService;
import com.alverio.qicoDirect.PscApplication;
import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.ble.LeService;
import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.database.ProgressBackup;
import com.alverio.qicoDirect.database.ProgressDataDownload;
import com.alverio.qicoDirect.database.ProgressDataShare;
import com.alverio.qicoDirect.database.ProgressViewModel;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.task.TransferModel;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import javax.inject.Inject;

import timber.log.Timber;

public class TransferProgressFragment extends Fragment {

    private ServiceConnectorSharedViewModel mServiceViewModel;
    private TransferViewModel mTransferViewModel;
    private ProgressViewModel mProgressViewModel;
    private TaskStatusViewModel mTaskStatusViewModel;
    /**
     * Set in onAttach and cleared in onDetach; the observers call getString on it, so they rely on
     * the fragment being attached while they run.
     */
    private Context context;

    /**
     * Bound in onCreateView; every observer and show/hide helper below reads these three views and
     * assumes onCreateView has already run.
     */
    private ConstraintLayout stopButton;
    private ProgressBar progressBar;
    private TextView statusText;

    /**
     * Both providers are assigned by TransferProgressFragment_MembersInjector during onAttach.
     * TransferViewModel comes from transferViewModelProvider; the other three view models come
     * from shareViewModelProvider.
     */
    @Inject
    TransferViewModule.TransferViewModelProvider transferViewModelProvider;
    @Inject
    ShareViewModule.ShareViewModelProvider shareViewModelProvider;


    public static TransferProgressFragment newInstance() {
        return new TransferProgressFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView");
        // Inflated with attachToRoot false, so the fragment manager attaches the view itself; the
        // three ids looked up next must exist in this layout.
        View rootView = inflater.inflate(R.layout.fragment_transfer_progress, container, false);
        stopButton = rootView.findViewById(R.id.upload_stop_layout);
        progressBar = rootView.findViewById(R.id.progress_bar);
        statusText = rootView.findViewById(R.id.status_text);
        // The clickable layout acts as the stop button.
        stopButton.setOnClickListener(v -> stopBackup(v));
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Timber.d("onActivityCreated");

        mTaskStatusViewModel = shareViewModelProvider.get(TaskStatusViewModel.class);
        mProgressViewModel = shareViewModelProvider.get(ProgressViewModel.class);

        // Only TransferViewModel is taken from transferViewModelProvider; it receives all the
        // forwarded values and exposes the streams that drive the views.
        mTransferViewModel = transferViewModelProvider.get(TransferViewModel.class);
        mServiceViewModel = shareViewModelProvider.get(ServiceConnectorSharedViewModel.class);

        // connect status
        mTaskStatusViewModel.getBtConnectIndicatorLiveData().observe(getViewLifecycleOwner(), status -> {
            // A null indicator is forwarded as false, so TransferViewModel always gets a concrete
            // boolean.
            if(status==null){
                mTransferViewModel.setBtConnectIndicator(false);
            } else {
                mTransferViewModel.setBtConnectIndicator(status);
            }
        });

        // the task type
        mTaskStatusViewModel.getTransferTypeLiveData().observe(getViewLifecycleOwner(), transType -> {
            // A missing transfer type is reported as Idle.
            if(transType ==null){
                mTransferViewModel.setTransferType(TransferModel.TransferType.Idle);
            } else {
                mTransferViewModel.setTransferType(transType);
            }
        });

        // the task state
        mTaskStatusViewModel.getTransferStateLiveData().observe(getViewLifecycleOwner(), transState -> {
            // A missing transfer state is reported as Ignore.
            if(transState ==null){
                mTransferViewModel.setTransferState(TransferModel.TransferState.Ignore);
            } else {
                mTransferViewModel.setTransferState(transState);
            }
        });

        mTaskStatusViewModel.getForceClearUpUiLiveData().observe(getViewLifecycleOwner(), forceClearUi -> {
            Timber.d("forceClearUpUi, %s", forceClearUi);
            // The flag is set back to false after clearing, so one request clears the views once
            // and a new true value is needed to clear them again.
            if(forceClearUi){
                hideTransferStatus();
                mTaskStatusViewModel.setForceClearUpUi(false);
            }
        });

        // ===== Backup/Share Progress Status =====
        //
        mProgressViewModel.getBackupPhotoTotalBytesLiveData().observe(getViewLifecycleOwner(), totalBytes -> mTransferViewModel.setBackupPhotoTotalBytes(totalBytes));
        // Byte counts are forwarded to TransferViewModel unchanged, including null values, with no
        // defaulting here.
        mProgressViewModel.getBackupPhotoTransferredBytesLiveData().observe(getViewLifecycleOwner(), transferredBytes -> mTransferViewModel.setBackupPhotoTransferredBytes(transferredBytes));
        mProgressViewModel.getBackupVideoTotalBytesLiveData().observe(getViewLifecycleOwner(), totalBytes -> mTransferViewModel.setBackupVideoTotalBytes(totalBytes));
        mProgressViewModel.getBackupVideoTransferredBytesLiveData().observe(getViewLifecycleOwner(), transferredBytes -> mTransferViewModel.setBackupVideoTransferredBytes(transferredBytes));

        mProgressViewModel.getTotalBytesShareLiveData().observe(getViewLifecycleOwner(), totalBytes -> mTransferViewModel.setTotalBytesShare(totalBytes));
        mProgressViewModel.getTransferredBytesShareLiveData().observe(getViewLifecycleOwner(), transferredBytes -> mTransferViewModel.setTransferredBytesShare(transferredBytes));

        // ===== Fetch File Progress Status =====
        //
        mProgressViewModel.getTotalBytesFetchFileLieData().observe(getViewLifecycleOwner(), totalBytes -> mTransferViewModel.setTotalBytesFetchFileLieData(totalBytes));
        mProgressViewModel.getTransferredBytesFetchFileLiveData().observe(getViewLifecycleOwner(), transferredBytes -> mTransferViewModel.setTransferredBytesFetchFile(transferredBytes));

        // ===== Backup Progress Status =====
        //
        mTaskStatusViewModel.getStorageStatusLiveData().observe(getViewLifecycleOwner(), storageStatus -> {
            // Null and the EMPTY marker both reach TransferViewModel as StorageStatus.EMPTY; any
            // other status passes through as it is.
            if(storageStatus==null){
                mTransferViewModel.setStorageStatus(StorageStatus.EMPTY);
            } else if(StorageStatus.EMPTY.equals(storageStatus)){
                mTransferViewModel.setStorageStatus(StorageStatus.EMPTY);
            } else {
                mTransferViewModel.setStorageStatus(storageStatus);
            }
        });

        // setup the ui
        mTransferViewModel.getShowTransferStatusLiveData().observe(getViewLifecycleOwner(), showTransferStatus -> {
            // Only false or null acts here. A true value changes nothing, because the per-task
            // observers below make the views visible.
            if(showTransferStatus==null || !showTransferStatus){
                Timber.d("hideTransferStatus");
                hideTransferStatus();
            }
        });

        // file fetch
        mTransferViewModel.getTransferStateFetchFile().observe(getViewLifecycleOwner(), transferState -> {
            if(transferState==null){
                return;
            }
            // Only Init is handled: the bar is reset to 0 of 1 so it shows empty while the text
            // says the fetch is being prepared. Other states leave the views as they are.
            switch (transferState){
                case Init:
                    String prepareMessage = context.getString(R.string.message_prepare_transfer_data_pc_to_phone);
                    statusText.setText(prepareMessage);
                    statusText.setVisibility(View.VISIBLE);
                    progressBar.setMax(1);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    break;
            }
        });

        mTransferViewModel.getFetchFileProgressLiveData().observe(getViewLifecycleOwner(), fetchFileProgress -> {
            if(fetchFileProgress==null){
                return;
            }
            // The EMPTY placeholder carries no progress, so it is skipped and the views keep their
            // last values.
            if(ProgressDataDownload.EMPTY.equals(fetchFileProgress)){
                return;
            }
            // The bar must be determinate to show a fraction; the backup scan states below may
            // have left it indeterminate.
            if(progressBar.isIndeterminate()){
                progressBar.setIndeterminate(false);
            }

            long totalBytes = fetchFileProgress.getTotalBytes();
            long transferredBytes = fetchFileProgress.getTransferredBytes();

            // Scales progress to 0..10000, so one step is 0.01 percent. For example, 3 of 7 bytes
            // gives round(30000 / 7) = 4286, shown as 42.86 percent. A total of zero or less gives
            // 0 instead of dividing by it.
            long progress = totalBytes <= 0 ? 0 : Math.round(10000 * 1.0 * transferredBytes / totalBytes);


            int result;
            // Math.toIntExact exists from API 24 and throws ArithmeticException if the value does
            // not fit an int; older versions use a plain narrowing cast.
            if ( Build.VERSION.SDK_INT >= 24) {
                result = Math.toIntExact(progress);
            }else{
                result = (int)progress;
            }

            progressBar.setMax(10000);
            progressBar.setProgress(result);
            showProgressBar();

            // The text uses getTransferred() and getTotal(), which are separate values from the
            // byte counts used for the bar.
            String progressMessage = String.format(context.getString(R.string.title_file_transfer_from_pc_to_phone),
                    fetchFileProgress.getTransferred(),
                    fetchFileProgress.getTotal()
            );

            statusText.setText(progressMessage);
            showStatusText();
            showStopButton();
        });

        // share file
        mTransferViewModel.getTransferStateShareFile().observe(getViewLifecycleOwner(), transferState -> {
            if(transferState==null){
                return;
            }
            // Same reset as the fetch Init case, but with the general prepare message; other share
            // states leave the views unchanged.
            switch (transferState){
                case Init:
                    String prepareMessage = context.getString(R.string.message_prepare_transfer_data_message);
                    statusText.setText(prepareMessage);
                    statusText.setVisibility(View.VISIBLE);
                    progressBar.setMax(1);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    break;
            }
        });

        mTransferViewModel.getShareRecordProgressLiveData().observe(getViewLifecycleOwner(), shareRecordProgress -> {

            // The attached-drive preference is read on every update. The value 3 selects the
            // branch that uses raw share byte LiveData; any other value uses the ProgressDataShare
            // path below.
            int qicoDriveType = PreferenceUtility.getQicoDriveAttached(context);

            if (qicoDriveType != 3) {
                if(shareRecordProgress == null){
                    return;
                }

                if(ProgressDataShare.EMPTY.equals(shareRecordProgress)){
                    return;
                }

                if(progressBar.isIndeterminate()){
                    progressBar.setIndeterminate(false);
                }

                long totalBytes = shareRecordProgress.getTotalBytes();
                long transferredBytes = shareRecordProgress.getTransferredBytes();
                // No total, a negative transferred count, or more transferred than total shows an
                // empty bar of 0 of 1 instead of a ratio outside 0..10000.
                if(totalBytes <= 0 || transferredBytes < 0 || totalBytes < transferredBytes){
                    progressBar.setMax(1);
                    progressBar.setProgress(0);
                } else {
                    // Here 0 <= transferred <= total, so the result stays within 0..10000; for
                    // example, 250 of 1000 bytes gives 2500.
                    long progress = Math.round(10000 * 1.0 * transferredBytes/totalBytes);

                    int result;
                    if ( Build.VERSION.SDK_INT >= 24) {
                        result = Math.toIntExact(progress);
                    }else{
                        result = (int)progress;
                    }
                    progressBar.setMax(10000);
                    progressBar.setProgress(result);
                }

                showProgressBar();

                String progressMessage = String.format(context.getString(R.string.title_backup_manual_share_message),
                        shareRecordProgress.getTransferred(),
                        shareRecordProgress.getTotal()
                );

                statusText.setText(progressMessage);

                showStatusText();
                showStopButton();
            } else {
                // In this branch the bar uses the raw share byte totals as its max and progress,
                // and the text shows the transferred count in place of a file count.
                mTransferViewModel.getTotalBytesShare().observe(getViewLifecycleOwner(), totalBytesShare -> {
                    if(progressBar.isIndeterminate()){
                        progressBar.setIndeterminate(false);
                    }

                    progressBar.setMax(totalBytesShare.intValue());

                });

                mTransferViewModel.getTransferredBytesShare().observe(getViewLifecycleOwner(), transferredBytesShare -> {
                    progressBar.setProgress(transferredBytesShare.intValue());
                    String progressMessage = String.format(context.getString(R.string.title_backup_manual_message_only_photo_new), transferredBytesShare);
                    statusText.setText(progressMessage);
                });

                // The status is hidden when the bar reads zero or full, and shown otherwise.
                if(progressBar.getProgress() == progressBar.getMax() || progressBar.getProgress() == 0){
                    hideTransferStatus();
                } else {
                    showProgressBar();
                    showStatusText();
                    showStopButton();
                }
            }


        });

        // backup photos/videos
        mTransferViewModel.getTransferStateBackup().observe(getViewLifecycleOwner(), transferState -> {
            if(transferState==null){
                return;
            }
            // Each scan or preparation state (ScanPhoto, ScanVideo, BuildScanHeader,
            // SendScanRequest, WaitScanResult, ParseScanResponse, Init) shows the prepare message
            // with an indeterminate bar and makes the text, bar and button visible. Transfer only
            // logs and leaves the display to the backup progress observer.
            switch (transferState){
                case ScanPhoto:
                    Timber.d("scan photo");
                    String scanPhotoMessage = context.getString(R.string.message_prepare_transfer_data_message);
                    statusText.setText(scanPhotoMessage);
                    statusText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);

                    if(!progressBar.isIndeterminate()){
                        progressBar.setIndeterminate(true);
                    }
                    break;

                case ScanVideo:
                    Timber.d("scan video");
                    String scanVideoMessage = context.getString(R.string.message_prepare_transfer_data_message);
                    statusText.setText(scanVideoMessage);
                    statusText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);

                    if(!progressBar.isIndeterminate()){
                        progressBar.setIndeterminate(true);
                    }
                    break;

                case BuildScanHeader:
                    Timber.d("build scan header");
                    String buildScanHeaderMessage = context.getString(R.string.message_prepare_transfer_data_message);
                    statusText.setText(buildScanHeaderMessage);
                    statusText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);

                    if(!progressBar.isIndeterminate()){
                        progressBar.setIndeterminate(true);
                    }
                    break;

                case SendScanRequest:
                    Timber.d("send scan request");
                    String sendScanRequestMessage = context.getString(R.string.message_prepare_transfer_data_message);
                    statusText.setText(sendScanRequestMessage);
                    statusText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);

                    if(!progressBar.isIndeterminate()){
                        progressBar.setIndeterminate(true);
                    }
                    break;

                case WaitScanResult:
                    Timber.d("wait scan result");
                    String waitScanResultMessage = context.getString(R.string.message_prepare_transfer_data_message);
                    statusText.setText(waitScanResultMessage);
                    statusText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    if(!progressBar.isIndeterminate()){
                        progressBar.setIndeterminate(true);
                    }
                    break;

                case ParseScanResponse:
                    Timber.d("parse scan result");
                    String parseScanResponseMessage = context.getString(R.string.message_prepare_transfer_data_message);
                    statusText.setText(parseScanResponseMessage);
                    statusText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    if(!progressBar.isIndeterminate()){
                        progressBar.setIndeterminate(true);
                    }
                    break;

                case Init:
                    String prepareMessage = context.getString(R.string.message_prepare_transfer_data_message);
                    statusText.setText(prepareMessage);
                    statusText.setVisibility(View.VISIBLE);
                    // Init also resets max and progress, so the bar starts empty when the progress
                    // observer later makes it determinate.
                    progressBar.setMax(1);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);

                    if(!progressBar.isIndeterminate()){
                        progressBar.setIndeterminate(true);
                    }
                    break;

                case Transfer:
                    Timber.d("transfer");
                    break;
            }
        });

        mTransferViewModel.getBackupRecordProgressLiveData().observe(getViewLifecycleOwner(), backupRecordProgress -> {

            // The same drive preference check as the share path: 3 switches to the string-based
            // status stream, and other values use the paired status and counters.
            if (PreferenceUtility.getQicoDriveAttached(context) != 3) {

                if(backupRecordProgress == null){
                    return;
                }

                // Each update pairs a storage status (first) with backup counters (second); the
                // status decides which media kinds count toward the bar and the text.
                StorageStatus storageStatus = backupRecordProgress.first;
                ProgressBackup progressBackup = backupRecordProgress.second;

                if(ProgressBackup.EMPTY.equals(progressBackup)){
                    return;
                }

                // Without a usable storage status, the bar and text are left as they are, but the
                // stop button is still shown when both PscApplication Bluetooth flags are true.
                if(storageStatus==null){
                    Timber.d("empty storage status, null");
                    if(PscApplication.pcAndBoardBtStatus && PscApplication.phoneAndBoardBtStatus) {
                        showStopButton();
                    }
                    return;
                }

                if(StorageStatus.EMPTY.equals(storageStatus)){
                    Timber.d("empty storage status");
                    if(PscApplication.pcAndBoardBtStatus && PscApplication.phoneAndBoardBtStatus) {
                        showStopButton();
                    }
                    return;
                }

                // Leaves indeterminate mode from the scan states so the byte ratio can be shown.
                if(progressBar.isIndeterminate()){
                    progressBar.setIndeterminate(false);
                }

                boolean enableBackupPhoto = storageStatus.isOptionEnablePhoto();
                boolean enableBackupVideo = storageStatus.isOptionEnableVideo();

                int totalPhoto = progressBackup.getTotalPhoto();
                int transferredPhoto = progressBackup.getTransferredPhoto();
                int totalVideo = progressBackup.getTotalVideo();

                int transferredVideo = progressBackup.getTransferredVideo();

                long totalBytes = 0;
                long transferredBytes = 0;

                // Bytes are summed only for enabled kinds. For example, photos enabled at 400 of
                // 1000 bytes with video disabled gives 400 of 1000, so progress is 4000.
                if(enableBackupPhoto){
                    totalBytes += progressBackup.getTotalPhotoBytes();
                    transferredBytes += progressBackup.getTotalPhotoTransferredBytes();
                }

                if(enableBackupVideo){
                    totalBytes += progressBackup.getTotalVideoBytes();
                    transferredBytes += progressBackup.getTotalVideoTransferredBytes();
                }

                // The same consistency check as the share path; an empty bar of 0 of 1 stands in
                // for any invalid byte total.
                if(totalBytes <= 0 || transferredBytes < 0 || totalBytes < transferredBytes){
                    progressBar.setMax(1);
                    progressBar.setProgress(0);
                } else {
                    long progress = Math.round(10000 * 1.0 * transferredBytes/totalBytes);
                    // result starts at 0 and stays 0 if the conversion throws, so the bar then
                    // reads empty instead of the exception leaving the fragment.
                    int result = 0;
                    try{
                        if (Build.VERSION.SDK_INT >= 24) {
                            result = Math.toIntExact(progress);
                        } else {
                            result = (int)progress;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    progressBar.setMax(10000);
                    progressBar.setProgress(result);
                }
                // Bar, text and button become visible only while both Bluetooth flags are true,
                // but their contents are updated either way, so they are current when next shown.
                if(PscApplication.pcAndBoardBtStatus && PscApplication.phoneAndBoardBtStatus) {
                    showProgressBar();
                }

                String progressMessage;

                // Photo-only and video-only each get a message with one count pair. Both enabled,
                // or neither, use the message with photo and video counts.
                if(enableBackupPhoto && ! enableBackupVideo){
                    progressMessage = String.format(context.getString(R.string.title_backup_manual_message_only_photo),
                            transferredPhoto,
                            totalPhoto
                    );
                } else if(! enableBackupPhoto && enableBackupVideo) {
                    progressMessage = String.format(context.getString(R.string.title_backup_manual_message_only_video),
                            transferredVideo,
                            totalVideo
                    );
                } else {
                    progressMessage = String.format(context.getString(R.string.title_backup_manual_message),
                            transferredPhoto,
                            totalPhoto,
                            transferredVideo,
                            totalVideo
                    );
                }


                statusText.setText(progressMessage);
                if(PscApplication.pcAndBoardBtStatus && PscApplication.phoneAndBoardBtStatus) {
                    showStatusText();
                }
                if(PscApplication.pcAndBoardBtStatus && PscApplication.phoneAndBoardBtStatus) {
                    showStopButton();
                }
            } else {
                // Progress arrives as a string here. "Start" switches to an indeterminate bar with
                // the prepare message, "End" hides everything, and any other value is parsed as
                // counts.
                mTransferViewModel.getBackupProgressStatusLiveData().observe(getViewLifecycleOwner(), backupProgressStatus -> {
                    Timber.d("[Morgan] backupProgressStatus = %s", backupProgressStatus);
                    if (backupProgressStatus.equals("Start")) {
                        Timber.d("Start");
                        progressBar.setIndeterminate(true);
                        String prepareMessage = context.getString(R.string.message_prepare_transfer_data_message);
                        statusText.setText(prepareMessage);
                        showProgressBar();
                        showStatusText();
                        showStopButton();
                    } else if (backupProgressStatus.equals("End")){
                        Timber.d("End");
                        hideTransferStatus();
                    } else {
                        if(progressBar.isIndeterminate()){
                            progressBar.setIndeterminate(false);
                        }

                        // Expects comma-separated fields: two done/total pairs, photo then video,
                        // and a third field holding the overall total. For example, "3/10,2/5,15"
                        // gives max 15 and progress 3 + 2 = 5. Fewer than three fields or a
                        // non-numeric count makes this line throw.
                        int totalAllDataCount = Integer.parseInt(backupProgressStatus.split(",")[2]);
                        int photoCompletedCount = Integer.parseInt(backupProgressStatus.split(",")[0].split("/")[0]);
                        int videoCompletedCount = Integer.parseInt(backupProgressStatus.split(",")[1].split("/")[0]);

                        progressBar.setMax(totalAllDataCount);
                        progressBar.setProgress(photoCompletedCount + videoCompletedCount);

                        // The text shows the photo and video done/total pairs exactly as received.
                        String progressMessage = String.format(context.getString(R.string.title_backup_manual_message_only_photo_new_more), backupProgressStatus.split(",")[0], backupProgressStatus.split(",")[1]);
                        statusText.setText(progressMessage);

                        // Hidden at zero and on completion, for example 15 of 15, and shown for
                        // anything in between.
                        if(progressBar.getProgress() == progressBar.getMax() || progressBar.getProgress() == 0){
                            hideTransferStatus();
                        } else {
                            showProgressBar();
                            showStatusText();
                            showStopButton();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Timber.d("onAttach");
        // Kept so the observers can call getString.
        this.context = context;

        // Injection runs only when an activity is present; onActivityCreated then reads the two
        // providers it sets.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((PscApplication) activity.getApplication()).getApplicationComponent().inject(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.d("onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.d("onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Timber.d("onDetach");
        // Dropped here so the fragment does not keep the host context after detaching.
        this.context = null;
    }

    /**
     * Starts BackupFileService with a stop action, choosing the Mac-specific action when
     * LeService.isMac is set. The views are not changed here, and nothing happens if the fragment
     * has no activity.
     */
    private void stopBackup(@NonNull View v){
        Timber.d("stopBackup");
        FragmentActivity activity = getActivity();
        if(activity!=null){
            Intent backupIntent = new Intent(activity, BackupFileService.class);
            if (!LeService.isMac) {
                Timber.d("isPc");
                backupIntent.setAction("com.alverio.psc.BackupFileService.manual_backup_stop");
            } else {
                Timber.d("isMac");
                backupIntent.setAction("com.alverio.psc.BackupFileService.manual_backup_stop_for_mac");
            }
            activity.startService(backupIntent);
        }
    }

    /**
     * Text and bar are hidden with GONE, but the stop button with INVISIBLE, so it keeps its space
     * in the layout. Each view changes only if it is currently VISIBLE, and the text is emptied as
     * well.
     */
    private void hideTransferStatus(){
        Timber.d("hideTransferStatus");
        if(statusText.getVisibility()==View.VISIBLE){
            statusText.setText("");
            statusText.setVisibility(View.GONE);
        }
        if(progressBar.getVisibility()==View.VISIBLE){
            progressBar.setVisibility(View.GONE);
        }
        if(stopButton.getVisibility()==View.VISIBLE){
            stopButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The show helpers change visibility only when the view is not yet visible, so the log line
     * appears once per transition rather than on every progress update.
     */
    private void showStopButton(){
        if(stopButton.getVisibility()!=View.VISIBLE){
            Timber.d("showStopButton");
            stopButton.setVisibility(View.VISIBLE);
        }
    }

    private void showStatusText(){
        if(statusText.getVisibility()!=View.VISIBLE){
            Timber.d("showStatusText");
            statusText.setVisibility(View.VISIBLE);
        }
    }

    private void showProgressBar(){
        if(progressBar.getVisibility()!=View.VISIBLE){
            Timber.d("showProgressBar");
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
