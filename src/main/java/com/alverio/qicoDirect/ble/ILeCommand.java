/*
 * A submittable command with callbacks for completion and for disconnection.
 */
package com.alverio.qicoDirect.ble;

public interface ILeCommand {
    void submit();
    ILeCommandCallback getCallback();

    interface ILeCommandCallback {
        void onComplete();

        void onDisconnect();
    }

}
