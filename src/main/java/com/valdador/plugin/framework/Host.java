package com.valdador.plugin.framework;

import com.valdador.plugin.framework.cluster.NodeId;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

/**
 * The program that loads the plugins: what it offers them and where its bundled plugins lie.
 */
public interface Host {

    Set<Reference> fulfilledRequirements();

    Optional<Path> bundledPluginsDirectory();

    boolean hasFeature(String feature);

    Optional<NodeId> nodeId();
}
