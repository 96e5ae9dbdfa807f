/*
 * Declares encrypting a stream into an EncryptedFile, whose Base64 key decryptFile takes back
 * together with the algorithm name.
 */
package com.valdador.pwfl.archive;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * The operations that FileCipherServiceImpl offers.
 */
public interface FileCipherService {

	/**
	 * The exceptions are those of the Java cryptography and I/O libraries.
	 */
	EncryptedFile encryptFile(InputStream inputStream, String alg, int keyLength) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IOException;

	InputStream decryptFile(InputStream inputStream, String alg, String key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IOException;
}
