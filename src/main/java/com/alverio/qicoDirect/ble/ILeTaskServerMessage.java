/*
 * Declares only a callback contract: listeners get parameterless event notifications, plus one
 * that carries raw phone status bytes.
 */
package com.alverio.qicoDirect.ble;

public interface ILeTaskServerMessage extends ILeTask {
	interface ILeTaskCallbackServerMessage extends ILeTask.ILeTaskCallback {
		void onFileTransferOpen();
		void onReportSendNotification();
		void onReportPCClipBoardStart();
		void onReportPCForceBackup();
		void onReceiveSocketOpen();
		void onReceiveRejectConnection();
		void onPhoneStatus(byte[] bytes);
	}
}
