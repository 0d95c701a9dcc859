/*
 * Holds package-wide constants: integer message codes, remote-RSSI read support states, and Bundle
 * key strings for a UUID and a value.
 */
package com.alverio.qicoDirect.ble;

class LeConstants {
	/**
	 * Zero is the unknown state, so an int field left at its Java default reads as unknown rather
	 * than as supported or unsupported.
	 */
	static final int READ_REMOTE_RSSI_SUPPORT = 2;
	static final int READ_REMOTE_RSSI_UNSUPPORT = 1;
	static final int READ_REMOTE_RSSI_UNKNOWN = 0;

	static final int LE_MSG_DETECT_READ_REMOTE_RSSI_SUPPORT = 82;

	/**
	 * Message codes are distinct integers, and a new code must not reuse one already listed here.
	 */
	static final int LE_MSG_READY = 815;
	static final int LE_MSG_READ = 816;

	static final int LE_MSG_SEND_NOTIFICATION_TITLE = 840;
	static final int LE_MSG_SEND_NOTIFICATION_DATE = 841;
	static final int LE_MSG_SEND_NOTIFICATION_MESSAGE = 842;
	static final int LE_MSG_INIT_NOTIFICATION = 844;
	static final int LE_MSG_SEND_NOTIFICATION_FINISH = 845;
	static final int LE_MSG_SEND_NOTIFICATION_APP = 846;
	static final int LE_MSG_GATT_DISCONNECT = 836;
	static final int LE_MSG_DEVICE_SCANNED = 914;
	static final int LE_MSG_REMOTE_RSSI = 915;
	static final int LE_MSG_IS_2640_SET = 917;
	static final int LE_MSG_IS_MAC_SET = 918;
	static final int LE_MSG_CREATE_BOND = 919;
	static final int LE_MSG_RELEASE_BONDING = 920;
	static final int LE_MSG_COMPAT_START_SCAN_AND_PAIRING = 821;
	static final int LE_MSG_COMPAT_STOP_SCAN = 823;
	static final int LE_MSG_COMPAT_START_SCAN_AND_CONNECT = 825;

	/**
	 * Bundle keys for a UUID and a value; the trailing markers flag these strings as not for
	 * translation.
	 */
	static final String BUNDLE_KEY_UUID = "key_uuid"; //$NON-NLS-1$
	static final String BUNDLE_KEY_VALUE = "key_value"; //$NON-NLS-1$
}
