package com.valdador.pwfl.license;

import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import java.io.InputStream;

import org.springframework.stereotype.Component;

/**
 * STAND-IN for the licence decrypter, which the first commit does not hold. It refuses every
 * licence file, so no licence, feature or trial is ever granted by it.
 */
@Component
public class LicenseDecrypter {

    public String decrypt(InputStream licenseFile) throws LicenseInvalidException {
        throw new LicenseInvalidException("No licence decrypter is present: the licence is refused");
    }
}
