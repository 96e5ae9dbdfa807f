package com.valdador.pwfl.archive;

import java.io.InputStream;
import java.util.Base64;

import lombok.Getter;

/**
 * An encrypted content and its key, as Base64 text, which FileCipherService.decryptFile takes back.
 */
@Getter
public class EncryptedFile {

	private final InputStream inputStream;

	private final String key;

	public EncryptedFile(InputStream inputStream, byte[] key) {
		this.inputStream = inputStream;
		this.key = Base64.getEncoder().encodeToString(key);
	}
}
