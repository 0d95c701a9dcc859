/*
 * Encryption contract: encodePartial feeds a chunk without finishing, encodeFinal ends the stream,
 * and encode and encodeFinal declare padding and block-size errors. release frees the cipher.
 */
package com.alverio.qicoDirect.task.socket;

import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

interface IEncryptCipher {
    void release() throws InterruptedException;

    byte[] encodeFinal(ByteBuffer byteBuffer) throws BadPaddingException, IllegalBlockSizeException;

    byte[] encodeFinal() throws BadPaddingException, IllegalBlockSizeException;

    byte[] encodePartial(ByteBuffer byteBuffer);

    byte[] encode(ByteBuffer byteBuffer) throws BadPaddingException, IllegalBlockSizeException;
}
