/*
 * Builds a database configuration from PWFL_DB_ environment variables when at least one of them
 * holds a non-blank value, and otherwise returns an empty Optional. read first probes every key,
 * then assembles the connection, pool and thread-monitoring sections. Once any key exists, host,
 * type, port and name are mandatory, while pool and monitoring values fall back to the defaults
 * supplied by DatabaseConfig. Every lookup goes through readNotRequiredEnv, so a blank value
 * always counts as unset. The result is tagged with the ENVIRONMENT strategy, and the embedded
 * database is always disabled.
 */
package com.valdador.pwfl.config.database.strategy.environment;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.database.DatabasePropertiesResolveResult;
import com.valdador.pwfl.config.database.strategy.DatabaseConfigStrategy;
import com.valdador.pwfl.database.DatabaseType;

import java.util.Optional;
import java.util.stream.Stream;

import lombok.Value;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Value
@SuppressWarnings("checkstyle:HiddenField")
public class EnvironmentDatabaseProperties implements DatabaseProperties {

    private static final Logger log = LoggerFactory.getLogger(EnvironmentDatabaseProperties.class);

    DatabaseConfig databaseConfig;

    /**
     * Read database properties from the system environment variables
     * @return optional properties
     */
    public static Optional<DatabasePropertiesResolveResult> read() {
        // Any single non-blank variable, even a pool or monitoring one, selects this source and
        // makes the mandatory connection variables required.
        if (containsAnyKey()) {
            log.info("Configuring database connection properties from system environment variables");

            // Embedded mode is set to disabled regardless of the environment, since no key
            // controls it.
            DatabaseConfig databaseConfig = DatabaseConfig.builder()
                    .connection(readConnection())
                    .pool(readPool())
                    .embedded(DatabaseConfig.Embedded.builder()
                            .enabled(false)
                            .build())
                    .threadsMonitoring(readThreadsMonitoring())
                    .build();

            EnvironmentDatabaseProperties environmentProperties = new EnvironmentDatabaseProperties(databaseConfig);

            return Optional.of(new DatabasePropertiesResolveResult(environmentProperties, DatabaseConfigStrategy.ENVIRONMENT));
        } else {
            // Reached when no PWFL_DB_ variable holds a non-blank value.
            return Optional.empty();
        }
    }

    /**
     * Every constant is checked, and a value of only spaces does not count as present.
     */
    private static boolean containsAnyKey() {
        return Stream.of(EnvironmentDatabaseKey.values())
                .map(EnvironmentDatabaseProperties::readNotRequiredEnv)
                .anyMatch(Optional::isPresent);
    }

    /**
     * Throws IllegalArgumentException when HOST, TYPE, PORT or NAME is missing or blank, and
     * NumberFormatException when PORT is not an integer. An unset username or password becomes an
     * empty string, and an unset connection URL stays null.
     */
    private static DatabaseConfig.Connection readConnection() {
        return DatabaseConfig.Connection.builder()
                .host(readEnv(EnvironmentDatabaseKey.HOST))
                .type(DatabaseType.resolve(readEnv(EnvironmentDatabaseKey.TYPE)))
                .port(Integer.parseInt(readEnv(EnvironmentDatabaseKey.PORT)))
                .username(readNotRequiredEnv(EnvironmentDatabaseKey.USERNAME).orElse(""))
                .password(readNotRequiredEnv(EnvironmentDatabaseKey.PASSWORD).orElse(""))
                .name(readEnv(EnvironmentDatabaseKey.NAME))
                .connectionUrl(readNotRequiredEnv(EnvironmentDatabaseKey.CONNECTION_URL).orElse(null))
                .build();
    }

    private static DatabaseConfig.Pool readPool() {
        // Defaults are turned into strings so the variable and the fallback go through the same
        // parse. For example, with POOL_SIZE unset the default size is printed and parsed back,
        // while a value of "abc" throws NumberFormatException instead of falling back.
        DatabaseConfig.Pool defaultPoolProperties = DatabaseConfig.Pool.getDefaultPoolProperties();

        int size = Integer.parseInt(readNotRequiredEnv(EnvironmentDatabaseKey.POOL_SIZE).orElse(defaultPoolProperties.getSize().toString()));
        int idle = Integer.parseInt(readNotRequiredEnv(EnvironmentDatabaseKey.POOL_IDLE).orElse(defaultPoolProperties.getIdle().toString()));
        int connectionTimeout = Integer.parseInt(readNotRequiredEnv(EnvironmentDatabaseKey.POOL_CONNECTION_TIMEOUT).orElse(defaultPoolProperties.getConnectionTimeout().toString()));
        int leakDetectionThreshold = Integer.parseInt(readNotRequiredEnv(EnvironmentDatabaseKey.POOL_LEAK_DETECTION_THRESHOLD).orElse(defaultPoolProperties.getLeakDetectionThreshold().toString()));
        // No default is consulted for the init SQL, so leaving it unset keeps it null.
        String connectionInitSql = readNotRequiredEnv(EnvironmentDatabaseKey.POOL_CONNECTION_INIT_SQL).orElse(null);

        return DatabaseConfig.Pool.builder()
                .size(size)
                .idle(idle)
                .connectionTimeout(connectionTimeout)
                .leakDetectionThreshold(leakDetectionThreshold)
                .connectionInitSql(connectionInitSql)
                .build();
    }

