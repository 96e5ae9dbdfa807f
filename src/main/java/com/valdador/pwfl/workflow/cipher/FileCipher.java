package com.valdador.pwfl.workflow.cipher;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Encrypts a file's content with a new key of its algorithm, and decrypts it with a stored key.
 */
public interface FileCipher {

	InputStream getEncrypted(InputStream inputStream) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IOException;

	byte[] getCipherKey();

	InputStream getDecrypted(InputStream inputStream, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IOException;

	/** The key as FileCipherService hands it on: Base64 text. */
	InputStream getDecrypted(InputStream inputStream, String key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IOException;
}
