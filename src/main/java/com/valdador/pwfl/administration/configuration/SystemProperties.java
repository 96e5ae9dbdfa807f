package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.util.SpringContext;

/**
 * Static access to the system parameters for code that is not a bean: each call goes to the
 * system properties bean of the running context.
 */
public class SystemProperties {

    private static SystemPropertiesBean bean() {
        return SpringContext.getBean(SystemPropertiesBean.class);
    }

    public static String getString(String key) {
        return bean().getString(key);
    }

    public static String getString(DefinedSystemParameter definedParameter) {
        return bean().getString(definedParameter);
    }

    public static String getPassword(DefinedSystemParameter definedParameter) {
        return bean().getPassword(definedParameter);
    }

    public static Boolean getBoolean(DefinedSystemParameter definedParameter) {
        return bean().getBoolean(definedParameter);
    }

    public static Long getLong(DefinedSystemParameter definedParameter) {
        return bean().getLong(definedParameter);
    }
}