    private static DatabaseConfig.ThreadsMonitoring readThreadsMonitoring() {
        DatabaseConfig.ThreadsMonitoring defaultThreadsMonitoringProperties = DatabaseConfig.ThreadsMonitoring.getDefaultThreadsMonitoringProperties();

        return DatabaseConfig.ThreadsMonitoring.builder()
                .task(readThreadStateMonitoringTask(defaultThreadsMonitoringProperties))
                .warnings(readThreadStateMonitoringWarnings(defaultThreadsMonitoringProperties))
                .build();
    }

    private static DatabaseConfig.ThreadsMonitoring.Task readThreadStateMonitoringTask(DatabaseConfig.ThreadsMonitoring defaultThreadsMonitoringProperties) {
        // Delay and period are parsed as long, and a non-numeric value throws
        // NumberFormatException rather than using the default.
        long taskDelay = Long.parseLong(readNotRequiredEnv(EnvironmentDatabaseKey.THREADS_MONITORING_TASK_DELAY).orElse(defaultThreadsMonitoringProperties.getTask().getDelay().toString()));
        long taskPeriod = Long.parseLong(readNotRequiredEnv(EnvironmentDatabaseKey.THREADS_MONITORING_TASK_PERIOD).orElse(defaultThreadsMonitoringProperties.getTask().getPeriod().toString()));

        return DatabaseConfig.ThreadsMonitoring.Task.builder()
                .delay(taskDelay)
                .period(taskPeriod)
                .build();
    }

    private static DatabaseConfig.ThreadsMonitoring.Warnings readThreadStateMonitoringWarnings(DatabaseConfig.ThreadsMonitoring defaultThreadsMonitoringProperties) {
        // Boolean.parseBoolean never throws: any value other than a case-insensitive "true", such
        // as "yes" or "1", yields false rather than the default.
        boolean warningsDangerousProcessLocks = Boolean.parseBoolean(readNotRequiredEnv(EnvironmentDatabaseKey.THREADS_MONITORING_WARNINGS_DANGEROUS_PROCESS_LOCKS).orElse(defaultThreadsMonitoringProperties.getWarnings().getDangerousProcessLocks().toString()));
        boolean warningsRedundantSharkTransactions = Boolean.parseBoolean(readNotRequiredEnv(EnvironmentDatabaseKey.THREADS_MONITORING_WARNINGS_REDUNDANT_SHARK_TRANSACTIONS).orElse(defaultThreadsMonitoringProperties.getWarnings().getRedundantSharkTransactions().toString()));
        boolean warningsRedundantHikariConnections = Boolean.parseBoolean(readNotRequiredEnv(EnvironmentDatabaseKey.THREADS_MONITORING_WARNINGS_REDUNDANT_HIKARI_CONNECTIONS).orElse(defaultThreadsMonitoringProperties.getWarnings().getRedundantHikariConnections().toString()));

        return DatabaseConfig.ThreadsMonitoring.Warnings.builder()
                .dangerousProcessLocks(warningsDangerousProcessLocks)
                .redundantSharkTransactions(warningsRedundantSharkTransactions)
                .redundantHikariConnections(warningsRedundantHikariConnections)
                .build();
    }

    private static String readEnv(EnvironmentDatabaseKey key) {
        // The error names the full variable, for example PWFL_DB_HOST.
        return readNotRequiredEnv(key)
                .orElseThrow(() -> new IllegalArgumentException("Cannot read environment variable " + key.toKey()));
    }

    private static Optional<String> readNotRequiredEnv(EnvironmentDatabaseKey key) {
        // A null from System.getenv and a whitespace-only value both become an empty Optional.
        return Optional.ofNullable(System.getenv(key.toKey()))
                .filter(StringUtils::isNotBlank);
    }
}
