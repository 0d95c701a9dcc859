/*
 * Collects an ordered run of byte buffers and file-channel segments into one pack that also holds
 * their combined length in bytes. The Builder puts each item in a list for its kind and adds a
 * (kind, index) pair to a shared order list, so the order list records the sequence in which items
 * were added. A reader loops get(i) for i below size(), then passes the stored index to
 * getByteBuffer or getFile depending on the kind.
 */
package com.alverio.qicoDirect.task.socket;

import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MixedBufferPack {
    /**
     * Entry i gives the kind of the i-th item and its index within mByteBufferList or mFileList.
     */
    private final List<Pair<BufferType, Integer>> mTypeIndexList;
    private final List<ByteBuffer> mByteBufferList;
    private final List<Pair<FileChannel, Long>> mFileList;
    /**
     * Sum fixed at build time: the remaining bytes of each buffer plus each file length given.
     */
    private final long mTotalLength;

    private MixedBufferPack(List<Pair<BufferType, Integer>> typeIndexList, List<ByteBuffer> byteBufferList, List<Pair<FileChannel, Long>> fileList, long totalLength) {
        // The builder's lists are copied into ArrayLists, so later puts on the same Builder do not
        // change this pack.
        this.mTypeIndexList = new ArrayList<>(typeIndexList);
        this.mByteBufferList = new ArrayList<>(byteBufferList);
        this.mFileList = new ArrayList<>(fileList);
        this.mTotalLength = totalLength;
    }

    public long getTotalLength() {
        return mTotalLength;
    }

    public int size() {
        return mTypeIndexList.size();
    }

    public Pair<BufferType, Integer> get(int i) {
        return mTypeIndexList.get(i);
    }

    public ByteBuffer getByteBuffer(int i) {
        return mByteBufferList.get(i);
    }

    public Pair<FileChannel, Long> getFile(int i) {
        return mFileList.get(i);
    }

    public static class Builder {
        private final List<Pair<BufferType, Integer>> mTypeIndexList = new LinkedList<>();
        private final List<ByteBuffer> mByteBufferList = new LinkedList<>();
        private final List<Pair<FileChannel, Long>> mFileList = new LinkedList<>();
        private long mTotal;

        public Builder() {

        }

        public Builder put(ByteBuffer byteBuffer) {
            int index = mByteBufferList.size();
            mByteBufferList.add(byteBuffer);
            mTypeIndexList.add(new Pair<>(BufferType.TypeByteBuffer, index));
            // Counts remaining() as it is when put is called; if the buffer's position moves
            // later, the total does not follow it. For example, a 10-byte buffer and then a
            // 100-byte file give a total of 110 and the order [(TypeByteBuffer,0),(TypeFile,0)].
            mTotal = mTotal + byteBuffer.remaining();
            return this;
        }

        public Builder put(FileChannel fileChannel, long length) {
            int index = mFileList.size();
            mFileList.add(new Pair<>(fileChannel, length));
            mTypeIndexList.add(new Pair<>(BufferType.TypeFile, index));
            mTotal = mTotal + length;
            return this;
        }

        public MixedBufferPack build() {
            return new MixedBufferPack(mTypeIndexList, mByteBufferList, mFileList, mTotal);
        }
    }

    public enum BufferType {
        TypeByteBuffer,
        TypeFile
    }
}
