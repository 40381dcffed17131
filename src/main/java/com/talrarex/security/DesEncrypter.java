package com.talrarex.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored secrets (e.g. the LDAP bind password of a domain) so that they can be decrypted
 * again. Despite its name it uses AES in GCM mode: each value gets a random IV, and the result is
 * Base64 of IV and cipher text. The key is the system's configuration value
 * {@value #KEY_PROPERTY} (a JVM system property): a Base64-encoded AES key of 16, 24 or 32 bytes,
 * e.g. made with {@code openssl rand -base64 32}.
 */
public class DesEncrypter {

    /** Name of the system property that holds the Base64-encoded key. */
    public static final String KEY_PROPERTY = "plusworkflow.encryption.key";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A 12-byte IV is the size GCM takes directly, with no extra hashing step.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The 16-byte tag is appended to the cipher text. A 6-byte text thus becomes 12 + 6 + 16 = 34
     * bytes, i.e. 48 Base64 characters.
     */
    private static final int TAG_BITS = 128;
    /**
     * Shared across threads; SecureRandom may be used concurrently.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKey key;

    /**
     * @throws IllegalStateException when the key is not configured or is no AES key
     */
    public DesEncrypter() {
        String encodedKey = System.getProperty(KEY_PROPERTY);
        if (encodedKey == null || encodedKey.trim().isEmpty()) {
            throw new IllegalStateException("No encryption key configured: set " + KEY_PROPERTY);
        }
        byte[] raw;
        try {
            // Trimmed so that whitespace around the property value does not break decoding.
            raw = Base64.getDecoder().decode(encodedKey.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(KEY_PROPERTY + " is not Base64", e);
        }
        // The lengths of AES-128, AES-192 and AES-256.
        if (raw.length != 16 && raw.length != 24 && raw.length != 32) {
            throw new IllegalStateException(KEY_PROPERTY + " must hold 16, 24 or 32 bytes, not " + raw.length);
        }
        // Values encrypted under one key cannot be decrypted after the property changes.
        this.key = new SecretKeySpec(raw, "AES");
    }

    /**
     * @return the encrypted text, different on every call; null for null
     */
    public String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // With one key, GCM must never see the same IV twice, hence a fresh random IV on every
            // call.
            RANDOM.nextBytes(iv);
            // A Cipher is not thread-safe, so each call gets its own.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * @return the plain text of a value made by {@link #encrypt(String)} with the same key; null
     *         for null
     * @throws IllegalArgumentException when the value was not encrypted with this key
     */
    public String decrypt(String encryptedText) {
        if (encryptedText == null) {
            return null;
        }
        try {
            // Text that is not Base64 throws IllegalArgumentException here, as documented.
            byte[] data = Base64.getDecoder().decode(encryptedText);
            // Anything no longer than the IV has no cipher text; a real value is at least 28 bytes
            // long.
            if (data.length <= IV_LENGTH) {
                throw new IllegalArgumentException("Not an encrypted value");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is the first 12 bytes of the value.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // A wrong key or an altered value fails the tag check with AEADBadTagException, which
            // is a GeneralSecurityException.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("The value cannot be decrypted with the configured key", e);
        }
    }
}
