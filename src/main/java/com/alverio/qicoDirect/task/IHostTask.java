/*
 * Contract for host work: testing connectivity to candidate addresses through a callback,
 * cancelling a ping task, and exposing a task manager.
 */
package com.alverio.qicoDirect.task;

import android.net.Network;

import java.net.InetAddress;
import java.util.List;

public interface IHostTask {
    void cancelPingServerTask();
    boolean checkConnectivity(final ITaskWrapper taskWrapper, List<InetAddress> addressList, final Network network, final ITestConnectivityCallback callback);
    ITaskManager getTaskManager();
}
