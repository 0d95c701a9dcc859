/*
 * Declares a task that takes connect and disconnect events and a remote device name, with
 * callbacks reporting a loop's begin, continuation and end.
 */
package com.alverio.qicoDirect.ble;

public interface ILeTaskSendPhoneName extends ILeTask {
	void onConnect();

	void onDisconnect();

	void loadPhoneName(String remoteDeviceName);

	interface ILeTaskCallbackSendPhoneName extends ILeTask.ILeTaskCallback {
		void onReportSendPhoneNameLoopBegin();

		void onReportSendPhoneNameLoopContinue();

		void onReportSendPhoneNameLoopEnd();
	}
}
