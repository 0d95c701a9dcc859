/*
 * Receives service-side callbacks through IServiceConnector and turns each one into a setter call
 * on a shared view model, which the UI observes. Connection, handshake and dialog events go to
 * ServiceConnectorSharedViewModel, many of them logged through Timber first. Task type, state and
 * indicators go to TaskStatusViewModel, and byte counts to ProgressViewModel. TaskViewModel and
 * TransferViewModel receive task flags and backup server responses. The view models are fetched
 * once in the constructor, and no method returns anything or keeps any state of its own.
 */
package com.alverio.qicoDirect;

import com.alverio.qicoDirect.ble.ConnectInfo;
import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.database.ProgressViewModel;
import com.alverio.qicoDirect.fragment.ServiceConnectorSharedViewModel;
import com.alverio.qicoDirect.fragment.TaskStatusViewModel;
import com.alverio.qicoDirect.fragment.TaskViewModel;
import com.alverio.qicoDirect.fragment.TransferViewModel;
import com.alverio.qicoDirect.fragment.mixed_share.ShareViewModule;
import com.alverio.qicoDirect.task.TransferModel;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * Dagger keeps one instance per component, so every callback source reaches the same view models.
 */
@Singleton
class ServiceConnector implements IServiceConnector {

    private final TaskViewModel mTaskViewModel;
    private final ProgressViewModel mProgressViewModel;
    /**
     * Target of all connection, handshake and notification events below.
     */
    private final ServiceConnectorSharedViewModel mViewModel;
    private final TaskStatusViewModel mTaskStatusViewModel;
    /**
     * Requested with the same class key as mViewModel.
     */
    private ServiceConnectorSharedViewModel mServiceViewModel;
    private final TransferViewModel mTransferViewModel;


    /**
     * Each view model is taken from the provider once here, so later calls always update the
     * instances held at construction.
     */
    @Inject
    ServiceConnector(ShareViewModule.ShareViewModelProvider shareViewModeProvider) {

        mTaskViewModel = shareViewModeProvider.get(TaskViewModel.class);

        mProgressViewModel = shareViewModeProvider.get(ProgressViewModel.class);

        mViewModel = shareViewModeProvider.get(ServiceConnectorSharedViewModel.class);

        mTaskStatusViewModel = shareViewModeProvider.get(TaskStatusViewModel.class);

        mServiceViewModel = shareViewModeProvider.get(ServiceConnectorSharedViewModel.class);

        mTransferViewModel = shareViewModeProvider.get(TransferViewModel.class);
    }

    @Override
    public void onLeConnecting() {
        // Timber.d goes to every planted tree, including PscReleaseLogNew once
        // TimberLogImplementation.init has run, so these events also land in psc_log.txt.
        Timber.d("onLeConnecting");
        mViewModel.setOnLeConnecting();
    }

    @Override
    public void onLeConnected() {
        Timber.d("onLeConnected");
        mViewModel.setOnLeConnected();
    }

    @Override
    public void onLeDisconnected(ConnectInfo info) {
        Timber.d("onLeDisconnected");
        // The ConnectInfo is passed on unchanged.
        mViewModel.setOnLeDisconnected(info);
    }

    @Override
    public void onConnectionEnd() {
        Timber.d("onConnectionEnd");
        mViewModel.setOnConnectionEnd();
    }

    @Override
    public void onCheckIsMainScreen() {
        Timber.d("onCheckIsMainScreen");
        mViewModel.setOnCheckIsMainScreen();
    }

    @Override
    public void onForgetDevice() {
        Timber.d("onForgetDevice");
        mViewModel.setOnForgetDevice();
    }

    @Override
    public void onTransferDuplicate() {
        Timber.d("onTransferDuplicate");
        mViewModel.setOnTransferDuplicate();
    }

    @Override
    public void onPingServerForTransferResult(boolean success) {
        Timber.d("onPingServerForTransferResult");
        // The success flag is forwarded as given, with no interpretation here.
        mViewModel.setOnPingServerForTransferResult(success);
    }

    @Override
    public void onBleShareLinkResult(boolean success) {
        Timber.d("onBleShareLinkResult");
        mViewModel.setOnBleShareLinkResult(success);
    }

    @Override
    public void onNotifyOtherTaskIsRunning() {
        Timber.d("onNotifyOtherTaskIsRunning");
        mViewModel.setOnNotifyOtherTaskIsRunning();
    }

    @SuppressWarnings("unused")
    void onNotifyIsChargingFirst() {
        Timber.d("onNotifyIsChargingFirst");
        mViewModel.setOnNotifyIsChargingFirst();
    }

