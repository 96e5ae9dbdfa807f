package com.talrarex.security;

/**
 * Encrypts the passwords of the directory domains for storing, with the application's cipher of
 * stored secrets.
 */
public class DesEncrypter {

    public String encrypt(String text) {
        return text == null ? null : TextCipher.encrypt(text);
    }

    public String decrypt(String encryptedText) {
        return encryptedText == null ? null : TextCipher.decrypt(encryptedText);
    }
}
