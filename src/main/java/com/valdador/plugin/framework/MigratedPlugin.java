package com.valdador.plugin.framework;

import java.util.Arrays;

/**
 * The plugins whose work the system now does itself (their packages stand in the system, e.g.
 * com.valdador.plugin.dashboard): a configuration of theirs under the plugins node is not imported.
 */
public enum MigratedPlugin {

    DASHBOARD("com.valdador.plugin.dashboard");

    private final String key;

    MigratedPlugin(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static boolean contains(String pluginKey) {
        return Arrays.stream(values()).anyMatch(plugin -> plugin.key.equals(pluginKey));
    }
}
