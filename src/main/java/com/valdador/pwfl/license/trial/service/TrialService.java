package com.valdador.pwfl.license.trial.service;

import com.valdador.pwfl.license.trial.TrialLicense;

import org.springframework.stereotype.Service;

/**
 * STAND-IN for the trial service, which the first commit does not hold. It always refuses: the
 * trial it reads has no end date, so it is never valid.
 */
@Service
public class TrialService {

    public TrialLicense readLicense() {
        return new TrialLicense(null);
    }
}
