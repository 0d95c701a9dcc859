/*
 * Declares storage-status handling between init and release: parsing response and change bytes,
 * and requesting status over an IBtGatt.
 */
package com.alverio.qicoDirect.ble;

public interface IStorageControl {
	void init();

	void release();

	StorageStatus receiveStorageStatusResponse(byte[] data);

	void receiveStorageStatusChange(byte[] data);

	void requestStorageStatusLE(IBtGatt gatt);
}
