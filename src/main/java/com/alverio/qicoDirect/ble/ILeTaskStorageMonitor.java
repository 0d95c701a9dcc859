/*
 * Declares a task that sends file-transfer start and stop, cleanup (global or per MAC), cancel
 * responses and clipboard-length replies, and that requests storage status. Its callback reports
 * storage status, PC file server state and per-MAC cancels. The callback has two
 * onReportStorageStatus overloads, one of which also carries an ITaskWrapper.
 */
package com.alverio.qicoDirect.ble;

import com.alverio.qicoDirect.task.ITaskWrapper;

public interface ILeTaskStorageMonitor extends ILeTask {
	void sendFileTransferStart();

	void sendFileTransferStop();

	void sendClearUpResource();

	void requestStorageStatus(ITaskWrapper task, boolean now);

	void sendClearUpResourceForMac(String mac);

	void sendCancelFromPcResponse();

	void sendReplyGetClipBoardFromPc(int length);

	interface ILeTaskCallbackStorageMonitor extends ILeTask.ILeTaskCallback {
		void onReportStorageStatus(ITaskWrapper task, StorageStatus storageStatus);

		void onReportStorageStatus(StorageStatus storageStatus);

		void onReportPcFileServerStatus(ITaskWrapper quicFileServerTask, boolean enabled);

		void onReportCancelFromPhoneForMac(String mac);
	}
}
