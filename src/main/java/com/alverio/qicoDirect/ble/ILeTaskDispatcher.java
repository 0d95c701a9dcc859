/*
 * Anything that receives dispatched byte values through the non-null callback it returns.
 */
package com.alverio.qicoDirect.ble;

import androidx.annotation.NonNull;

public interface ILeTaskDispatcher {

    @NonNull
    ILeTaskDispatcherCallback getCallback();

    interface ILeTaskDispatcherCallback {
        void onDispatch(@NonNull byte[] value);
    }
}
