/*
 * Integer outcome codes: 0 for no error, and 1 to 7 for cases such as low storage, a missing
 * folder, nothing to transfer, a user cancel or interruption by a file transfer. They are plain
 * ints, not an enum, so nothing restricts a caller to these values.
 */
package com.alverio.qicoDirect.task;

public class PscApiErrorCode {
    /**
     * エラーなし
     */
    public static final int ERROR_CODE_NONE = 0x0;
    /**
     * ストレージ容量が不足
     */
    public static final int ERROR_CODE_NOT_ENOUGH_CAPACITY = 0x1;
    /**
     * フォルダが見つからない、またはアクセスできない
     */
    public static final int ERROR_CODE_FOLDER_NOT_FOUND_OR_INACCESSIBLE = 0x2;
    /**
     * クライアントデバイス接続済みだがドックが充電中
     */
    public static final int ERROR_CODE_CLIENT_DEVICE_CONNECTED_BUT_DOCK_IS_CHARGING = 0x3;
    /**
     * スキャン完了、転送対象データなし
     */
    public static final int ERROR_CODE_FILE_SCAN_COMPLETE_AND_NO_FILE_TRANSFER_NEEDED = 0x4;
    /**
     * 設定により転送不要
     */
    public static final int ERROR_CODE_NO_TRANSFER_NEED_BECAUSE_OF_PREFERENCE_SETTING = 0x5;
    /**
     * ユーザーによる手動キャンセル
     */
    public static final int ERROR_CODE_USER_CANCELED = 0x6;
    /**
     * ファイル転送による割り込み
     */
    public static final int ERROR_CODE_INTERRUPTED_BY_FILE_TRANSFER = 0x7;
}
