/*
 * Decrypts data with AES in CBC mode with PKCS5 padding, using objects that put themselves back on
 * a shared blocking queue on release so they can be reused. decode feeds chunks through the cipher
 * and a decodeFinal call ends the message. The dummy variant passes bytes through unchanged and
 * returns to its own pool the same way.
 */
package com.alverio.qicoDirect.task.socket;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class DecryptCipher implements IDecryptCipher {

    /**
     * Each decode copies the buffer's remaining bytes as they are, and the no-argument decodeFinal
     * returns an empty array because nothing is held back.
     */
    static IDecryptCipher createDummyDecryptCipher(LinkedBlockingQueue<IDecryptCipher> decryptCipherPool) {

        return new IDecryptCipher() {

            @Override
            public byte[] decode(ByteBuffer byteBuffer) {
                return Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.position() + byteBuffer.remaining());
            }

            @Override
            public byte[] decodeFinal(ByteBuffer byteBuffer) {
                return Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.position() + byteBuffer.remaining());
            }

            @Override
            public void release() throws InterruptedException {
                decryptCipherPool.put(this);
            }

            @Override
            public byte[] decodeFinal() {
                return new byte[0];
            }
        };

    }

    private final Cipher mCipher;

    private final LinkedBlockingQueue<IDecryptCipher> mPool;

    DecryptCipher(LinkedBlockingQueue<IDecryptCipher> pool, SecretKeySpec secretKeySpec, IvParameterSpec ivParameterSpec) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {

        mPool = pool;

        mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        mCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

    }

    @Override
    public byte[] decode(ByteBuffer byteBuffer) {

        // Reads from the buffer's backing array without moving its position. CBC holds back
        // partial blocks, so less output may come back, or null for input shorter than a block,
        // until decodeFinal.
        return mCipher.update(byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining());

    }

    @Override
    public byte[] decodeFinal(ByteBuffer byteBuffer) throws BadPaddingException, IllegalBlockSizeException {

        // doFinal removes the padding and resets the cipher to its initial key and IV, so after
        // release the same object can decrypt the next message.
        return mCipher.doFinal(byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining());

    }

    @Override
    public byte[] decodeFinal() throws BadPaddingException, IllegalBlockSizeException {

        return mCipher.doFinal();

    }

    @Override
    public void release() throws InterruptedException {

        // put waits for space if the queue is bounded and full.
        mPool.put(this);
    }

}
