/*
 * Base class for socket-based tasks. It holds the peer session, a tag taken from the clock in
 * milliseconds at construction, and the latest storage status delivered through onStorageStatus.
 * Subclasses read that status with getStorageStatus and get the peer's socket endpoint from
 * getServerAddress. The lifecycle hooks here only log.
 */
package com.alverio.qicoDirect.task.socket;

import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.ble.StorageStatus;
import com.alverio.qicoDirect.socket.SocketDef;
import com.alverio.qicoDirect.socket.StorageStatusCode;
import com.alverio.qicoDirect.task.HostTaskManager;
import com.alverio.qicoDirect.task.IHostTask;
import com.alverio.qicoDirect.task.ITaskWrapper;
import com.alverio.qicoDirect.utility.StorageStatusUtility;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

import timber.log.Timber;

public abstract class SocketTaskWrapper extends ITaskWrapper {
    static final int DEFAULT_IO_TIMEOUT = 10000;
    private final IPscSession pscSession;
    private final long mTaskTag;
    /**
     * Stays EMPTY until onStorageStatus first runs, so a subclass reading it earlier sees EMPTY
     * rather than null.
     */
    private StorageStatus mStorageStatus = StorageStatus.EMPTY;

    @Override
    public Object taskEntry() throws InterruptedException, UnknownHostException {
        return null;
    }

    SocketTaskWrapper(IPscSession session, TaskId taskId, TaskPriority priority) {
        super(taskId, priority);
        pscSession = session;
        // The tag is the creation time in milliseconds, and getSessionTag gives it as text.
        mTaskTag = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public IPscSession getPscSession() {
        return pscSession;
    }

    StorageStatus getStorageStatus() {
        return mStorageStatus;
    }

    @Override
    public void onStorageStatus(StorageStatus storageStatus) {
        // Stored before the logging below, so the getStorageStatus calls there print the new
        // options.
        mStorageStatus = storageStatus;

        Timber.d("storageStatus :%s", storageStatus);
        final StorageStatusCode status = StorageStatusUtility.checkBackupCondition(storageStatus);

        Timber.d("===============================================");
        Timber.d("Start task ... , Status : %s", status);
        Timber.d("photoOption: %s", getStorageStatus().isOptionEnablePhoto());
        Timber.d("videoOption: %s", getStorageStatus().isOptionEnableVideo());
        Timber.d("contactOption: %s", getStorageStatus().isOptionEnableContact());
    }

    @Override
    public void initTask() {
        Timber.d("initTask");
    }

    @Override
    public void onComplete() {

        Timber.d("onComplete");
    }

    @Override
    public void onCancelled() {
        Timber.d("onCancelled");
    }

    @Override
    public final long getTaskTag() {
        return mTaskTag;
    }

    final String getSessionTag() {
        // Decimal form of the tag, so a tag of 12345 becomes "12345".
        return Long.toString(mTaskTag);
    }

    final InetSocketAddress getServerAddress() throws UnknownHostException{
        final IHostTask hostTaskManager = getPscSession().getPscPeer().getHostTaskManager();
        // Only the concrete HostTaskManager exposes getUrl, so any other implementation stops the
        // task with a runtime error.
        if (!(hostTaskManager instanceof HostTaskManager))
            throw new RuntimeException("internal error");

        final String hostname = ((HostTaskManager)hostTaskManager).getUrl().getHost();
        if (hostname == null)
            throw new RuntimeException("IP empty");
        // Slashes are removed from the host before the lookup. An unresolvable name throws
        // UnknownHostException to the caller.
        final InetAddress serverAddress = InetAddress.getByName(hostname.replaceAll("/",""));
        // fixed port of the peer's socket server
        return new InetSocketAddress(serverAddress, SocketDef.SERVER_PORT);
    }
}
