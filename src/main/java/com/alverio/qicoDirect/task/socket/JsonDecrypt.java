/*
 * Opens a JSON reader over decrypted incoming data. openWithPayload pairs with getPayloadChannel,
 * a nullable pipe source, and the interface is AutoCloseable so it can be closed after use.
 */
package com.alverio.qicoDirect.task.socket;

import android.util.JsonReader;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.channels.Pipe;

interface JsonDecrypt extends AutoCloseable {
    JsonReader open() throws InterruptedException, IOException;

    JsonReader openWithPayload() throws InterruptedException, IOException;

    @Nullable
    Pipe.SourceChannel getPayloadChannel();
}
