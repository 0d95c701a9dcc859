/*
 * Declares two reports about an ITaskWrapper: one without connection data, and one carrying a
 * PscNetworkInfo and an InetAddress.
 */
package com.alverio.qicoDirect.task;

import com.alverio.qicoDirect.PscNetworkInfo;

import java.net.InetAddress;

public interface ITestConnectivityCallback {

    void reportNotConnect(ITaskWrapper taskWrapper);

    void reportConnect(ITaskWrapper taskWrapper, PscNetworkInfo pscNetworkInfo, InetAddress pscIP);
}
