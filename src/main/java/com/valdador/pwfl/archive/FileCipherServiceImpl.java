/*
 * Wraps FileCipherImpl to turn a plain input stream into an encrypted stream plus its key, and to
 * turn an encrypted stream and key back into a plain stream.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.workflow.cipher.FileCipher;
import com.valdador.pwfl.workflow.cipher.FileCipherImpl;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;

@Service
@Provides(FileCipherService.class)
public class FileCipherServiceImpl implements FileCipherService {

	@Override
	public EncryptedFile encryptFile(InputStream inputStream, String alg, int keyLength) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IOException {
		// A new cipher is built on each call with the requested algorithm and key length, and the
		// key placed in EncryptedFile comes from that instance.
		FileCipherImpl fileCipher = new FileCipherImpl(alg, keyLength);
		InputStream cos = fileCipher.getEncrypted(inputStream);
		IOUtils.closeQuietly(inputStream);
		return new EncryptedFile(cos, fileCipher.getCipherKey());
	}

	@Override
	public InputStream decryptFile(InputStream inputStream, String alg, String key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IOException {
		// Decryption is given only the algorithm here; the key arrives with each call as a string.
		FileCipher fileCipher = new FileCipherImpl(alg);
		InputStream cos = fileCipher.getDecrypted(inputStream, key);
		IOUtils.closeQuietly(inputStream);
		return cos;
	}

}
