/*
 * Encrypts strings with AES-GCM for storage and decrypts them back: encrypt draws a fresh random
 * IV for each call, both directions get their cipher from cipher(), and the stored form is Base64
 * of the IV followed by the ciphertext and its tag.
 */
package com.talrarex.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secrets that the application stores (passwords of parameters, keys and tokens of
 * connected services) with AES-GCM, under the key set as cipher.secret in pwfl.properties.
 */
public final class TextCipher {

    /**
     * Decrypt splits the stored bytes at this same length, so changing it leaves values stored
     * earlier undecryptable.
     */
    private static final int IV_LENGTH = 12;

    private static final SecureRandom RANDOM = new SecureRandom();

    private TextCipher() {
    }

    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // For "abc": 3 bytes plus a 16-byte tag give 19, plus the 12-byte IV give 31, written
            // as 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }

    public static String decrypt(String encryptedText) {
        try {
            byte[] data = Base64.getDecoder().decode(encryptedText);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(data, IV_LENGTH));
            // A wrong key or altered bytes fail the tag check here and surface as
            // IllegalStateException.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot decrypt", e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException, IOException {
        Properties settings = new Properties();
        try (InputStream in = TextCipher.class.getResourceAsStream("/pwfl.properties")) {
            settings.load(in);
        }
        // SHA-256 turns a secret of any length into a 32-byte AES key; the properties file is read
        // again on each call.
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(settings.getProperty("cipher.secret").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
