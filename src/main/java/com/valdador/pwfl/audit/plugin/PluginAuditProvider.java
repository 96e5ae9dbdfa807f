package com.valdador.pwfl.audit.plugin;

/**
 * What a plugin hands in to take part in the audit; a plugin's audit definition holds it.
 */
public interface PluginAuditProvider {
}
