package com.valdador.plugin.framework.license;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * STAND-IN for the plug-in framework's licence service, which the first commit does not hold. The
 * plug-in licences are read by the licence decrypter, which refuses every licence, so no plug-in
 * has a licence here.
 */
@Service("pluginLicenseService")
public class LicenseService {

    public boolean hasAllPluginLicense() {
        return false;
    }

    public boolean hasValidLicense(String pluginId) {
        return false;
    }

    public List<String> getPluginsWithLicense() {
        return Collections.emptyList();
    }
}
