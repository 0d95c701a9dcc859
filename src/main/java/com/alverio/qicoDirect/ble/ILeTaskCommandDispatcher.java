/*
 * A dispatcher bound to one UUID that registers and unregisters task dispatchers and is itself a
 * dispatcher.
 */
package com.alverio.qicoDirect.ble;

import androidx.annotation.NonNull;

import java.util.UUID;

public interface ILeTaskCommandDispatcher extends ILeTaskDispatcher {
    void registerTask(@NonNull ILeTaskDispatcher task);

    void unregisterTask(@NonNull ILeTaskDispatcher task);

    UUID getUuid();
}
