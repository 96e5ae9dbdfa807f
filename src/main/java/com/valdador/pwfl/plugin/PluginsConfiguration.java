/*
 * Implements the plugin framework's Host contract from system state. It reports one fulfilled
 * requirement: the running system version under the plusworkflow name. It points the framework at
 * a plugins folder inside the home directory and hands feature checks to the experimental-features
 * bean. It reports a cluster node id only when the environment defines one. The class holds no
 * state beyond the two injected beans, so its methods can be called in any order.
 */
package com.valdador.pwfl.plugin;

import com.valdador.plugin.framework.Host;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.cluster.NodeId;
import com.valdador.pwfl.SystemVersion;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.experimental.Experimental;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class PluginsConfiguration implements Host {

    private static final String PLUSWORKFLOW = "plusworkflow";

    private final HomeDirectory homeDirectory;
    private final Experimental experimental;

    @Autowired
    public PluginsConfiguration(final HomeDirectory homeDirectory, final Experimental experimental) {
        this.homeDirectory = homeDirectory;
        this.experimental = experimental;
    }

    @Override
    public Set<Reference> fulfilledRequirements() {
        return Collections.singleton(Reference.of(PLUSWORKFLOW, Version.parse(SystemVersion.getVersion())));
    }

    @Override
    public Optional<Path> bundledPluginsDirectory() {
        // Always present, because it is resolved against the home location on every call; whether
        // the folder exists is not checked here.
        return Optional.of(homeDirectory.getLocation().resolve("config/plugins"));
    }

    @Override
    public boolean hasFeature(String feature) {
        return experimental.hasFeature(feature);
    }

    @Override
    public Optional<NodeId> nodeId() {
        // Empty when the environment gives no node id; otherwise the raw value is wrapped in a
        // NodeId.
        return Environment.findNodeId().map(NodeId::new);
    }
}
