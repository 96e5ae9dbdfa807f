/*
 * Encrypts and decrypts text with DES in ECB mode with PKCS5 padding; the ciphertext travels as
 * Base64 of the UTF-8 bytes. The caller supplies the key as a SecretKeySpec, and rawKey offers
 * eight key bytes computed once from a configured secret. Any cipher failure surfaces as an
 * IllegalStateException that wraps the cause.
 */
package com.talrarex.util.extension.P0010;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords of the plants' Movex databases for storing (DES, Base64). The key,
 * rawKey, is drawn from the application's secret of stored secrets (cipher.secret in
 * pwfl.properties).
 */
public class DesEncrypter {

	/**
	 * Computed when the class is first loaded. If the properties file or the secret is missing,
	 * class loading fails with an ExceptionInInitializerError.
	 */
	public static final byte[] rawKey = key();

	private final SecretKeySpec key;

	public DesEncrypter(SecretKeySpec key) {
		this.key = key;
	}

	public String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot encrypt", e);
		}
	}

	public String decrypt(String encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot decrypt", e);
		}
	}

	private static byte[] key() {
		try (InputStream in = DesEncrypter.class.getResourceAsStream("/pwfl.properties")) {
			Properties settings = new Properties();
			settings.load(in);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(settings.getProperty("cipher.secret").getBytes(StandardCharsets.UTF_8));
			// DES takes an 8-byte key, so only the first 8 of the 32 digest bytes are kept.
			return Arrays.copyOf(digest, 8);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read cipher.secret", e);
		}
	}
}
