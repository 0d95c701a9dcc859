package com.alverio.qicoDirect.utility;

import java.util.concurrent.Future;

public class TaskUtility {
    /**
     * Cancels the task and interrupts its thread if it is running.
     */
    public static void cancelTask(Future<?> future) {
        future.cancel(true);
    }
}
