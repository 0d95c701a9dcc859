/*
 * Abstract base for a controller that starts tasks, reacts to storage, server and PC callbacks,
 * and cancels tasks for a given reason. Subclasses implement the callbacks and task starters,
 * while the shared stopTask cancels one task according to its current mark. TaskRunner wraps each
 * task so it runs under a wake lock when submitted as a Callable. stopTask receives a list pairing
 * each Future with its TaskRunner, so a running task's future can be found by its task tag.
 */
package com.alverio.qicoDirect;

import android.net.Uri;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Pair;

import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.utility.AddressPack;
import com.alverio.qicoDirect.utility.TaskUtility;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import timber.log.Timber;

public abstract class ITaskControl {
    public enum CancelTaskReason {
        Manual,
        FromPc,
        BtDisconnect,
        ServerLostBtConnect,
        ServerNetworkChange,
        LinkChange,
        Priority
    }

    public ITaskControl() {

    }

    public abstract void onStorageStatus(ITaskWrapper task, StorageStatus pack);

    public abstract void onServerIpReceived(AddressPack pack);

    public abstract void onServerAlive(ITaskWrapper task, PscNetworkInfo pack, InetSocketAddress addr, Uri returnPath);

    public abstract void onServerNotAlive(ITaskWrapper task);

    public abstract void onReportPcFileServerStatus(ITaskWrapper task, boolean start);

    protected abstract void closeTaskBeforeSubmit(ITaskWrapper task);

    public abstract void cancelTasks(CancelTaskReason reason);

    public abstract void startTaskForceBackup(boolean needQc);

    public abstract void startTaskCheckRestartAutomaticBackup();

    public abstract void startTaskShareLink(Uri checkUri);

    public abstract void startTaskShareClipboard(String text);

    public abstract void startTaskSendNotification(ArrayList<StatusBarNotification> list);

    public abstract void startTaskGetPcClipBoard();

    public abstract void startTaskGetPcFile();

    public abstract void startTaskShare();

    public abstract void startTaskForRemoveFromChargingPad();

    public abstract void startTaskManualBackup();

    abstract void onTaskComplete(ITaskWrapper task);

    void stopTask(List<Pair<Future<ITaskWrapper>, TaskRunner>> futures,
                  ITaskWrapper target,
                  final CancelTaskReason reason) {
        // A task already marked Cancel is left alone, so repeated cancel requests never close it a
        // second time.
        if (target.isTaskMark(ITaskWrapper.TaskMark.Cancel)) {
            return;
        }
        // A task still waiting for a Bluetooth callback has no future to cancel yet, so it is only
        // marked cancelled and closed through closeTaskBeforeSubmit.
        if (target.isTaskMark(ITaskWrapper.TaskMark.WaitBtCallback)) {
            target.setTaskMark(ITaskWrapper.TaskMark.Cancel);
            closeTaskBeforeSubmit(target);
            return;
        }
        // Same handling as the Bluetooth wait: the task is marked and closed before any
        // submission.
        if (target.isTaskMark(ITaskWrapper.TaskMark.WaitSocketCallback)) {
            target.setTaskMark(ITaskWrapper.TaskMark.Cancel);
            closeTaskBeforeSubmit(target);
            return;
        }
        // A running task is found by comparing its tag with each TaskRunner's tag; if no pair
        // matches, nothing is cancelled.
        if (target.isTaskMark(ITaskWrapper.TaskMark.Run)) {
            for (Pair<Future<ITaskWrapper>, TaskRunner> pair : futures) {
                if (pair.second.getTaskTag() == target.getTaskTag()) {
                    Future<ITaskWrapper> future = pair.first;
                    switch (reason) {
                        case FromPc:
                        case Priority:
                        case Manual:
                        case BtDisconnect:
                        case ServerLostBtConnect:
                        case ServerNetworkChange:
                        case LinkChange:
                            // The future is cancelled only when raiseInterrupt returns true;
                            // otherwise only a log line is written.
                            if(target.raiseInterrupt(reason, true)) {
                                TaskUtility.cancelTask(future);
                                Timber.d("Cancel task, reason, %s", reason);
                            }else{
                                Timber.d("Multiple cancel, reason, %s", reason);
                            }
                            break;
                        default:
                            if(target.raiseInterrupt(reason, false)) {
                                TaskUtility.cancelTask(future);
                                Timber.d("Cancel task, reason, %s, raise interrupt flag", reason);
                            }else{
                                Timber.d("Cancel task, reason, %s", reason);
                            }
                            break;
                    }
                    // Stops the scan at the first pair whose tag matches, so at most one future is
                    // cancelled per call.
                    break;
                }
            }
        }
    }

    /**
     * Callable that runs one task's taskEntry while holding the given wake lock; it always returns
     * null, so the Future's result never carries the task.
     */
    static class TaskRunner implements Callable<ITaskWrapper> {
        private final ITaskWrapper mTaskWrapper;
        private final PowerManager.WakeLock mWakeLock;

        /**
         * Delegates to the wrapped task, letting stopTask match a runner to its task without
         * reaching into the wrapper.
         */
        long getTaskTag() {
            return mTaskWrapper.getTaskTag();
        }

        TaskRunner(ITaskWrapper target, PowerManager.WakeLock wakeLock) {
            mTaskWrapper = target;
            mWakeLock = wakeLock;
        }

        @Override
        public ITaskWrapper call() throws Exception {
            // The finally block releases the wake lock even when taskEntry throws, and the
            // exception still reaches the Future.
            try {
                mWakeLock.acquire();
                mTaskWrapper.taskEntry();
            } finally {
                mWakeLock.release();
            }
            return null;
        }

        public ITaskWrapper getTaskWrapper() {
            return mTaskWrapper;
        }
    }
}
