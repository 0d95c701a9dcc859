package com.alverio.qicoDirect.task;

/**
 * Enum ordinals follow declaration order, so inserting a constant shifts the ordinal of every
 * later one. TransferState lists a transfer's steps in order, from Init through Complete.
 */
public class TransferModel {
    /**
     * ファイル送受信トランザクションタイプ
     */
    public enum TransferType {
        /**
         * 未定
         */
        Idle,
        /**
         * バックアップ
         */
        Backup,
        /**
         * 共有転送
         */
        Share,
        /**
         * 送受信通知
         */
        Notification,
        /**
         * ファイルダウンロード
         */
        Download,
        PcClipBoard
    }

    /**
     * ファイル送受信状態
     */
    public enum TransferState {
        /**
         * 無視
         */
        Ignore,
        /**
         * 初期状態
         */
        Init,
        /**
         * 写真のスキャン
         */
        ScanPhoto,
        /**
         * 動画のスキャン
         */
        ScanVideo,
        /**
         * Scan Request ヘッダの作成
         */
        BuildScanHeader,
        /**
         * Scan Request を送信
         */
        SendScanRequest,
        /**
         * Scan Response を待つ
         */
        WaitScanResult,
        /**
         * Scan Response を解析する
         */
        ParseScanResponse,
        /**
         * Body の転送
         */
        Transfer,
        /**
         * 送受信完了状態
         */
        Complete
    }
}
