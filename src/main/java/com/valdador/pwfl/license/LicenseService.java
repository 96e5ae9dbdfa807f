package com.valdador.pwfl.license;

import org.springframework.core.io.Resource;

/**
 * What the licence grants: features loaded from feature licence files, process definitions and
 * plug-ins.
 */
public interface LicenseService {

    FeatureLicense loadFeatureLicense(Resource resource) throws Exception;

    boolean hasFeature(String featureKey);

    boolean hasProcessDefinition(String processDefinitionId);

    boolean hasPlugin(String pluginId);
}
