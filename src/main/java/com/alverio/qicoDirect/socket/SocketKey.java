/*
 * Process-wide holder of a Curve25519 key pair and of the ECDH shared secret derived from a peer's
 * public key. getInstance creates the single instance and generates its key pair on first use, so
 * updateSharedSecret on that instance has a secret key to combine with the peer's 32-byte key.
 * resetKey replaces the pair without touching the shared secret, while resetKeyForCentral only
 * empties the secret.
 */
package com.alverio.qicoDirect.socket;

import com.alverio.qicoDirect.utility.DataUtility;

import de.frank_durr.ecdh_curve25519.ECDHCurve25519;

import java.security.SecureRandom;

import timber.log.Timber;

public class SocketKey {
    /**
     * Empty arrays mean not yet set; a getSharedSecret() result of length zero shows that no
     * secret has been derived.
     */
    private byte[] alice_secret_key = new byte[0];
    private byte[] alice_public_key = new byte[0];
    private byte[] shared_secret = new byte[0];

    private static SocketKey socketKey;

    public synchronized static SocketKey getInstance() {
        if(socketKey == null) {
            socketKey = new SocketKey();
            socketKey.generateKey();
        }

        return socketKey;
    }

    public void resetKey() {
        generateKey();
    }

    public void resetKeyForCentral() {
        Timber.d("[James] resetKeyForCentral");
        shared_secret = new byte[0];
        Timber.d("[James] shared_secret.length = %d", shared_secret.length);
    }

    public void generateKey() {
        alice_secret_key = ECDHCurve25519.generate_secret_key(new SecureRandom());
        alice_public_key = ECDHCurve25519.generate_public_key(alice_secret_key);
        Timber.d("secret, %s", alice_secret_key.length);
        Timber.d("shared, %s, %s", alice_public_key.length, DataUtility.encodeUsingBigIntegerToString(alice_public_key));
    }

    public byte[] getSharedSecret() {
        return shared_secret;
    }

    public byte[] getPublicKey() {
        return alice_public_key;
    }

    public void updateSharedSecret(final byte[] alice_public_key_peer) {
        Timber.d("updateSharedSecret");
        // A peer key of any other length is logged and ignored, leaving the previous shared
        // secret, possibly empty, in place.
        if(alice_public_key_peer.length != 32) {
            Timber.e("Invalid value");
            return;
        }

        shared_secret = ECDHCurve25519.generate_shared_secret(alice_secret_key, alice_public_key_peer);
        Timber.d("check share secret, %s", shared_secret.length);
    }

    static {
        // Runs once when the class initializes, before any ECDH call; a load failure is only
        // logged.
        try {
            System.loadLibrary("ecdhcurve25519");
            Timber.i("Loaded ecdhcurve25519 library.");
        } catch (UnsatisfiedLinkError e) {
            Timber.e( "Error loading ecdhcurve25519 library: %s", e.getMessage());
        }
    }
}
