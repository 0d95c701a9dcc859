/*
 * A task that follows connection state, requests the PC name, shares links, sends orientation and
 * resolution info, and answers file-server-not-ready. ILeTaskCallbackDataChannel reports what
 * comes back.
 */
package com.alverio.qicoDirect.ble;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.alverio.qicoDirect.task.ITaskWrapper;

public interface ILeTaskDataChannel extends ILeTask {

    void requestPcName();
    void onConnect();

    void onDisconnect();

    void shareLink(ITaskWrapper iTaskWrapper, Uri uri);

    void orientationInfo(int width);

    void resolutionInfo(int width, int height);

    void responsePcFileServerNotReady();

    interface ILeTaskCallbackDataChannel extends ILeTask.ILeTaskCallback {
        void onReceiveData(@NonNull String pcName);

        void onReportPcFileServerNotReadyEnd();

        void onCancelFromPc();
    }
}
