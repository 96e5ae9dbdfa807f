/*
 * Turns configuration secrets into ENC(...) text and back with AES-GCM, deriving the key on every
 * call from plusworkflow.crypt.key. Each encryption draws a fresh 12-byte IV and stores it in
 * front of the ciphertext, so the same plain text gives a different result each time. decrypt
 * reads the IV back from those first bytes. decryptIfNeeded lets callers pass plain and encrypted
 * settings alike.
 */
package com.valdador.pwfl.crypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secret values of the configuration files with AES-GCM. The key is made from the
 * setting plusworkflow.crypt.key (a system property, or the environment variable
 * PLUSWORKFLOW_CRYPT_KEY); without it no value can be encrypted or decrypted. An encrypted value
 * reads ENC(...).
 */
public final class BasicDataCrypter {

    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";
    private static final int IV_LENGTH = 12;

    private BasicDataCrypter() {
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX) && value.endsWith(SUFFIX);
    }

    public static String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The result is Base64 of the IV followed by the ciphertext with its 16-byte tag:
            // "hello" gives 12 + 5 + 16 = 33 bytes, 44 Base64 characters, and 49 characters with
            // ENC( and ).
            return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array()) + SUFFIX;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt value", e);
        }
    }

    public static String decrypt(String value) {
        try {
            // The wrapper is stripped by length without being checked, so only values that
            // isEncrypted accepts belong here. Bad Base64 throws IllegalArgumentException from the
            // decoder, unwrapped.
            byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length(), value.length() - SUFFIX.length()));
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(data, IV_LENGTH));
            // A wrong key or altered text fails the GCM tag check and surfaces as
            // IllegalStateException.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt value", e);
        }
    }

    public static String decryptIfNeeded(String value) {
        return isEncrypted(value) ? decrypt(value) : value;
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        // The system property wins; the environment variable is only its default. The missing-key
        // exception is not a GeneralSecurityException, so it reaches callers as it is.
        String secret = System.getProperty("plusworkflow.crypt.key", System.getenv("PLUSWORKFLOW_CRYPT_KEY"));
        if (secret == null || secret.isEmpty()) {
            throw new IllegalStateException("No key is set: set plusworkflow.crypt.key");
        }
        // SHA-256 turns a secret of any length into a 32-byte AES-256 key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
