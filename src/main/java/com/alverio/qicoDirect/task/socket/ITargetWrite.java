/*
 * Writes an encoded header to the server followed by a payload: an in-memory ciphertext buffer, a
 * list of file channels each paired with a long, or nothing. Each method takes a timeout and
 * returns a boolean; LoadContactsConfig passes milliseconds and treats false as a network failure.
 */
package com.alverio.qicoDirect.task.socket;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public interface ITargetWrite {
    boolean sendHeaderWithPayloads(@NonNull ByteBuffer encodedHeader,
                                   @NonNull ByteBuffer ciphertextBuffer,
                                   long timeout) throws IOException;

    boolean sendHeaderWithPayloads(@NonNull ByteBuffer encodedHeader,
                                   @NonNull List<Pair<FileChannel, Long>> content,
                                   long timeout) throws IOException;

    boolean sendHeaderWithEmptyPayload(@NonNull ByteBuffer encodedHeader, long timeout) throws IOException;

    boolean sendHeaderWithEmptyPayload(@NonNull FileChannel encryptChannel,
                                       long encryptSize,
                                       long timeout) throws IOException;
}
