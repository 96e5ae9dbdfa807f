/*
 * Offers six value types (text, password, Boolean, Long, Double and Date), each read three ways:
 * by key, by key with a fallback the caller supplies, or by a defined parameter, which carries its
 * own key and default value. The defined form is the one most of the static SystemProperties
 * methods forward to.
 */
package com.valdador.pwfl.administration.configuration;

import java.util.Date;

/**
 * Reads system parameters by key or by their defined name, typed, with a default for a missing
 * key.
 */
public interface SystemPropertiesBean {

    String getString(String key);

    String getString(String key, String defaultValue);

    String getString(DefinedSystemParameter definedParameter);

    String getPassword(String key);

    String getPassword(String key, String defaultValue);

    String getPassword(DefinedSystemParameter definedParameter);

    Boolean getBoolean(String key);

    Boolean getBoolean(String key, Boolean defaultValue);

    Boolean getBoolean(DefinedSystemParameter definedParameter);

    Long getLong(String key);

    Long getLong(String key, Long defaultValue);

    Long getLong(DefinedSystemParameter definedParameter);

    Double getDouble(String key);

    Double getDouble(String key, Double defaultValue);

    Double getDouble(DefinedSystemParameter definedParameter);

    Date getDate(String key);

    Date getDate(String key, Date defaultValue);

    Date getDate(DefinedSystemParameter definedParameter);
}