    @SuppressWarnings("unused")
    void onNotifyPhoneBatteryLevelTooLow() {
        Timber.d("onNotifyPhoneBatteryLevelTooLow");
        mViewModel.setOnNotifyPhoneBatteryLevelTooLow();
    }

    @SuppressWarnings("unused")
    void onNotifyWarningForceBackup() {
        Timber.d("onNotifyWarningForceBackup");
        mViewModel.setOnNotifyWarningForceBackup();
    }

    @SuppressWarnings("unused")
    void onNotifyPhoneBatteryTooHot() {
        Timber.d("onNotifyPhoneBatteryTooHot");
        mViewModel.setOnNotifyPhoneBatteryTooHot();
    }

    @SuppressWarnings("unused")
    void setForceClearUpUi() {
        Timber.d("setForceClearUpUi");
        // Always sets the flag to true; nothing in this class clears it.
        mTaskStatusViewModel.setForceClearUpUi(true);
    }

    @Override
    public void setTransferType(TransferModel.TransferType transferType) {
        mTaskStatusViewModel.setTransferType(transferType);
    }

    @Override
    public void setTransferState(TransferModel.TransferState transferState) {
        mTaskStatusViewModel.setTransferState(transferState);
    }

    @Override
    public void notifyTaskComplete() {
        // Resets type then state through the same setters as the two methods above, so observers
        // see two separate updates in this order.
        mTaskStatusViewModel.setTransferType(TransferModel.TransferType.Idle);
        mTaskStatusViewModel.setTransferState(TransferModel.TransferState.Ignore);
    }

    @Override
    public void onReportPcFileServerNotReadyEnd() {
        // Forwards to the view model's file-server-not-ready event; no server detail is passed.
        mViewModel.setOnFileServerNotReadyLiveData();
    }

    @Override
    public void wrongOrWithoutIp() {
        mTaskViewModel.setWrongOrWithoutIp();
    }

    @Override
    public void setBtConnectIndicator(boolean isConnected) {
        mTaskStatusViewModel.setBtConnectIndicator(isConnected);
    }

    public void setLedSetupEnable(boolean enable) {
        // Forwards the flag directly, with no @Override unlike the neighbouring setters.
        mTaskStatusViewModel.setLedSetupEnable(enable);
    }

    @Override
    public void setStorageStatus(StorageStatus status) {
        mTaskStatusViewModel.setStorageStatus(status);
    }

    @Override
    public void setNoFileTransferNeeded() {
        mTaskStatusViewModel.setNoFileTransferNeeded();
    }

    @Override
    public void onLeHandshakeComplete() {
        mViewModel.setLeHandshakeStatus();
    }

    @Override
    public void onResetLeHandshake() {
        mViewModel.clearLeHandshakeStatus();
    }

    // Backup
    @Override
    public void setBackupPhotoTotalBytes(long backupTotal) {
        // Photo and video totals and progress are kept apart, and each value is passed raw with no
        // summing or clamping.
        mProgressViewModel.setBackupPhotoTotalBytes(backupTotal);
    }

    @Override
    public void setBackupVideoTotalBytes(long backupTotal) {
        mProgressViewModel.setBackupVideoTotalBytes(backupTotal);
    }

    @Override
    public void setBackupPhotoTransferredBytes(long bytes) {
        mProgressViewModel.setBackupPhotoTransferredBytes(bytes);
    }

    @Override
    public void setBackupVideoTransferredBytes(long bytes) {
        mProgressViewModel.setBackupVideoTransferredBytes(bytes);
    }

    // Share
    @Override
    public void setShareTotalBytes(long shareTotal) {
        mProgressViewModel.setTotalBytesShare(shareTotal);
    }

    @Override
    public void setShareTransferredBytes(long transferredBytes) {
        mProgressViewModel.setTransferredBytesShare(transferredBytes);
    }

    // Fetch file
    @Override
    public void setFetchFileTotalBytes(long fetchFileTotal) {
        // Uses the view model's setter as it is named.
        mProgressViewModel.setTotalBytesFetchFileLieData(fetchFileTotal);
    }

    @Override
    public void setFetchFileTransferredBytes(long transferredBytes) {
        mProgressViewModel.setTransferredBytesFetchFile(transferredBytes);
    }

    /**
     * Fires a trigger with no argument on TaskViewModel.
     */
    public void setCheckWifiUpdate(){ mTaskViewModel.setCheckWifiUpdateLiveData();}

    @Override
    public void setBackupProgressStatue(String pscServerResponse) {

        // The raw server response string is forwarded unparsed.
        mTransferViewModel.setBackupProgressStatusLiveData(pscServerResponse);
    }

}
