package com.valdador.pwfl.license.trial;

import java.util.Date;

import lombok.AllArgsConstructor;

/**
 * A trial licence: valid until its end date; one without an end date is no trial.
 */
@AllArgsConstructor
public class TrialLicense {

    private final Date validUntil;

    public boolean isValid() {
        return validUntil != null && new Date().before(validUntil);
    }
}
