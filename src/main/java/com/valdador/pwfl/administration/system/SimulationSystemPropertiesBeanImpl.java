/*
 * Answers configuration lookups for a simulation setting, using the properties held by the
 * injected SharkHelper or using defaults alone. Each single-key getter reads the helper's
 * Properties again on every call, converts the text to the requested type, and returns null with
 * an info log when the key is absent. The overloads that take a default return that default as
 * given and never consult the properties. The overloads that take a DefinedSystemParameter return
 * that parameter's own default value. The only state is the helper passed to the constructor.
 */
package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.shark.SharkHelper;

import java.beans.ConstructorProperties;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SimulationSystemPropertiesBeanImpl implements SystemPropertiesBean {

    private static final Logger log = LoggerFactory.getLogger(SimulationSystemPropertiesBeanImpl.class);

    private final SharkHelper sharkHelper;

    public String getString(final String key) {
        final Properties properties = sharkHelper.getProperties();
        // containsKey is checked before reading, so an absent key takes the logged null path
        // rather than a silent null from getProperty.
        if (properties.containsKey(key)) {
            return properties.getProperty(key);
        }
        log.info("Not found parameter "+key+" in configuration file");
        return null;
    }

    public String getString(final String key, final String defaultValue) {
        // The key is not looked up here; whatever default the caller passes, including null, is
        // the result.
        return defaultValue;
    }

    @Override
    public String getString(final DefinedSystemParameter definedParameter) {
        final Object defaultValue = definedParameter.getDefaultValue();

        // toString makes any default type usable as text: a Long default of 30 gives "30", and a
        // null default stays null.
        return ((defaultValue != null) ? defaultValue.toString() : null);
    }

    public String getPassword(final String key) {
        final Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            return properties.getProperty(key);
        }
        log.info("Not found parameter "+key+" in configuration file");
        return null;
    }

    public String getPassword(final String key, final String defaultValue) {
        return defaultValue;
    }

    public String getPassword(final DefinedSystemParameter definedParameter) {
        final Object defaultValue = definedParameter.getDefaultValue();

        return ((defaultValue != null) ? defaultValue.toString() : null);
    }

    public Boolean getBoolean(final String key) {
        final Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            // Boolean.parseBoolean never throws: "TRUE" in any letter case gives true, and any
            // other text, including "yes" or "1", gives false.
            return Boolean.parseBoolean(properties.getProperty(key));
        }
        log.info("Not found parameter "+key+" in configuration file");
        return null;
    }

    public Boolean getBoolean(final String key, final Boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public Boolean getBoolean(final DefinedSystemParameter definedParameter) {
        // The cast requires the parameter's default to be a Boolean or null; any other type throws
        // ClassCastException.
        return (Boolean) definedParameter.getDefaultValue();
    }

    @Override
    public Long getLong(final String key) {
        final Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            // Long.parseLong throws NumberFormatException on text such as "12a" or a number beyond
            // the long range, and nothing here catches it.
            return Long.parseLong(properties.getProperty(key));
        }
        log.info("Not found parameter "+key+" in configuration file");
        return null;
    }

    public Long getLong(final String key, final Long defaultValue) {
        return defaultValue;
    }

    @Override
    public Long getLong(final DefinedSystemParameter definedParameter) {
        // The same cast rule applies: a default stored as an Integer rather than a Long throws
        // ClassCastException.
        return (Long) definedParameter.getDefaultValue();
    }

    public Double getDouble(final String key) {
        final Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            // Double.parseDouble trims surrounding whitespace but throws NumberFormatException on
            // non-numeric text, and nothing here catches it.
            return Double.parseDouble(properties.getProperty(key));
        }
        log.info("Not found parameter "+key+" in configuration file");
        return null;
    }

    public Double getDouble(final String key, final Double defaultValue) {
        return defaultValue;
    }

    public Double getDouble(final DefinedSystemParameter definedParameter) {
        return (Double) definedParameter.getDefaultValue();
    }

    public Date getDate(final String key) {
        final Properties properties = sharkHelper.getProperties();
        if (properties.containsKey(key)) {
            // A new formatter is built on each call because SimpleDateFormat keeps mutable state;
            // the stored text must begin with year-month-day digits, and DateFormat.parse ignores
            // any trailing text.
            final DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                return format.parse(properties.getProperty(key));
            } catch (final ParseException ex) {
                // A malformed date is logged as an error and yields null, the same result as a
                // missing key, so callers cannot tell the two apart.
                log.error(ex.getMessage(), ex);
                return null;
            }
        }
        log.info("Not found parameter "+key+" in configuration file");
        return null;
    }

    public Date getDate(final String key, final Date defaultValue) {
        return defaultValue;
    }

    public Date getDate(final DefinedSystemParameter definedParameter) {
        return (Date) definedParameter.getDefaultValue();
    }

    @ConstructorProperties({ "sharkHelper" })
    @Autowired
    public SimulationSystemPropertiesBeanImpl(final SharkHelper sharkHelper) {
        this.sharkHelper = sharkHelper;
    }
}
