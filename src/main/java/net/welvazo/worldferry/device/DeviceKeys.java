package net.welvazo.worldferry.device;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.welvazo.worldferry.sync.Hashing;

/**
 * Cryptography for device identity.
 *
 * <p>Keys are generated and agreed as {@code X25519} but decoded through the
 * "XDH" {@code KeyFactory}; public halves round-trip through
 * {@code X509EncodedKeySpec} and private halves through PKCS#8.
 */
public final class DeviceKeys {

    private static final String ALGORITHM = "X25519";
    private static final String KEY_FACTORY = "XDH";
    private static final String MAC = "HmacSHA256";

    private DeviceKeys() {
    }

    public static KeyPair generate() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
    }

    /** Stable device id derived from its public key. */
    public static UUID deviceIdFor(PublicKey publicKey) {
        // A name-based UUID over the encoded key, so it is stable for as long as the key is kept.
        return UUID.nameUUIDFromBytes(publicKey.getEncoded());
    }

    /**
     * 12-hex fingerprint, grouped as {@code abcd-ef01-2345}.
     */
    public static String fingerprint(PublicKey publicKey) {
        // Only the first 12 hex characters (48 bits) of the SHA-256 over the encoded key are used.
        String hex = Hashing.toHex(Hashing.sha256().digest(publicKey.getEncoded()));
        StringBuilder grouped = new StringBuilder();
        // i takes 0, 4 and 8, giving three groups of four characters.
        for (int i = 0; i < 12; i += 4) {
            if (i > 0) grouped.append('-');
            grouped.append(hex, i, i + 4);
        }
        return grouped.toString();
    }

    public static String encodePublic(PublicKey publicKey) {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    public static String encodePrivate(PrivateKey privateKey) {
        return Base64.getEncoder().encodeToString(privateKey.getEncoded());
    }

    public static PublicKey decodePublic(String base64) throws GeneralSecurityException {
        byte[] bytes = Base64.getDecoder().decode(base64);
        return KeyFactory.getInstance(KEY_FACTORY).generatePublic(new X509EncodedKeySpec(bytes));
    }

    public static PrivateKey decodePrivate(String base64) throws GeneralSecurityException {
        byte[] bytes = Base64.getDecoder().decode(base64);
        return KeyFactory.getInstance(KEY_FACTORY).generatePrivate(new PKCS8EncodedKeySpec(bytes));
    }

    /**
     * The per-connection session key. Each side hashes a fixed label, the shared
     * X25519 secret and both nonces, in a fixed order, so both compute the same
     * key without it ever crossing the wire.
     */
    public static byte[] sessionKey(PrivateKey ourPrivate, PublicKey theirPublic,
                                     byte[] clientNonce, byte[] serverNonce)
            throws GeneralSecurityException {
        // Both sides must pass the nonces in client-then-server order, or their keys differ.
        KeyAgreement agreement = KeyAgreement.getInstance(ALGORITHM);
        agreement.init(ourPrivate);
        agreement.doPhase(theirPublic, true);

        MessageDigest digest = Hashing.sha256();
        digest.update("worldferry-session".getBytes(StandardCharsets.UTF_8));
        digest.update(agreement.generateSecret());
        digest.update(clientNonce);
        digest.update(serverNonce);
        return digest.digest();
    }

    /**
     * Base64 HMAC-SHA256 over {@code label} and the peer's nonce, keyed with the
     * session key. Shows the sender derived the same session key.
     */
    public static String proof(byte[] sessionKey, String label, byte[] peerNonce)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(MAC);
        mac.init(new SecretKeySpec(sessionKey, MAC));
        // Changing the label or the nonce changes the proof.
        mac.update(label.getBytes(StandardCharsets.UTF_8));
        mac.update(peerNonce);
        return Base64.getEncoder().encodeToString(mac.doFinal());
    }

    /** Compares two proofs without returning early on the first differing character. */
    public static boolean proofMatches(String expected, String received) {
        // Null or unequal length returns false at once. Equal lengths always scan every character.
        if (expected == null || received == null || expected.length() != received.length()) {
            return false;
        }
        int difference = 0;
        for (int i = 0; i < expected.length(); i++) {
            // OR keeps any differing bit, so a single mismatch anywhere leaves difference
            // non-zero.
            difference |= expected.charAt(i) ^ received.charAt(i);
        }
        return difference == 0;
    }
}
