/*
 * Decryption contract: decode handles data in pieces, the decodeFinal forms end the stream and
 * declare padding and block-size errors, and release frees it.
 */
package com.alverio.qicoDirect.task.socket;

import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

interface IDecryptCipher {
    void release() throws InterruptedException;

    byte[] decodeFinal(ByteBuffer byteBuffer) throws BadPaddingException, IllegalBlockSizeException;

    byte[] decodeFinal() throws BadPaddingException, IllegalBlockSizeException;

    byte[] decode(ByteBuffer byteBuffer);
}
