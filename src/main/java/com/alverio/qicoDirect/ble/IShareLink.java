/*
 * Declares a lifecycle-bound queue that submits file URIs over an IBtGatt, aborts or clears them,
 * and takes completion bytes.
 */
package com.alverio.qicoDirect.ble;

import android.net.Uri;

public interface IShareLink {
    void init();
    void release();
    void onComplete(byte[] data);
    boolean submit(Uri fileUri, IBtGatt ble);
    void abort(Uri fileUri);
    void clearQueue();
}
