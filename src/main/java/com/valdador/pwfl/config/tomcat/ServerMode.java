package com.valdador.pwfl.config.tomcat;

/**
 * The part a server plays among the nodes: only the master runs the scheduled tasks.
 */
public enum ServerMode {
    MASTER, SLAVE
}
