package com.valdador.pwfl.workflow.simulation.delegated.config;

import lombok.Builder;
import lombok.Getter;

/**
 * All information needed for creating database.
 */
@Builder
@Getter
public class SimulationDatabaseConfig {

  /**
   * This class is in the delegated package, so one copy of these mutable statics is shared by
   * every simulation rather than duplicated per class loader.
   */
  public static String SHARK_OBJECT_ID_COLUMN = "oid";
  public static String SHARK_OBJECT_VERSION_COLUMN = "version";

  /**
   * What database driver to use.
   */
  private final String driverName;

  /**
   * What name to assign to database.
   */
  private final String databaseName;

  /**
   * JDBC connection url used to connect to database. e.g. jdbc:h2:mem:40c6bd2c-6537-4dae-9cc9-91e8831feb5d
   */
  private final String jdbcUrl;

  /**
   * Database connection username
   */
  private final String username;

  /**
   * Password for database connection
   */
  private final String password;

  /**
   * Integer fields left unset in the builder stay null rather than 0.
   */
  private final Integer size;

  private final Integer idle;

  /**
   * Maximum number of milliseconds to wait for a connection from the pool.
   */
  private final Integer connectionTimeout;

  /**
   * SQL statement executed on new connections.
   */
  private final String connectionInitSql;

  /**
   * Pool name
   */
  private final String poolName;

  /**
   * Time in milliseconds that a connection can be out of the pool
   * before a possible connection leak is reported.
   */
  private final Integer leakDetectionThreshold;

}
