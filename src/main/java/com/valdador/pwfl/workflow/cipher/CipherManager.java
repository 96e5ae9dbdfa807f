/*
 * Encrypts a file's content stream when its DocumentClass asks for it, and later decrypts it using
 * what was recorded on the WfFile. encryptFile builds a cipher from the class's algorithm and key
 * length, then stores the encrypted flag, the algorithm and the cipher's key on the file.
 * decryptFile rebuilds the cipher from that stored algorithm and hands it the stored key. On both
 * transformed paths the incoming stream is closed before the new one is returned.
 */
package com.valdador.pwfl.workflow.cipher;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherManager {
    private static final Logger log = LoggerFactory.getLogger(CipherManager.class);

    public static InputStream encryptFile(
            InputStream inputStream,
            DocumentClass documentClass,
            WfFile file
    ) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {

        if (documentClass.isEncoding()) {
            log.info("Encoding file {}", file.getId());
            String algorithm = documentClass.getCipherAlgorithm();
            // getKeyLength is unboxed here, so a null key length throws NullPointerException
            // before anything is encrypted.
            FileCipher fileCipher = new FileCipherImpl(algorithm, documentClass.getKeyLength().intValue());
            InputStream encryptedIs = fileCipher.getEncrypted(inputStream);

            IOUtils.closeQuietly(inputStream);
            file.setEncrypted(true);
            file.setCipherAlgorithm(algorithm);
            // The key is read from the cipher after encryption and must stay with the file,
            // because decryptFile takes it from nowhere else.
            file.setCipherKey(fileCipher.getCipherKey());

            return encryptedIs;
        } else {
            file.setEncrypted(false);
            return inputStream;
        }
    }

    public static InputStream decryptFile(
            InputStream inputStream,
            WfFile file
    ) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {

        // Decides only from the file's own flag, not from any DocumentClass, so later changes to a
        // class's settings do not change how this file is decrypted.
        if (file.isEncrypted()) {
            String algorithm = file.getCipherAlgorithm();
            FileCipher fileCipher = new FileCipherImpl(algorithm);
            InputStream decryptedIs = fileCipher.getDecrypted(inputStream, file.getCipherKey());

            IOUtils.closeQuietly(inputStream);

            return decryptedIs;
        }

        return inputStream;
    }
}
