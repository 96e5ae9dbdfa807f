/*
 * Holds the database settings as records that the properties mapper reads and writes, one nested
 * record per namespace: connection, pool, embedded and threadsMonitoring, with task and warnings
 * nested under the last. Each record has get-prefixed accessors beside its components, and a
 * Lombok builder. Pool, ThreadsMonitoring and Warnings offer factory methods with fixed default
 * values. Connection works out its URL from its type's template when no explicit URL is set.
 */
package com.valdador.pwfl.config.database;

import com.valdador.pwfl.config.mapper.ConfigurationProperties;
import com.valdador.pwfl.database.DatabaseType;

import lombok.Builder;

/**
 * The settings of the system's database: the connection, the pool, the embedded database and the
 * monitoring of the threads that hold connections.
 */
@Builder
@ConfigurationProperties
public record DatabaseConfig(Connection connection, Pool pool, Embedded embedded, ThreadsMonitoring threadsMonitoring) {

    /**
     * The get-prefixed accessors return the record components unchanged, here and in every nested
     * record.
     */
    public Connection getConnection() {
        return connection;
    }

    public Pool getPool() {
        return pool;
    }

    public Embedded getEmbedded() {
        return embedded;
    }

    public ThreadsMonitoring getThreadsMonitoring() {
        return threadsMonitoring;
    }

    @Builder
    @ConfigurationProperties(namespace = "connection")
    public record Connection(DatabaseType type, String host, Integer port, String name, String username, String password,
                             String connectionUrl) {

        public DatabaseType getType() {
            return type;
        }

        public String getHost() {
            return host;
        }

        public Integer getPort() {
            return port;
        }

        public String getName() {
            return name;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        /**
         * The address that is set, or else the one that the type makes from host, port and name.
         */
        public String getConnectionUrl() {
            // A URL that is only whitespace counts as unset. The type then has to be non-null, and
            // its template receives this whole record to read the host, port and name from.
            return connectionUrl != null && !connectionUrl.isBlank() ? connectionUrl : type.connectionURLTemplate().create(this);
        }
    }

    @Builder
    @ConfigurationProperties(namespace = "pool")
    public record Pool(Integer size, Integer idle, Integer connectionTimeout, Integer leakDetectionThreshold, String connectionInitSql) {

        /**
         * Defaults are pool size 10, 10 idle, connection timeout 30000, leak detection threshold 0
         * and no init SQL.
         */
        public static Pool getDefaultPoolProperties() {
            return new Pool(10, 10, 30000, 0, null);
        }

        public Integer getSize() {
            return size;
        }

        public Integer getIdle() {
            return idle;
        }

        public Integer getConnectionTimeout() {
            return connectionTimeout;
        }

        public Integer getLeakDetectionThreshold() {
            return leakDetectionThreshold;
        }

        public String getConnectionInitSql() {
            return connectionInitSql;
        }
    }

    @Builder
    @ConfigurationProperties(namespace = "embedded")
    public record Embedded(Boolean enabled) {

        public Boolean getEnabled() {
            return enabled;
        }
    }

    @Builder
    @ConfigurationProperties(namespace = "threadsMonitoring")
    public record ThreadsMonitoring(Task task, Warnings warnings) {

        /**
         * Defaults are a task with delay and period both 60000, and the default warnings.
         */
        public static ThreadsMonitoring getDefaultThreadsMonitoringProperties() {
            return new ThreadsMonitoring(new Task(60000L, 60000L), Warnings.getDefaultWarningsProperties());
        }

        public Task getTask() {
            return task;
        }

        public Warnings getWarnings() {
            return warnings;
        }

        @Builder
        @ConfigurationProperties(namespace = "task")
        public record Task(Long delay, Long period) {

            public Long getDelay() {
                return delay;
            }

            public Long getPeriod() {
                return period;
            }
        }

        @Builder
        @ConfigurationProperties(namespace = "warnings")
        public record Warnings(Boolean dangerousProcessLocks, Boolean redundantSharkTransactions, Boolean redundantHikariConnections) {

            /**
             * All three warnings are switched on by default.
             */
            public static Warnings getDefaultWarningsProperties() {
                return new Warnings(true, true, true);
            }

            public Boolean getDangerousProcessLocks() {
                return dangerousProcessLocks;
            }

            public Boolean getRedundantSharkTransactions() {
                return redundantSharkTransactions;
            }

            public Boolean getRedundantHikariConnections() {
                return redundantHikariConnections;
            }
        }
    }
}
