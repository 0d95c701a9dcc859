/*
 * Implements IEncryptCipher with AES/CBC/PKCS5Padding encryption; each instance is initialised
 * with one key and IV and is returned to a shared pool by release. Every method reads the buffer's
 * backing array from its position for its remaining bytes and does not move the buffer's position.
 * update calls continue one message, and doFinal pads and ends it, leaving the cipher ready to
 * start a new message with the same key and IV. createDummyEncryptCipher offers the same interface
 * but returns the input bytes unchanged and uses the same pool.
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

@SuppressWarnings("SameParameterValue")
class EncryptCipher implements IEncryptCipher {

    /**
     * Pool that release puts this instance back into; put blocks while a bounded pool is full.
     */
    private final LinkedBlockingQueue<IEncryptCipher> mPool;
    private final Cipher mCipher;

    EncryptCipher(LinkedBlockingQueue<IEncryptCipher> pool, SecretKeySpec keySpec, IvParameterSpec ivParameterSpec) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {

        mPool = pool;
        mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Initialised once here; after each doFinal the cipher is reset to this state.
        mCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
    }

    @Implement
    public byte[] encode(ByteBuffer input) throws BadPaddingException, IllegalBlockSizeException {

        return mCipher.doFinal(input.array(), input.position(), input.remaining());
    }

    @Implement
    public byte[] encodePartial(ByteBuffer input) {

        // Cipher.update returns null when the input is too short to complete a new block; the
        // bytes are kept for the next call.
        return mCipher.update(input.array(), input.position(), input.remaining());
    }

    @Implement
    public byte[] encodeFinal(ByteBuffer input) throws BadPaddingException, IllegalBlockSizeException {

        return mCipher.doFinal(input.array(), input.position(), input.remaining());
    }

    @Implement
    public byte[] encodeFinal() throws BadPaddingException, IllegalBlockSizeException {

        // Pads and flushes whatever update has buffered, with no new input.
        return mCipher.doFinal();
    }

    @SuppressWarnings("WeakerAccess")
    @Implement
    public void release() throws InterruptedException {

        mPool.put(this);
    }

    @SuppressWarnings("WeakerAccess")
    static IEncryptCipher createDummyEncryptCipher(LinkedBlockingQueue<IEncryptCipher> pool) {

        // Pass-through cipher: each method copies the range from position to limit, so a stream
        // using it writes the plaintext as is.
        return new IEncryptCipher() {

            @Implement
            public byte[] encode(ByteBuffer input) {

                return Arrays.copyOfRange(input.array(), input.position(), input.position() + input.remaining());
            }

            @Implement
            public byte[] encodePartial(ByteBuffer input) {

                return Arrays.copyOfRange(input.array(), input.position(), input.position() + input.remaining());
            }

            @Implement
            public byte[] encodeFinal(ByteBuffer input) {

                return Arrays.copyOfRange(input.array(), input.position(), input.position() + input.remaining());
            }

            @Implement
            public byte[] encodeFinal() {

                // Nothing is ever buffered, so finishing with no input yields no bytes.
                return new byte[0];
            }

            @Implement
            public void release() throws InterruptedException {

                pool.put(this);
            }
        };
    }
}
