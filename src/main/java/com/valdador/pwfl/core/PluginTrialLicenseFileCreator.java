/*
 * Startup hook, tagged OneTime with key ptlfc, that fetches the trial license service from the
 * Spring context and asks it to create the trial license file.
 */
package com.valdador.pwfl.core;

import com.valdador.plugin.framework.license.trial.TrialLicenseService;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.hook.annotation.OneTime;
import com.valdador.pwfl.util.SpringContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Hook
@OneTime("ptlfc")
public class PluginTrialLicenseFileCreator extends PlusworkflowStartupHookAdapter {

    private static final Logger log = LoggerFactory.getLogger(PluginTrialLicenseFileCreator.class);

    @Override
    public void startup() {
        // The service is fetched from the static Spring context each time startup runs, because
        // the class has no injected fields.
        TrialLicenseService trialLicenseService = SpringContext.getBean(TrialLicenseService.class);
        trialLicenseService.createTrialLicenseFile();
    }
}
