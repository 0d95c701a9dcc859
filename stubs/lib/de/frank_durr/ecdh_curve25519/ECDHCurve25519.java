/*
 * Stand-in for de.frank_durr's ecdh-curve25519 (a native library no registry serves). X25519 of
 * RFC 7748 through the JDK's "XDH" KeyAgreement, on raw 32-byte little-endian keys:
 * secret key from SecureRandom, public key = X25519(secret, 9), shared secret = X25519(secret, peer).
 */
package de.frank_durr.ecdh_curve25519;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

public final class ECDHCurve25519 {
    // DER prefixes of a PKCS#8 private key and an X.509 public key for OID 1.3.101.110 (X25519)
    private static final byte[] PRIVATE_PREFIX = {0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03,
            0x2b, 0x65, 0x6e, 0x04, 0x22, 0x04, 0x20};
    private static final byte[] PUBLIC_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e,
            0x03, 0x21, 0x00};
    private static final byte[] BASE_POINT = new byte[32];

    static {
        BASE_POINT[0] = 9;
    }

    private ECDHCurve25519() {
    }

    public static byte[] generate_secret_key(SecureRandom random) {
        byte[] secretKey = new byte[32];
        random.nextBytes(secretKey);
        return secretKey;
    }

    public static byte[] generate_public_key(byte[] secretKey) {
        return generate_shared_secret(secretKey, BASE_POINT);
    }

    public static byte[] generate_shared_secret(byte[] secretKey, byte[] peerPublicKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("XDH");
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(concat(PRIVATE_PREFIX, secretKey))));
            agreement.doPhase(keyFactory.generatePublic(new X509EncodedKeySpec(concat(PUBLIC_PREFIX, peerPublicKey))), true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] prefix, byte[] key) {
        byte[] out = new byte[prefix.length + key.length];
        System.arraycopy(prefix, 0, out, 0, prefix.length);
        System.arraycopy(key, 0, out, prefix.length, key.length);
        return out;
    }
}
