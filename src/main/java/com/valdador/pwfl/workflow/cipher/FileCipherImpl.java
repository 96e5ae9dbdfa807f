/*
 * Encrypts and decrypts content in memory with one javax.crypto algorithm. Each getEncrypted call
 * generates a fresh key and keeps its encoded bytes for getCipherKey. In both directions the input
 * is read whole and passed through crypt in a single doFinal.
 */
package com.valdador.pwfl.workflow.cipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A javax.crypto cipher of one algorithm (e.g. AES): encrypting makes a new key of the given length,
 * which getCipherKey() then gives. The content is read whole, so the caller may close its stream
 * once it has the result.
 */
public class FileCipherImpl implements FileCipher {

	private final String algorithm;

	/**
	 * The one-argument constructor leaves this at 0, a size KeyGenerator.init rejects for AES;
	 * decrypting does not use it.
	 */
	private int keyLength;

	/**
	 * Each getEncrypted call sets this and the next one overwrites it, so read it right after
	 * encrypting; it is null before the first call.
	 */
	private byte[] cipherKey;

	public FileCipherImpl(String algorithm) {
		this.algorithm = algorithm;
	}

	public FileCipherImpl(String algorithm, int keyLength) {
		this(algorithm);
		this.keyLength = keyLength;
	}

	@Override
	public InputStream getEncrypted(InputStream inputStream) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IOException {
		KeyGenerator generator = KeyGenerator.getInstance(algorithm);
		generator.init(keyLength);
		SecretKey key = generator.generateKey();
		cipherKey = key.getEncoded();
		// Cipher.getInstance with only the algorithm name uses the provider's default mode and
		// padding.
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return crypt(cipher, inputStream);
	}

	@Override
	public byte[] getCipherKey() {
		return cipherKey;
	}

	@Override
	public InputStream getDecrypted(InputStream inputStream, byte[] key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IOException {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm));
		return crypt(cipher, inputStream);
	}

	@Override
	public InputStream getDecrypted(InputStream inputStream, String key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IOException {
		// The text key is Base64-decoded first, and invalid Base64 throws
		// IllegalArgumentException.
		return getDecrypted(inputStream, Base64.getDecoder().decode(key));
	}

	private static InputStream crypt(Cipher cipher, InputStream inputStream) throws IOException {
		try {
			return new ByteArrayInputStream(cipher.doFinal(inputStream.readAllBytes()));
		} catch (GeneralSecurityException e) {
			// Failures in doFinal, such as bad padding when decrypting, are rethrown as
			// IOException.
			throw new IOException(e);
		}
	}
}
