/*
 * Two SocketKey instances each generate a 32-byte public key, swap them and must reach the same
 * 32-byte shared secret. A key of the wrong length must leave the secret unchanged, and
 * resetKeyForCentral must leave it empty.
 */
package com.alverio.qicoDirect.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SocketKeyTest {
    @Test
    public void bothSidesDeriveTheSameSecretAndAWrongLengthKeepsIt() {
        SocketKey phone = new SocketKey();
        SocketKey pc = new SocketKey();
        phone.generateKey();
        pc.generateKey();
        assertEquals(32, phone.getPublicKey().length);

        phone.updateSharedSecret(pc.getPublicKey());
        pc.updateSharedSecret(phone.getPublicKey());
        assertEquals(32, phone.getSharedSecret().length);
        assertArrayEquals(pc.getSharedSecret(), phone.getSharedSecret());

        byte[] before = phone.getSharedSecret();
        // A 31-byte key, one byte short of a public key here, must be ignored rather than replace
        // the secret.
        phone.updateSharedSecret(new byte[31]);
        assertArrayEquals(before, phone.getSharedSecret());

        phone.resetKeyForCentral();
        assertEquals(0, phone.getSharedSecret().length);
    }
}
