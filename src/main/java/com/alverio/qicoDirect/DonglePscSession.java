/*
 * Runs one connected dongle session. It forwards pairing and link events to the peer and turns
 * user or device requests into transfer tasks that must pass a chain of checks before they run.
 * Each start method creates a task wrapper through the task manager, adds it to mTaskPool and
 * calls scheduleTask, which waits for Bluetooth LE replies and a socket reachability check. The
 * task is marked at each wait, so a cancel that arrives meanwhile drops it. Tasks reaching
 * onStorageStatus go to a single-thread executor, and a watchdog on that same thread turns each
 * finished future into onComplete or onCancelled on the handler thread.
 */
package com.alverio.qicoDirect;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Pair;

import com.alverio.qicoDirect.ble.ConnectInfo;
import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.fragment.SettingsAboutFragment;
import com.alverio.qicoDirect.fragment.mixed_share.MediaShareItemRepository;
import com.alverio.qicoDirect.task.HostTaskManager;
import com.alverio.qicoDirect.task.ITaskManager;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperBackup;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperGetPcClipBoard;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperGetPcFile;
import com.alverio.qicoDirect.task.socket.SocketTaskWrapperShare;
import com.alverio.qicoDirect.utility.AddressPack;
import com.alverio.qicoDirect.utility.BatteryUtility;
import com.alverio.qicoDirect.utility.PowerStatus;
import com.alverio.qicoDirect.utility.PreferenceUtility;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class DonglePscSession extends IPscSession {
    private final Context context;
    private final Application mApplication;
    private final IHost host;
    private final IPscPeer pscPeer;
    private final HostTaskManager hostTaskManager;
    private final ITaskManager pscTaskManager;
    private final MediaShareItemRepository mMediaShareItemRepository;
    private final ServiceConnector mServiceConnector;
    private final IUserNotification mUserNotification;

    /**
     * Shared by every requestBoxIp call and built with this session as its argument.
     */
    private final PscLeTaskCallbackRequestIp requestIpCallback =  new PscLeTaskCallbackRequestIp(this);

    /**
     * Tasks created but not yet finished or dropped; closeTaskBeforeSubmit and onTaskComplete
     * remove them. A non-empty pool is what the manual and automatic backup starts treat as
     * another task running, and what the share starts scan for conflicts.
     */
    private final List<ITaskWrapper> mTaskPool = new ArrayList<>();
    /**
     * Submitted futures paired with their runners, appended in onStorageStatus. The watchdog
     * matches a completed future by reference to find its wrapper and removes the pair afterwards;
     * cancelTasks passes this list to stopTask.
     */
    private final List<Pair<Future<ITaskWrapper>, ITaskControl.TaskRunner>> mRunTaskList = new LinkedList<>();

    /**
     * The no-argument constructor binds it to the Looper of the thread that creates the session,
     * so completion handling posted here runs on that thread.
     */
    private final Handler mHandler = new Handler();
    private final ExecutorService mSharedExecutorService;
    /**
     * One thread runs both the task runners and their watchdogs in submission order, so a queued
     * task cannot start until the previous watchdog returns.
     */
    private final ExecutorService mTaskExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Wraps the same executor so finished runners are queued for take(); the watchdog is submitted
     * to the executor directly and never appears in that queue.
     */
    private final ExecutorCompletionService<ITaskWrapper> mTaskCompletionService = new ExecutorCompletionService<>(mTaskExecutorService);
    /**
     * Used only to release the watchdog 1200 ms after a completion has been handled.
     */
    private final ScheduledExecutorService mTimerExecutorService = Executors.newScheduledThreadPool(0);
    /**
     * Partial wake lock handed to every TaskRunner; this class never acquires it itself.
     */
    private final PowerManager.WakeLock mWakeLock;

    DonglePscSession(Context context, Application application, IHost host, IPscPeer peer, MediaShareItemRepository mediaShareItemRepository, ServiceConnector serviceConnector, IUserNotification userNotification, ExecutorService sharedExecutorService) {
        this.context = context;
        this.mApplication = application;
        this.host = host;
        this.pscPeer = peer;
        this.hostTaskManager = new HostTaskManager(context);
        this.pscTaskManager = hostTaskManager.getTaskManager();
        this.mMediaShareItemRepository = mediaShareItemRepository;
        this.mServiceConnector = serviceConnector;
        this.mUserNotification = userNotification;
        this.mSharedExecutorService = sharedExecutorService;
        // Gives the peer the same HostTaskManager whose task manager creates this session's tasks,
        // before any task can be scheduled.
        this.pscPeer.configHostTask(hostTaskManager);

        final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PSC::NetworkTask");
    }

    @Override
    public Application getApplication() {
        return mApplication;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public IHost getHost() { return host; }

    @Override
    public IPscPeer getPscPeer() { return pscPeer; }

    @Override
    public IServiceConnector getServiceConnector() { return mServiceConnector; }

    @Override
    public ExecutorService getSharedExecutorService() { return mSharedExecutorService; }

    @Override
    public Handler getMainThreadHandler() { return mHandler; }

    void onNewPairingDeviceConnect(String deviceAddress, String deviceName, byte[] passKey) {
        Timber.d("onNewPairingDeviceConnect");
        pscPeer.onNewPairingDeviceConnect(deviceAddress, deviceName, passKey);
    }

    void onConnectionCreate(String deviceAddres, String deviceName, byte[] passkey) {
        Timber.d("onConnectionCreate");
        pscPeer.onConnectionCreate(deviceAddres, deviceName, passkey);
    }

    /**
     * Runs when the phone info exchange finishes. It re-enables automatic backup, sets the global
     * Bluetooth status flag and tells the service the LE handshake is done. Only then does it ask
     * the box for its IP, which onScheduleTask needs before any task can run.
     */
    void onSendPhoneComplete() {
        Timber.d("onSendPhoneComplete");
        pscPeer.onSendPhoneComplete();
        pscPeer.setCanAutoBackup(true);
        PscApplication.phoneAndBoardBtStatus = true;
        mServiceConnector.onLeHandshakeComplete();
        requestBoxIp();
    }

    /**
     * A box network change only re-requests its IP; running tasks are cancelled separately through
     * cancelTaskOnServerNetworkChange.
     */
    void onBoxNetworkChange() {
        Timber.d("onBoxNetworkChange");
        requestBoxIp();
    }

    private void requestBoxIp() {
        pscPeer.getLeTaskRequestIp().requestIp(requestIpCallback);
    }

    void requestPcName() {
        pscPeer.getLeTaskDataChannel().requestPcName();
    }

    /**
     * Stores the address and marks the IP as received, then reports the phone charging state and
     * network status 2 to the box over LE. onScheduleTask refuses tasks until the peer has an IP.
     */
    @Override
    public void onServerIpReceived(AddressPack serverIpPack) {
        Timber.d("onServerIpReceived");
        pscPeer.onReceiveServerIp(serverIpPack);
        pscPeer.setGetIpAlready(true);
        pscPeer.getLeTaskReportStatus().sendPhoneChargingStatus(host.getPowerStatus());
        pscPeer.getLeTaskReportStatus().sendNetworkStatus(2);
    }

    @Override
    public void startTaskForceBackup(boolean phoneAlone) {
        Timber.d("startTaskForceBackup");
        final ITaskWrapper force = pscTaskManager.createTaskForceBackup(this);
        mTaskPool.add(force);
        scheduleTask(force);
    }

    @Override
    public void startTaskCheckRestartAutomaticBackup() {
        Timber.d("startTaskCheckRestartAutomaticBackup");
        Timber.d("[Robin] battery level = %s", BatteryUtility.getBatteryLevel(context));
        // With charging-first set, a level below 80 sets the charging-first wait flag and returns,
        // and 80 or more clears it and falls through. Example: level 65 returns, level 80
        // continues.
        if (SettingsAboutFragment.isChargingFirst) {
            // 充電到80%開始備份
            if (BatteryUtility.getBatteryLevel(context) < 80) {

                Timber.d("[Robin] battery level = %s, charging first", BatteryUtility.getBatteryLevel(context));
                if (!CentralHost.waitForBackupForChargingFirst) {
                    CentralHost.waitForBackupForChargingFirst = true;
                }

                return;
            } else {
                CentralHost.waitForBackupForChargingFirst = false;
            }
        } else {
            // 電量低於30%，小於80%大於30%時，不能開始備份
            if (BatteryUtility.getBatteryLevel(context) < 30) {

                Timber.d("[Robin] battery level = %s, not allow backup", BatteryUtility.getBatteryLevel(context));
                // Notifies only on the first low reading. Later checks under 30 return silently
                // while the flag stays set.
                if (!CentralHost.waitForBackupForBatteryTooLow) {
                    CentralHost.waitForBackupForBatteryTooLow = true;
                    mServiceConnector.onNotifyPhoneBatteryLevelTooLow();
                }

                return;
            } else {
                // Once the too-low flag is set, a level from 30 to 79 still returns, and only 80
                // or more clears it; with the flag clear, any level from 30 continues. Example:
                // flag set at 25, a later 55 returns, a later 85 clears it and continues.
                if (CentralHost.waitForBackupForBatteryTooLow && BatteryUtility.getBatteryLevel(context) >= 80) {
                    CentralHost.waitForBackupForBatteryTooLow = false;
                } else if (CentralHost.waitForBackupForBatteryTooLow && (BatteryUtility.getBatteryLevel(context) < 80 && BatteryUtility.getBatteryLevel(context) >= 30)) {
                    return;
                }
            }
        }

        // Automatic restart needs both phone and dock charging; otherwise the call ends with no
        // task and no notice. A busy pool is reported as another task running instead of being
        // queued.
        final PowerStatus powerStatus = getHost().getPowerStatus();
        if (powerStatus.isPhoneChargingStatus() && powerStatus.isDockChargingStatus()) {
            if (!mTaskPool.isEmpty()) {
                Timber.d("[Robin] other task is running");
                mServiceConnector.onNotifyOtherTaskIsRunning();
                return;
            }

            final ITaskWrapper checkRestart = pscTaskManager.createTaskCheckRestartAutomaticBackup(this);
            mTaskPool.add(checkRestart);
            scheduleTask(checkRestart);
        }
    }

    @Override
    public void startTaskManualBackup() {
        Timber.d("startTaskManualBackup");

        // Refuses while any task is pooled rather than cancelling it.
        if (!mTaskPool.isEmpty()) {
            Timber.d("[Robin] other task is running");
            mServiceConnector.onNotifyOtherTaskIsRunning();
            return;
        }

        final ITaskWrapper manual = pscTaskManager.createTaskManualBackup(this);
        mTaskPool.add(manual);
        scheduleTask(manual);

        // Clearing the too-low flag after a manual start means the next automatic check is no
        // longer held in the 30 to 79 wait band.
        CentralHost.waitForBackupForBatteryTooLow = false;
    }

    public void startTaskBackupFileToQicoDrive() {
        Timber.d("startTaskBackupFileToQicoDrive");
        // Added to the pool without a busy check, like the forced backup.
        final ITaskWrapper backupToQicoDrive = pscTaskManager.createTaskBackupFileToQicoDrive(this);

        mTaskPool.add(backupToQicoDrive);
        scheduleTask(backupToQicoDrive);
    }

    @Override
    public void startTaskShare() {
        Timber.d("startTaskShare");
        // Finding a backup or PC-file task cancels with the Priority reason, and cancelTasks stops
        // every pooled task, not only the matching one. An existing share task wins instead:
        // pending share entities are dropped, the duplicate is reported and no new task is
        // created. Example: pool [backup] cancels, clears and schedules the share; pool [backup,
        // share] cancels, then returns without clearing.
        if (!mTaskPool.isEmpty()) {
            for (ITaskWrapper t : mTaskPool) {
                if (t instanceof SocketTaskWrapperBackup) {
                    cancelTasks(ITaskControl.CancelTaskReason.Priority);//接到新的會cancel掉舊的
                    continue;
                } else if (t instanceof SocketTaskWrapperGetPcFile) {
                    cancelTasks(ITaskControl.CancelTaskReason.Priority);
                    continue;
                } else if (t instanceof SocketTaskWrapperShare) {
                    mMediaShareItemRepository.clearShareEntity();
                    mMediaShareItemRepository.clearIntentShareEntity();
                    mServiceConnector.onTransferDuplicate();
                    return;
                }
            }

            // Clears the pool here whether or not cancellation already removed the stopped tasks,
            // so the new task starts alone.
            mTaskPool.clear();
        }

        final ITaskWrapper share = pscTaskManager.createTaskShare(this);
        mTaskPool.add(share);
        scheduleTask(share);
    }

    public void startTaskShareToQicoDrive() {
        Timber.d("startTaskShareToQicoDrive");
        // Same priority and duplicate rules as startTaskShare, creating the drive-bound share task
        // instead.
        if (!mTaskPool.isEmpty()) {
            for (ITaskWrapper t : mTaskPool) {
                if (t instanceof SocketTaskWrapperBackup) {
                    cancelTasks(ITaskControl.CancelTaskReason.Priority);
                    continue;
                } else if (t instanceof SocketTaskWrapperGetPcFile) {
                    cancelTasks(ITaskControl.CancelTaskReason.Priority);
                    continue;
                } else if (t instanceof SocketTaskWrapperShare) {
                    mMediaShareItemRepository.clearShareEntity();
                    mMediaShareItemRepository.clearIntentShareEntity();
                    mServiceConnector.onTransferDuplicate();
                    return;
                }
            }

            mTaskPool.clear();
        }

        final ITaskWrapper shareToQico = pscTaskManager.createTaskShareToQicoDrive(this);
        mTaskPool.add(shareToQico);
        scheduleTask(shareToQico);
    }

    @Override
    public void startTaskGetPcFile() {
        Timber.d("startTaskGetPcFile");
        // Cancels and clears whatever is pooled with no duplicate check, so a PC-file request
        // replaces any current work.
        cancelTasks(ITaskControl.CancelTaskReason.Priority);
        mTaskPool.clear();
        final ITaskWrapper getPcFile = pscTaskManager.createTaskGetPcFile(this);
        mTaskPool.add(getPcFile);
        scheduleTask(getPcFile);
    }

    @Override
    public void startTaskGetPcClipBoard() {
        Timber.d("startTaskGetPcClipBoard");
        // Cancels pooled tasks with the Priority reason before adding the clipboard task; unlike
        // startTaskGetPcFile, this method does not clear the pool.
        cancelTasks(ITaskControl.CancelTaskReason.Priority);
        final ITaskWrapper getPcClipBoard = pscTaskManager.createTaskGetPcClipBoard(this);
        mTaskPool.add(getPcClipBoard);
        scheduleTask(getPcClipBoard);
    }

    @Override
    public void startTaskSendNotification(ArrayList<StatusBarNotification> notifications) {
        Timber.d("startTaskSendNotification");
        final ITaskWrapper sendNotification = pscTaskManager.createTaskSendNotification(this);
        mTaskPool.add(sendNotification);
        scheduleTask(sendNotification);
    }

    @Override
    public void startTaskShareLink(Uri shareLink) {
        Timber.d("startTaskShareLink");
        // Link sharing bypasses the pool and scheduleTask. Without an LE handshake it reports
        // failure at once; otherwise the task and link go straight to the LE data channel.
        final boolean isLeHandshakeDone = pscPeer.isLeHandshakeDone();
        if(!isLeHandshakeDone) {
            Timber.d("BLE is not connect now");
            mServiceConnector.onBleShareLinkResult(false);
            return;
        }
        final ITaskWrapper shareLinkTask = pscTaskManager.createTaskShareLink(this);
        pscPeer.getLeTaskDataChannel().shareLink(shareLinkTask, shareLink);
    }

    @Override
    public void startTaskShareClipboard(String clipData) {
        Timber.d("startTaskShareClipboard");
        // Same priority and duplicate rules as startTaskShare, with the clip text passed to the
        // created task.
        if (!mTaskPool.isEmpty()) {
            for (ITaskWrapper t : mTaskPool) {
                if (t instanceof SocketTaskWrapperBackup) {
                    cancelTasks(ITaskControl.CancelTaskReason.Priority);
                    continue;
                } else if (t instanceof SocketTaskWrapperGetPcFile) {
                    cancelTasks(ITaskControl.CancelTaskReason.Priority);
                    continue;
                } else if (t instanceof SocketTaskWrapperShare) {
                    mMediaShareItemRepository.clearShareEntity();
                    mMediaShareItemRepository.clearIntentShareEntity();
                    mServiceConnector.onTransferDuplicate();
                    return;
                }
            }
            mTaskPool.clear();
        }

        final ITaskWrapper shareClipData = pscTaskManager.createTaskShareClipboard(this, clipData);
        mTaskPool.add(shareClipData);
        scheduleTask(shareClipData);
    }

    public void startTaskShareClipboardToQicoDrive(String clipData) {
        Timber.d("startTaskShareClipboardToQicoDrive");
        // Drive-bound variant of startTaskShareClipboard with the same priority and duplicate
        // rules.
        if (!mTaskPool.isEmpty()) {
            for (ITaskWrapper t : mTaskPool) {
                if (t instanceof SocketTaskWrapperBackup) {
                    cancelTasks(ITaskControl.CancelTaskReason.Priority);
                    continue;
                } else if (t instanceof SocketTaskWrapperGetPcFile) {
                    cancelTasks(ITaskControl.CancelTaskReason.Priority);
                    continue;
                } else if (t instanceof SocketTaskWrapperShare) {
                    mMediaShareItemRepository.clearShareEntity();
                    mMediaShareItemRepository.clearIntentShareEntity();
                    mServiceConnector.onTransferDuplicate();
                    return;
                }
            }

            mTaskPool.clear();
        }

        final ITaskWrapper clipDataToQico = pscTaskManager.createTaskShareClipboardToQicoDrive(this, clipData);
        mTaskPool.add(clipDataToQico);
        scheduleTask(clipDataToQico);
    }

    @Override
    public void startTaskForRemoveFromChargingPad() {
        Timber.d("[Robin] startTaskForRemoveFromChargingPad");
        // Only warns: each pooled backup task triggers the removal notification, and nothing is
        // cancelled.
        if (!mTaskPool.isEmpty()) {
            for (ITaskWrapper t : mTaskPool) {
                if (t instanceof SocketTaskWrapperBackup) {
                    Timber.d("[Robin] backup task is running");
                    mUserNotification.showNotificationForRemoveFromChargingPadWhenBackup();
                }
            }
        }
    }

    private void scheduleTask(ITaskWrapper taskWrapper) {
        Timber.d("scheduleTask");
        // Without an LE handshake, and unless the attached-drive preference equals 3, the PC file
        // server is reported not ready and the task is dropped. Otherwise the task is marked as
        // waiting for Bluetooth. It then either asks the box for storage status or, when the
        // preference equals 3, goes straight to onStorageStatus with no status.
        if (!pscPeer.isLeHandshakeDone() && PreferenceUtility.getQicoDriveAttached(context) != 3) {
            getPscPeer().getLeTaskDataChannel().responsePcFileServerNotReady();
            closeTaskBeforeSubmit(taskWrapper);

            return;
        }

        taskWrapper.setTaskMark(ITaskWrapper.TaskMark.WaitBtCallback);
        if (PreferenceUtility.getQicoDriveAttached(context) != 3) {
            pscPeer.getLeTaskStorageMonitor().requestStorageStatus(taskWrapper, true);
        } else {
            onStorageStatus(taskWrapper, null);
        }
    }

    @Override
    public void onReportPcFileServerStatus(ITaskWrapper taskWrapper, boolean serverRunning) {
        Timber.d("onReportPcFileServerStatus");
        // Clears the Bluetooth wait mark. A stopped server, or a cancel that arrived during the
        // wait, drops the task; otherwise it moves on to the connectivity checks.
        taskWrapper.unsetTaskMark(ITaskWrapper.TaskMark.WaitBtCallback);
        if (!serverRunning) {
            getPscPeer().getLeTaskDataChannel().responsePcFileServerNotReady();
            closeTaskBeforeSubmit(taskWrapper);
        } else {
            if (taskWrapper.isTaskMark(ITaskWrapper.TaskMark.Cancel)) {
                mServiceConnector.onPingServerForTransferResult(false);
                closeTaskBeforeSubmit(taskWrapper);
            } else {
                onScheduleTask(taskWrapper);
            }
        }
    }

    /**
     * Checks the LE link, then a known server IP, then socket reachability, in that order. Failing
     * the IP check also reports network status 1 and drops pending share entities. onServerAlive
     * and onServerNotAlive clear the socket wait mark set here; a false return from the check
     * drops the task at once.
     */
    private void onScheduleTask(ITaskWrapper taskWrapper) {
        if (!pscPeer.isLeHandshakeDone()) {
            Timber.d("Device not in range");
            mServiceConnector.onPingServerForTransferResult(false);
            closeTaskBeforeSubmit(taskWrapper);
        } else if (!pscPeer.hasServerIp()) {
            Timber.d("Server ip error");
            mServiceConnector.onPingServerForTransferResult(false);
            pscPeer.getLeTaskReportStatus().sendNetworkStatus(1);
            mMediaShareItemRepository.clearShareEntity();
            mMediaShareItemRepository.clearIntentShareEntity();
            closeTaskBeforeSubmit(taskWrapper);
        } else {
            taskWrapper.setTaskMark(ITaskWrapper.TaskMark.WaitSocketCallback);
            if (!pscPeer.checkPeerSocketConnectivity(hostTaskManager, taskWrapper)) {
                closeTaskBeforeSubmit(taskWrapper);
            }
        }
    }

    @Override
    public void onServerAlive(ITaskWrapper taskWrapper, PscNetworkInfo networkInfo, InetSocketAddress address, Uri domain) {
        // For a reachable server, and unless a cancel arrived meanwhile, this reports network
        // status 2 and answers a PC clipboard task with 1. It then configures the network for the
        // transfer and reports success before waiting on Bluetooth again for a storage check.
        taskWrapper.unsetTaskMark(ITaskWrapper.TaskMark.WaitSocketCallback);
        if (taskWrapper.isTaskMark(ITaskWrapper.TaskMark.Cancel)) {
            mServiceConnector.onPingServerForTransferResult(false);
            closeTaskBeforeSubmit(taskWrapper);
        } else {
            pscPeer.getLeTaskReportStatus().sendNetworkStatus(2);
            if (taskWrapper instanceof SocketTaskWrapperGetPcClipBoard) {
                pscPeer.replyClipBoardFromPc(taskWrapper, 1);
            }
            hostTaskManager.configNetwork(networkInfo, address, domain);
            mServiceConnector.onPingServerForTransferResult(true);

            taskWrapper.setTaskMark(ITaskWrapper.TaskMark.WaitBtCallback);
            pscPeer.checkStorageStatus(taskWrapper, false);
        }
    }

    @Override
    public void onServerNotAlive(ITaskWrapper taskWrapper) {
        taskWrapper.unsetTaskMark(ITaskWrapper.TaskMark.WaitSocketCallback);
        if (taskWrapper.isTaskMark(ITaskWrapper.TaskMark.Cancel)) {
            mServiceConnector.onPingServerForTransferResult(false);
            closeTaskBeforeSubmit(taskWrapper);
        } else {
            // A clipboard task replies 0 to the PC and keeps the share entities; any other task
            // reports network status 1 and drops pending share entities. Both paths report failure
            // and drop the task.
            if (!(taskWrapper instanceof SocketTaskWrapperGetPcClipBoard)) {
                mServiceConnector.onPingServerForTransferResult(false);
                pscPeer.getLeTaskReportStatus().sendNetworkStatus(1);
                mMediaShareItemRepository.clearShareEntity();
                mMediaShareItemRepository.clearIntentShareEntity();
                closeTaskBeforeSubmit(taskWrapper);
            } else {
                pscPeer.replyClipBoardFromPc(taskWrapper, 0);
                mServiceConnector.onPingServerForTransferResult(false);
                closeTaskBeforeSubmit(taskWrapper);
            }
        }
    }

    @Override
    public void onStorageStatus(ITaskWrapper taskWrapper, StorageStatus storageStatus) {
        Timber.d("onStorageStatus");
        // The only place a task is submitted. storageStatus is null on the direct path from
        // scheduleTask, so the wrapper only receives real statuses; the Run mark and initTask come
        // before submission.
        taskWrapper.unsetTaskMark(ITaskWrapper.TaskMark.WaitBtCallback);
        if(storageStatus != null){
            taskWrapper.onStorageStatus(storageStatus);
        }
        if (taskWrapper.isTaskMark(ITaskWrapper.TaskMark.Cancel)) {
            mServiceConnector.onPingServerForTransferResult(false);
            closeTaskBeforeSubmit(taskWrapper);
        } else {
            taskWrapper.setTaskMark(ITaskWrapper.TaskMark.Run);
            taskWrapper.initTask();
            final ITaskControl.TaskRunner taskRunner = new ITaskControl.TaskRunner(taskWrapper, mWakeLock);
            // The Future is kept paired with its runner so the watchdog can map a finished future
            // back to its wrapper.
            final Future<ITaskWrapper> future = (Future<ITaskWrapper>)mTaskCompletionService.submit(taskRunner);// run task here
            mRunTaskList.add(new Pair<>(future, taskRunner));// store future & runner
            // The watchdog blocks on take() for a finished runner and hands the handling to the
            // handler thread. It then waits for a timer that fires 1200 ms after that handling,
            // holding the shared thread so the next queued runner starts no earlier.
            final FutureTask<Object> futureTask = new FutureTask<>(() -> { // to watchdog task
                while(true){
                    // Futures come back in completion order, including runners cancelled through
                    // their Future.
                    final Future<ITaskWrapper> fTask = mTaskCompletionService.take();// task complete, or cancelled
                    if(fTask != null){
                        // released 1.2s after the completed task has been handled
                        final FutureTask<Object> futureTaskNext = new FutureTask<>(() -> {
                            return null;
                        });
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Matched by reference against the stored pairs; a future that is
                                // not found is still released by the timer below.
                                for (Pair<Future<ITaskWrapper>, ITaskControl.TaskRunner> fTaskRunnerPair : mRunTaskList) {
                                    if(fTaskRunnerPair.first == fTask)
                                    {
                                        ITaskWrapper taskToBeComplete = fTaskRunnerPair.second.getTaskWrapper();
                                        boolean taskcanceled = false;
                                        try {
                                            // get() throws when the runner threw, was cancelled or
                                            // was interrupted, and any such exception counts as a
                                            // cancel.
                                            fTask.get();
                                        } catch (final Exception e) {
                                            Timber.d(e);
                                            taskcanceled = true;
                                        }
                                        try {
                                            // Parsed as (immutable and interrupt) or thrown.
                                            // Example: a task with only the interrupt flag set,
                                            // whose get() succeeded, still ends in onComplete.
                                            if (taskToBeComplete.checkImmutableFlag() && taskToBeComplete.checkInterruptFlag() || taskcanceled) {
                                                Timber.d("task cancelled, %s, %s, %s", taskToBeComplete.checkImmutableFlag(), taskToBeComplete.checkInterruptFlag(), taskcanceled);
                                                taskToBeComplete.onCancelled();
                                            } else {
                                                Timber.d("task complete");
                                                taskToBeComplete.onComplete();
                                            }
                                        } finally {
                                            // Placed in finally so the pool slot, ping task and
                                            // service notice are handled even if onCancelled or
                                            // onComplete throws. Removing from the list during the
                                            // loop is followed directly by the break.
                                            onTaskComplete(taskToBeComplete);

                                            if(!mRunTaskList.remove(fTaskRunnerPair)) {
                                                Timber.d("Remove task from run task list fail");
                                            } else {
                                                Timber.d("Task removed from run task list");
                                            }
                                        }
                                        break;
                                    }
                                }

                                // Scheduled after the handling on the handler thread, so the 1200
                                // ms count starts from the handling, not from the end of the task.
                                mTimerExecutorService.schedule(futureTaskNext, 1200, TimeUnit.MILLISECONDS);
                            }
                        });
                        // Holds the executor thread until the timer runs the empty task.
                        futureTaskNext.get();
                        return null;
                    } else {
                        Timber.d("future null");
                    }
                }
            });

            // Queued directly behind its runner on the single thread, so it starts once that
            // runner ends.
            mTaskExecutorService.submit(futureTask);

        }
    }

    @Override
    protected void closeTaskBeforeSubmit(ITaskWrapper task) {
        // Drop path for tasks that were never submitted: it only removes the task from the pool,
        // with no ping cancel or completion notice. Removing a task that is absent leaves the pool
        // unchanged.
        Timber.d("closeTaskBeforeSubmit");
        mTaskPool.remove(task);
        Timber.d("Task pool size: %d", mTaskPool.size());
    }

    @Override
    void onTaskComplete(ITaskWrapper task) {
        // Finish path for submitted tasks, run on the handler thread by the watchdog: it frees the
        // pool slot, cancels the host's ping task and notifies the service.
        mTaskPool.remove(task);
        Timber.d("Task pool size: %d", mTaskPool.size());
        hostTaskManager.cancelPingServerTask();
        mServiceConnector.notifyTaskComplete();
    }

    @Override
    public void cancelTasks(ITaskControl.CancelTaskReason reason) {
        Timber.d("cancelTasks, %s", reason);
        // Iterates a copy so changes to mTaskPool during stopTask cannot disturb the loop. When
        // the attached-drive preference equals 3, the reader stop flag is set for each pooled
        // task. With nothing pooled, the service is told to force-clear its UI instead.
        final List<ITaskWrapper> taskPool = new ArrayList<>(mTaskPool);
        if (!taskPool.isEmpty()) {
            for (ITaskWrapper t : taskPool) {
                stopTask(mRunTaskList, t, reason);
                if(PreferenceUtility.getQicoDriveAttached(context) == 3) {
                    PreferenceUtility.setBackupStopFlagForQicoReader(context, true);
                }
            }
        } else {
            mServiceConnector.setForceClearUpUi();
        }
    }

    @Override
    public void cancelFromPc() { cancelTasks(ITaskControl.CancelTaskReason.FromPc); }

    @Override
    public void phoneBatteryTooHot() {
        mServiceConnector.onNotifyPhoneBatteryTooHot();
    }

    @Override
    public void manualStopTask() {
        cancelTasks(ITaskControl.CancelTaskReason.Manual);
    }

    @Override
    public void cancelTasksOnLeDisconnect() { cancelTasks(ITaskControl.CancelTaskReason.BtDisconnect); }

    @Override
    public void cancelTasksOnLinkChange() {  cancelTasks(ITaskControl.CancelTaskReason.LinkChange); }

    @Override
    public void cancelTasksOnServerLostLeConnection() { cancelTasks(ITaskControl.CancelTaskReason.ServerLostBtConnect);}

    @Override
    public void cancelTaskOnServerNetworkChange() { cancelTasks(ITaskControl.CancelTaskReason.ServerNetworkChange); }

    @Override
    public void onPowerConnected() {
        // Records the charging state before reporting, so the report carries it; the report is
        // skipped without an LE handshake.
        final PowerStatus powerStatus = getHost().getPowerStatus();
        powerStatus.setPhoneChargingStatus(true);
        Timber.d("WirelessCharging : %s",powerStatus.isPhoneWirelessCharging());
        if (pscPeer.isLeHandshakeDone())
            pscPeer.getLeTaskReportStatus().sendPhoneChargingStatus(powerStatus);
    }

    @Override
    public void onPowerDisconnect() {
        final PowerStatus powerStatus = getHost().getPowerStatus();
        // A disconnect also clears wireless charging before the report.
        powerStatus.setPhoneChargingStatus(false);
        powerStatus.setPhoneWirelessCharging(false);
        if (pscPeer.isLeHandshakeDone())
            pscPeer.getLeTaskReportStatus().sendPhoneChargingStatus(powerStatus);
    }

    @Override
    public void onBatteryStatusChange(BatteryUtility.BatteryInfo batteryInfo) {
        final PowerStatus powerStatus = getHost().getPowerStatus();
        // Battery reports go out only while the phone is charging, the LE handshake is done and a
        // server IP is known.
        boolean hasUpdate = powerStatus.isPhoneChargingStatus()&&pscPeer.isLeHandshakeDone()&&pscPeer.hasServerIp();
        Timber.d("mSelfCharging: " + powerStatus.isPhoneChargingStatus() + ", mLeChannelReady: " + pscPeer.isLeHandshakeDone() + ", has server ip: " + pscPeer.hasServerIp());
        if (hasUpdate) {
            pscPeer.getLeTaskReportStatus().sendBatteryStatus(batteryInfo);
        }
    }

    @Override
    public void onLeDisconnect(ConnectInfo connectInfo) {
        // Resets the service's handshake state first, then cancels tasks with the BtDisconnect
        // reason, and only then lets the peer handle the disconnect.
        mServiceConnector.onResetLeHandshake();
        cancelTasksOnLeDisconnect();
        pscPeer.onLeDisconnect(connectInfo);
    }

    @Override
    public void ledSetup(int type, int red, int green, int blue) {
        pscPeer.getLeTaskDeviceControl().ledSetup(type, red, green, blue);
    }

    @Override
    public void forgetDevice() {
        // With an LE link the box is asked to forget; otherwise the local cleanup in
        // onForgetDevice runs at once.
        if (pscPeer.isLeHandshakeDone()) {
            pscPeer.getLeTaskDeviceControl().forgetDevice();
        } else {
            Timber.d("BLE not connect");
            onForgetDevice();
        }
    }

    @Override
    public void onForgetDevice() {
        // Clears peer and host pairing state, then deletes the saved LED setup file in the public
        // Downloads folder if it exists. File.delete signals failure by returning false rather
        // than throwing.
        pscPeer.onDeviceForget();
        getHost().onForgetDevice();

        final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final String filename = "ledSetupData.txt";
        final File mLedFile = new File(path, filename);
        if (mLedFile.exists()) {
            try {
                mLedFile.delete();
            }catch (Exception e){
                Timber.d(e);
            }
        }
    }
}
