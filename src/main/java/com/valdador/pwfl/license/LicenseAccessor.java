package com.valdador.pwfl.license;

/**
 * The data of the loaded licence, read once.
 */
public final class LicenseAccessor {

    private static LicenseData instance;

    private LicenseAccessor() {
    }

    public static synchronized LicenseData getInstance() {
        if (instance == null) {
            instance = new LicenseData();
        }
        return instance;
    }
}
