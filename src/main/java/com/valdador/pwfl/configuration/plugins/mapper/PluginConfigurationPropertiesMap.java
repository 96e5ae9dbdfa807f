package com.valdador.pwfl.configuration.plugins.mapper;

/**
 * How the configuration transfer writes a value that is unique only with its owner: the name, this
 * separator and the owner's user name, e.g. "Invoices::anna". The separator is split on as a
 * regular expression, so it holds no special character.
 */
public class PluginConfigurationPropertiesMap {

    public static final String PROPERTY_VALUE_SEPARATOR = "::";
}
