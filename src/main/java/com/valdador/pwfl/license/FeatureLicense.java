package com.valdador.pwfl.license;

/**
 * A feature that a loaded feature licence grants, until it is removed.
 */
public interface FeatureLicense {

    void remove();
}
