package com.alverio.qicoDirect.task;

import com.alverio.qicoDirect.IPscSession;
import com.alverio.qicoDirect.ITaskControl;
import com.alverio.qicoDirect.ble.StorageStatus;

import java.net.UnknownHostException;

import timber.log.Timber;

/**
 * @brief 業務の有効性を通知する
 * 通常の実行全体をとおして有効性を示すフラグと, 実行の一部で有効性を示すフラグが分かれている <br/>
 * <br/>
 * 通常の実行全体をとおして有効性を示すフラグ ... mRaiseInterrupt <br/>
 * <br/>
 * 実行の部分部分で有効性を示すフラグ <br/>
 * mTaskMark <br/>
 * TaskMark.WaitBtCallback ... BT通信での完了通知待ちにする <br/>
 * TaskMark.Run ... 実行中にする <br/>
 */
public abstract class ITaskWrapper {

    /**
     * @brief タスクの優先度
     */
    public enum TaskPriority {
        /**
         * 無視
         */
        PriorityIgnore(0x00),
        /**
         * 低優先度
         */
        PriorityLow(0x01),
        /**
         * 中優先度
         */
        PriorityMedium(0x02),
        /**
         * 高優先度
         */
        PriorityHigh(0x03);

        /**
         * 値
         */
        private final int value;

        /**
         * 値を格納
         * @param value 値
         */
        TaskPriority(int value) {
            this.value = value;
        }

        /**
         * 値を取得
         * @return 値
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * @brief タスクの種別
     * <p>
     * アプリで実行される処理の種別を表す。<br>
     * */
    public enum TaskId {
        /**
         * 自動バックアップ
         */
        AutoBackup(0x00),
        /**
         * 手動バックアップ
         */
        ManualBackup(0x01),
        /**
         * PCからの取り込み
         */
        GetPcFile(0x02),
        /**
         * 共有
         */
        Share(0x03),
        /**
         * PCクリップボード
         */
        GetPcClipboard(0x04),
        /**
         * クリップボード共有
         */
        ShareClipboard(0x05),
        /**
         * 共有リンク
         */
        ShareLink(0x06),
        /**
         * ダミー
         */
        Dummy(0x07),
        /**
         * ドライブに共有
         */
        ShareToDrive(0x08),
        /**
         * ドライブにバックアップファイル
         */
        BackupFileToDrive(0x09),
        /**
         * ドライブにクリップボード共有
         */
        ShareClipboardToDrive(0x0a);

        /**
         * 値
         */
        private final int value;

        /**
         * 値を格納
         * @param value 値
         */
        TaskId(int value) {
            this.value = value;
        }

        /**
         * 値を取得
         * @return 値
         */
        public int getValue() {
            return value;
        }

        /**
         * タスクIDの値を出力
         * @return タスクIDの値
         */
        @Override
        public String toString() {
            // Prints the numeric value rather than the constant name, e.g. "TaskId{value=2}" for
            // GetPcFile.
            return "TaskId{" +
                    "value=" + value +
                    '}';
        }
    }

    /**
     * \brief タスク開始マーク
     */
    public enum TaskMark {
        /**
         * Bluetooth通信のコールバック待ち
         */
        WaitBtCallback(0x00),
        /**
         * Socket通信のコールバック待ち
         */
        WaitSocketCallback(0x01),
        /**
         * 処理中であることを表す
         */
        Run(0x02),
        /**
         * キャンセル
         */
        Cancel(0x03);

        /**
         * 値
         */
        private final int value;

        /**
         * 値を格納
         * @param value 値
         */
        TaskMark(int value) {
            // The value is used as a shift count on mTaskMark, so each mark needs a distinct value
            // from 0 to 31.
            this.value = value;
        }

        /**
         * 値を取得
         * @return 値
         */
        public int getValue() {
            return value;
        }

        /**
         * タスクの実行状態を出力
         * @return タスクの実行状態
         */
        @Override
        public String toString() {
            return "TaskMark{" +
                    "value=" + value +
                    '}';
        }
    }

    /**
     * 指定フラグが立っているかを返す
     *
     * @param flags 対象フラグ群
     * @param mark  対象フラグの位置
     * @return true なら mark が立っている, false なら mark は立っていない
     */
    private static boolean isFlagSet(int flags, TaskMark mark) {
        // The TaskMark value is a bit position. For Run (2) the bit is 1 << 2 = 4, so flags 5
        // (0b101) give true and flags 3 give false.
        int bit = 1 << mark.getValue();
        return (flags & bit) == bit;
    }

    /**
     * タスク開始マーク
     */
    private int mTaskMark = 0;

    /**
     * raiseInterrupt で一度設定されると解除されない
     */
    private boolean mInterruptImmutableFlag = false;

    /**
     * \brief 処理の有効・無効フラグ
     */
    private boolean mRaiseInterrupt = true;

    /**
     * raiseInterrupt の引数と同じ値
     */
    private ITaskControl.CancelTaskReason mCancelTaskReason = null;

    /**
     * 強制停止フラグ
     */
    private boolean mForceStop = false;
    /**
     * 強制停止時の raiseInterrupt の引数と同じ値
     */
    private ITaskControl.CancelTaskReason mForceStopReason = null;

