/*
 * Covers lifecycle, connection events, dispatch of incoming values by UUID, and a submit, cancel
 * and complete cycle for commands. It also gives access to the per-attribute task dispatchers and
 * to the GATT link used for writes.
 */
package com.alverio.qicoDirect.ble;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

public interface ILeCommandDispatcher {

    void init();
    void release();

    void onConnect();

    void onDisconnect();

    void onDispatch(@NonNull UUID uuid, @NonNull byte[] value);

    LeDispatcher.AttrA6TaskCommandDispatcher getCommandDispatcherA6();

    LeDispatcher.AttrA4TaskCommandDispatcher getCommandDispatcherA4();

    LeDispatcher.AttrA5TaskCommandDispatcher getCommandDispatcherA5();

    LeDispatcher.AttrA7TaskCommandDispatcher getCommandDispatcherA7();

    LeDispatcher.AttrA8TaskCommandDispatcher getCommandDispatcherA8();

    void submitCommand(@NonNull ILeCommand command);

    void cancelCommand(@NonNull ILeCommand command);

    void completeCommand(@NonNull ILeCommand command);

    /**
     * Accepts null, and getBtGatt may return null, so callers must check the result before
     * writing.
     */
    void setBtGatt(@Nullable IBtGatt btGatt);

    @Nullable
    IBtGatt getBtGatt();
}
