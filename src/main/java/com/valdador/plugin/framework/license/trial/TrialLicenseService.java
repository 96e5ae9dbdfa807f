package com.valdador.plugin.framework.license.trial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * STAND-IN for the plug-in framework's trial licence service, which the first commit does not
 * hold. It refuses every trial: no trial licence file is ever made.
 */
@Service
public class TrialLicenseService {

    private static final Logger log = LoggerFactory.getLogger(TrialLicenseService.class);

    public void createTrialLicenseFile() {
        log.warn("No trial licence is issued: no trial licence file is made");
    }
}