    /**
     * 業務タスクの一意識別
     */
    private final TaskId mTaskId;

    /**
     * 業務タスクの優先度
     */
    private final TaskPriority mTaskPriority;

    /**
     * タスクIDと優先度を指定して生成する
     */
    protected ITaskWrapper(TaskId taskId, TaskPriority taskPriority) {
        mTaskId = taskId;
        mTaskPriority = taskPriority;
    }

    /**
     * 業務タスクの識別を取得
     *
     * @return タスクID
     */
    public final TaskId getTaskId() {
        return mTaskId;
    }

    /**
     * 業務タスクの優先度を取得
     *
     * @return 業務タスクの優先度
     */
    public final TaskPriority getTaskPriority() {
        return mTaskPriority;
    }

    /**
     * 割込みフラグを返す
     *
     * @return 割込みフラグ
     */
    public final synchronized boolean checkInterruptFlag() {
        return mRaiseInterrupt;
    }

    /**
     * Once raiseInterrupt sets this flag, nothing in this class clears it.
     */
    public final synchronized boolean checkImmutableFlag() {
        return mInterruptImmutableFlag;
    }

    /**
     * raiseInterrupt に 設定した reason を返す
     * @return raiseInterrupt に 設定した reason
     */
    public final synchronized ITaskControl.CancelTaskReason getCancelTaskReason() {
        return mCancelTaskReason;
    }

    /**
     * 強制停止するか判定する
     * @return true...強制停止する false...強制停止しない
     */
    public final synchronized boolean isForceStop() {
        return mForceStop;
    }

    /**
     * Null until raiseInterrupt is called with forceStop true. It stays null if that call passed a
     * null reason.
     */
    public final synchronized ITaskControl.CancelTaskReason getForceStopReason() {
        return mForceStopReason;
    }

    /**
     * 割込み可能状態にする
     */
    protected final synchronized void enableInterrupt() {
        // mRaiseInterrupt starts as true. This is the only place that clears it, and only
        // raiseInterrupt sets it again.
        if (mRaiseInterrupt) {
            mRaiseInterrupt = false;
        }
    }

    /**
     * 割込みフラグを返す
     *
     * @return 割込みフラグ
     */
    protected final boolean isInterruptFlag() {
        return mRaiseInterrupt;
    }

    /**
     * 処理で使用するメイン処理を実行する
     * @return 処理結果
     */
    public abstract Object taskEntry() throws InterruptedException, UnknownHostException;

    /**
     * 処理結果での動作を実行
     */
    public abstract void onComplete();

    /**
     * キャンセル時に処理する
     */
    public abstract void onCancelled();

    /**
     * StorageStatus を受け取ったときに処理する
     *
     * @param storageStatus 受信した StorageStatus
     */
    public abstract void onStorageStatus(StorageStatus storageStatus);

    public abstract IPscSession getPscSession();

    /**
     * タスク識別のタグを返す
     *
     * @return タスク識別のタグ
     */
    public abstract long getTaskTag();

    public abstract void initTask();

    /**
     * \brief タスク開始フラグの値を設定する
     *
     * @param taskMark タスク開始フラグの値
     */
    public final void setTaskMark(TaskMark taskMark) {
        // Marks accumulate as bits. Setting WaitBtCallback (0) and then Run (2) leaves mTaskMark
        // at 0b101 = 5.
        mTaskMark |= 1 << taskMark.getValue();
    }

    /**
     * \brief タスク開始フラグの値を解除する
     *
     * @param taskMark タスク開始フラグの値
     */
    public final void unsetTaskMark(TaskMark taskMark) {
        // Clears only the given bit, so unsetting Run from 5 leaves 1 and WaitBtCallback stays
        // set.
        mTaskMark &= ~(1 << taskMark.getValue());
    }

    public final boolean isTaskMark(TaskMark taskMark) {
        return isFlagSet(mTaskMark, taskMark);
    }

    /**
     * 割込みを要求する
     *
     * @param cancelTaskReason キャンセル理由
     * @param forceStop        強制停止するなら true
     * @return 要求が受け付けられたら true
     */
    public final synchronized boolean raiseInterrupt(ITaskControl.CancelTaskReason cancelTaskReason, boolean forceStop) {
        Timber.d("raiseInterrupt");
        // A forced stop is checked first. After one, every later request returns false and the
        // first forced reason is kept.
        if (mForceStop) {
            return false;
        }
        // A forced request skips the one-time check below, so it is still accepted after an
        // ordinary interrupt. It leaves mCancelTaskReason as it was.
        if (forceStop) {
            mForceStop = true;
            mForceStopReason = cancelTaskReason;
            return true;
        }
        // Only the first ordinary request records its reason. Later ones return false and do not
        // replace it.
        if (mInterruptImmutableFlag) {
            return false;
        }
        mInterruptImmutableFlag = true;
        mCancelTaskReason = cancelTaskReason;
        // Returns true only when the flag was still true, i.e. enableInterrupt has not cleared it.
        // Otherwise the flag is raised again and false is returned.
        if (mRaiseInterrupt) {
            return true;
        }
        mRaiseInterrupt = true;
        return false;
    }
}
