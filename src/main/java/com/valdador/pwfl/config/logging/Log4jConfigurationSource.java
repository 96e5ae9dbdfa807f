package com.valdador.pwfl.config.logging;

/**
 * Reports which source Log4jConfigurer used; a file in the home directory takes precedence over
 * web.xml.
 */
public enum Log4jConfigurationSource {

    /**
     * Configuration is read from log4j.xml file in Home Directory.
     */
    HOME_DIRECTORY,

    /**
     * Configuration is read from log4jConfigLocation set in web.xml.
     */
    WEB_XML,

    /**
     * Configuration is read from the log4j2-prod.xml file on the classpath.
     */
    DEFAULT_XML
}
