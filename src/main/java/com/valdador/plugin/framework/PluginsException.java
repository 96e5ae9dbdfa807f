package com.valdador.plugin.framework;

/**
 * A fault of a plugin or of one of its modules.
 */
public class PluginsException extends RuntimeException {

    public PluginsException(String message) {
        super(message);
    }

    public PluginsException(String message, Throwable cause) {
        super(message, cause);
    }
}
