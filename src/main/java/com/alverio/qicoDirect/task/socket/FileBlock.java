/*
 * Carries one slice of a file through a send pipeline, together with its record and a tag marking
 * it as ordinary data, the last slice, or a control marker. The short constructor builds marker
 * blocks with an empty buffer and -1 for every counter; the long one describes real data. An
 * encoded form of the payload can be attached afterwards through setEncodedPayload, which makes it
 * the only mutable field.
 */
package com.alverio.qicoDirect.task.socket;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

class FileBlock<T> {
    enum BlockTag {
        Normal, LastBlock, Interrupt, Error, EndFlag
    }

    private final T shareRecordInfo;
    private final BlockTag blockTag;
    private final ByteBuffer byteBuffer;
    private final int totalChunkCount;
    private final int chunkIndex;
    private final int chunkSize;
    private final long position;
    private ByteBuffer encodedPayload;

    FileBlock(T shareRecordInfo, BlockTag blockTag) {
        this.shareRecordInfo = shareRecordInfo;
        this.blockTag = blockTag;
        this.byteBuffer = ByteBuffer.wrap(new byte[0]);
        this.totalChunkCount = -1;
        this.chunkIndex = -1;
        this.chunkSize = -1;
        this.position = -1;
    }

    FileBlock(T shareRecordInfo,
              BlockTag blockTag,
              ByteBuffer byteBuffer,
              int totalChunkCount,
              int chunkIndex,
              int chunkSize,
              long position) {
        this.shareRecordInfo = shareRecordInfo;
        this.blockTag = blockTag;
        this.byteBuffer = byteBuffer;
        this.totalChunkCount = totalChunkCount;
        this.chunkIndex = chunkIndex;
        this.chunkSize = chunkSize;
        this.position = position;
    }

    T getRecordInfo() {
        return shareRecordInfo;
    }

    BlockTag getBlockTag() {
        return blockTag;
    }

    @NonNull
    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    int getTotalChunkCount() {
        return totalChunkCount;
    }

    int getChunkIndex() {
        return chunkIndex;
    }

    int getChunkSize() {
        return chunkSize;
    }

    long getFirstByteOffset() {
        return position;
    }

    /**
     * The end offset is inclusive: a 4096-byte chunk at position 8192 gives 8192 + 4096 - 1 =
     * 12287. For marker blocks, -1 + -1 - 1 gives -3, so the value has no meaning for them.
     */
    long getLastByteOffset() {
        return position + chunkSize - 1;
    }

    ByteBuffer getEncodedPayload() {
        return encodedPayload;
    }

    void setEncodedPayload(ByteBuffer encodedPayload) {
        this.encodedPayload = encodedPayload;
    }
}
