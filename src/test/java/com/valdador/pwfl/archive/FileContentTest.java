/*
 * Tests the stored form of file content: compression and then encryption, each applied only when
 * the document class asks for it. The write side records on the WfFile what it did, and the read
 * side decides from those flags on the file alone. A second test runs the cipher service directly,
 * using the key it returns to decrypt and an unknown algorithm name that must fail.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The stored form of a file's content: compressed and encrypted as its document class says, read
 * back as the file itself records.
 */
class FileContentTest {

	private static final byte[] CONTENT = "Umowa nr 12/2024, Umowa nr 12/2024, Umowa nr 12/2024"
			.getBytes(StandardCharsets.UTF_8);

	@Test
	void storesAndReadsBackAsTheFileRecords() throws Exception {
		DocumentClass documentClass = new DocumentClass();
		documentClass.setCompressing(true);
		documentClass.setEncoding(true);
		documentClass.setCipherAlgorithm("AES");
		// The key length is in bits: 128 / 8 gives the 16-byte key checked below.
		documentClass.setKeyLength(128L);
		WfFile file = new WfFile();

		// Compression runs first and encryption wraps its output, so reading back must decrypt
		// first and uncompress second.
		InputStream stored = CipherManager.encryptFile(
				ZipArchiverManager.compress(new ByteArrayInputStream(CONTENT), documentClass, file), documentClass, file);
		// The stream can be read only once, so its bytes are kept for the check and for reading
		// back.
		byte[] storedBytes = stored.readAllBytes();
		assertTrue(file.isCompressed());
		assertTrue(file.isEncrypted());
		assertEquals(16, file.getCipherKey().length);
		assertFalse(Arrays.equals(CONTENT, storedBytes));

		// the class changes after the file was stored: the file's own flags still read it back
		documentClass.setCompressing(false);
		documentClass.setEncoding(false);
		// Only the file is passed here; the class now has both flags off, and the file's recorded
		// flags and key still decide how to read.
		InputStream read = ZipArchiverManager.uncompress(
				CipherManager.decryptFile(new ByteArrayInputStream(storedBytes), file), file);
		assertArrayEquals(CONTENT, read.readAllBytes());

		// A fresh file with the class flags off comes out byte for byte equal to the input, and
		// neither of its flags is set.
		WfFile plain = new WfFile();
		assertArrayEquals(CONTENT, CipherManager.encryptFile(ZipArchiverManager.compress(
				new ByteArrayInputStream(CONTENT), documentClass, plain), documentClass, plain).readAllBytes());
		assertFalse(plain.isCompressed() || plain.isEncrypted());
	}

	@Test
	void cipherServiceGivesTheKeyThatDecryptsAndRefusesAnUnknownAlgorithm() throws Exception {
		FileCipherService service = new FileCipherServiceImpl();
		// The key travels with the EncryptedFile; decryptFile needs that key and the same
		// algorithm name.
		EncryptedFile encrypted = service.encryptFile(new ByteArrayInputStream(CONTENT), "AES", 256);
		byte[] cipherText = encrypted.getInputStream().readAllBytes();
		assertArrayEquals(CONTENT,
				service.decryptFile(new ByteArrayInputStream(cipherText), "AES", encrypted.getKey()).readAllBytes());

		// An algorithm name the cipher provider does not know surfaces from encryptFile as
		// NoSuchAlgorithmException.
		assertThrows(NoSuchAlgorithmException.class,
				() -> service.encryptFile(new ByteArrayInputStream(CONTENT), "NOPE", 128));
	}
}
