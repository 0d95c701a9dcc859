/*
 * A task that follows connection state and requests an IP address, passing with each request a
 * callback for begin, address-byte and end events.
 */
package com.alverio.qicoDirect.ble;

public interface ILeTaskRequestIp extends ILeTask {
    void onDisconnect();

    void onConnect();

    void requestIp(ILeTaskCallbackRequestIp iLeTaskCallbackRequestIp);

    interface ILeTaskCallbackRequestIp extends ILeTask.ILeTaskCallback {
        void onReceiveIp(byte[] ipAdr);
        void onReceiveIpBegin();
        void onReceiveIpEnd();
    }
}
