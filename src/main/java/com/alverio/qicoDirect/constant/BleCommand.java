/*
 * Collects the fixed codes used in the app's command messages: multi-byte request frames, single
 * response bytes, text command words and notification attribute IDs. Nothing here is computed, and
 * the sending and parsing code copies or compares these values as they stand.
 */
package com.alverio.qicoDirect.constant;

public class BleCommand {
    /**
     * Request frames start with the shared byte 0xB6 followed by a command byte; this frame, the
     * forget frame and the storage-status frame are padded with six zero bytes to a length of
     * eight.
     */
    public final static byte[] COMMAND_REQUEST_IP = new byte[]{(byte) 0xB6, (byte) 0xF0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
    /**
     * The IP reply uses its own set of bytes (0x81, 0x82, 0x87, 0xF1) instead of following the
     * pattern used by the later pairs.
     */
    public final static byte COMMAND_IP_RESPONSE = (byte) 0x82;
    public final static byte COMMAND_IP_RESPONSE_BEGIN = (byte) 0x81;
    public final static byte COMMAND_IP_RESPONSE_END = (byte) 0x87;
    public final static byte COMMAND_IP_RESPONSE_CHECK = (byte) 0xF1;
    /**
     * From here each response byte is the request's second byte plus one: 0xF2 to 0xF3, 0xF4 to
     * 0xF5, 0xF6 to 0xF7, 0xF8 to 0xF9 and 0xFA to 0xFB. The connect, reconnect and network-change
     * frames are only two bytes long.
     */
    public final static byte[] COMMAND_NEW_CONNECT = new byte[]{(byte) 0xB6, (byte) 0xF2 };
    public final static byte COMMAND_CONNECT_RESPONSE = (byte) 0xF3;
    public final static byte[] COMMAND_RE_CONNECT = new byte[]{(byte) 0xB6, (byte) 0xF4 };
    public final static byte COMMAND_RE_CONNECT_RESPONSE = (byte) 0xF5;
    public final static byte[] COMMAND_FORGET_DEVICE = new byte[]{(byte) 0xB6, (byte) 0xF6, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
    public final static byte COMMAND_FORGET_DEVICE_RESPONSE = (byte) 0xF7;
    public final static byte[] COMMAND_NETWORK_CHANGE = new byte[]{(byte) 0xB6, (byte) 0xF8 };
    public final static byte COMMAND_NETWORK_ON_OFF_RESPONSE = (byte) 0xF9;
    /**
     * Network change has a second reply byte, 0x8D, besides 0xF9.
     */
    public final static byte COMMAND_NETWORK_CHANGE_RESPONSE = (byte) 0x8D;
    public final static byte[] COMMAND_REQUEST_STORAGE_STATUS = new byte[]{(byte) 0xB6, (byte) 0xFA, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
    public final static byte COMMAND_STORAGE_STATUS_RESPONSE = (byte) 0xFB;

    public final static byte COMMAND_PC_DEVICE_NAME = 7;
    /**
     * Text command words are matched as strings, so their spelling and case must agree exactly
     * with the other side.
     */
    public final static String COMMAND_PC_FILE_TRANSFER_REQUEST = "filereq";
    public final static String COMMAND_KEEP_ALIVE = "keepAlive";
    public final static String COMMAND_BIND = "bind";
    public final static String COMMAND_PHONE_NETWORK_NOTIFY = "wifi";
    public final static String COMMAND_PC_STORAGE_NOTIFY = "status";
    public final static String COMMAND_FORCE_BACKUP = "backup";
    public final static String COMMAND_FORGET = "forget";
    public final static String COMMAND_SHARE_LINK = "shareLink";
    public final static String COMMAND_COPY_AND_PASTE = "copyAndPaste";
    public final static String COMMAND_ABORT = "abort";

    /**
     * These small codes overlap other values in this class, such as 2 and 5, so each one only has
     * meaning once the message type is known; -1 is the byte 0xFF.
     */
    public final static byte COMMAND_CANCEL_FROM_PC = 5;
    public final static byte COMMAND_CLEAR_UP_RESOURCE = 2;
    public final static byte COMMAND_REJECT_CONNECTION = -1;

    /**
     * Five-byte header whose third byte, 0x4, equals COMMAND_SERVER_KEY_START.
     */
    public final static byte[] COMMAND_SEND_PHONE_KEY = new byte[]{(byte) 0xE0, (byte) 0x23, (byte) 0x4, (byte) 0x20, (byte) 0x00 };
    public final static byte COMMAND_SERVER_KEY_START = 0x4;

    public final static byte[] COMMAND_REPORT_BATTERY = new byte[]{(byte) 0xB8 };
    public final static byte COMMAND_FILE_TRANSFER_OPEN = (byte) 0x91;

    public final static byte COMMAND_PHONE_KEEP_ALIVE_WITH_PC = 0x55;

    public final static byte COMMAND_FILE_TRANSFER_START_STOP_RESPONSE = (byte) 0xB5;

    /**
     * Notification commands
     */
    public final static byte COMMAND_NOTIFY_SEND_NOTIFICATION = (byte) 0xD0;

    /**
     * Phone notifies pc the reject connection.
     */
    public final static byte COMMAND_PC_NOTIFY_REJECT_CONNECTION = 0x0;

    /**
     * Phone notifies pc to forget the device.
     */
    public final static byte COMMAND_PC_NOTIFY_FORGET_DEVICE = 0x1;

    /**
     * Phone notifies pc the clipboard started.
     */
    public final static byte COMMAND_PC_NOTIFY_CLIPBOARD_START = 0x0;
    /**
     * Phone notifies pc the clipboard end.
     */
    public final static byte COMMAND_PC_NOTIFY_CLIPBOARD_END = (byte) 0xFF;
    /**
     * Phone notifies pc a clipboard information.
     */
    public final static byte COMMAND_PC_NOTIFY_CLIPBOARD_REPORT = (byte) 0x95;

    /**
     * Phone notifies pc to force backup.
     */
    public final static byte COMMAND_PC_NOTIFY_FORCE_BACKUP = (byte) 0x93;

    /**
     * Request for the phone name.
     */
    public final static byte COMMAND_PC_NOTIFY_REQUEST_PHONE_NAME = (byte) 0xFE;

    /**
     * Storage status change notification.
     */
    public final static byte COMMAND_PC_NOTIFY_STORAGE_STATUS_CHANGE = (byte) 0xFD;

    /**
     * PC notifies phone when action finished successfully.
     */
    public final static byte COMMAND_PHONE_NOTIFY_HYPERLINK_SUCCESS = 0x0;
    /**
     * PC notifies phone the hyperlink end.
     */
    public final static byte COMMAND_PHONE_NOTIFY_HYPERLINK_END = (byte) 0xFF;

    /**
     * Reply the phone's status
     */
    public final static byte COMMAND_PHONE_STATUS_RESPONSE = (byte) 0xFF;

    /**
     * Reply the socket's status
     */
    public final static byte COMMAND_SOCKET_STATUS_RESPONSE = (byte) 0x8B;

    /**
     * Tells clipboard payloads from hyperlink payloads.
     */
    public final static byte COMMAND_TYPE_CLIPBOARD = 0;
    public final static byte COMMAND_TYPE_HYPERLINK = 1;


    /**
     * Values 0, 1 and 2 mark added, modified and removed notification events.
     */
    public final static byte COMMAND_NOTIFICATION_TYPE_ADDED = 0x00;
    public final static byte COMMAND_NOTIFICATION_TYPE_MODIFIED = 0x01;
    public final static byte COMMAND_NOTIFICATION_TYPE_REMOVED = 0x02;

    /** Ble Notification Attribute IDs. */
    public final static byte COMMAND_NOTIFICATION_APPIDENFIFY = (byte)0xA0;
    /**
     * Has the same value, 0xA0, as the constant above it, so either name matches the same
     * attribute.
     */
    public final static byte COMMAND_NOTIFICATION_APPIDENTIFIER = (byte)0xA0;
    public final static byte COMMAND_NOTIFICATION_TITLE = (byte)0xA1;
    public final static byte COMMAND_NOTIFICATION_MESSAGE = (byte)0xAA;
    public final static byte COMMAND_NOTIFICATION_DATE = (byte)0xA5;
    /**
     * 0xFF also serves as the clipboard-end, hyperlink-end and phone-status codes, so which
     * meaning applies depends on where it appears in the message.
     */
    public final static byte COMMAND_END_OF_DATA = (byte)0xFF;
}
