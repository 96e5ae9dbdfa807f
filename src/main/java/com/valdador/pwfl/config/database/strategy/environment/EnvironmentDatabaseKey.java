/*
 * Lists the environment variables that carry database connection, pool and thread-monitoring
 * settings; toKey turns each constant into the name of its variable.
 */
package com.valdador.pwfl.config.database.strategy.environment;

@SuppressWarnings({"checkstyle:JavadocVariable", "checkstyle:JavadocType"})
public enum EnvironmentDatabaseKey {
    HOST,
    TYPE,
    PORT,
    USERNAME,
    PASSWORD,
    NAME,
    CONNECTION_URL,

    POOL_SIZE,
    POOL_IDLE,
    POOL_CONNECTION_TIMEOUT,
    POOL_LEAK_DETECTION_THRESHOLD,
    POOL_CONNECTION_INIT_SQL,

    THREADS_MONITORING_ENABLED,
    THREADS_MONITORING_TASK_ENABLED,
    THREADS_MONITORING_TASK_DELAY,
    THREADS_MONITORING_TASK_PERIOD,
    THREADS_MONITORING_WARNINGS_DANGEROUS_PROCESS_LOCKS,
    THREADS_MONITORING_WARNINGS_REDUNDANT_SHARK_TRANSACTIONS,
    THREADS_MONITORING_WARNINGS_REDUNDANT_HIKARI_CONNECTIONS;

    // The constant's exact name gets a prefix, so POOL_SIZE reads PWFL_DB_POOL_SIZE, and renaming
    // a constant changes which variable is read.
    public String toKey() {
        return "PWFL_DB_" + this.name();
    }
}
