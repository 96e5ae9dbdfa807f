package org.enhydra.shark.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.enhydra.shark.api.RootException;

/** Stand-in for the workflow engine: the digest under which user passwords are stored. */
public class MiscUtilities {

    public static String passwordDigest(String password) throws RootException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new RootException("No digest for passwords", e);
        }
    }
}
