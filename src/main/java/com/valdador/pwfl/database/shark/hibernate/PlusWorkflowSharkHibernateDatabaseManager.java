/*
 * Supplies the Shark workflow engine with its database parts: a Hikari connection pool, a
 * Hibernate dialect detected through that pool, a SessionFactory, transactions, and object id and
 * counter allocation. configure must run first, because buildSessionFactory, resolveDialect and
 * hasObjectIdColumnName all read the dataSource and dialect fields it sets. In simulation mode the
 * pool comes from the Simulation instance and Hibernate loads the H2 mapping; otherwise a new pool
 * is built from SharkDataSourceConfig and the mapping is chosen by database type. Object ids and
 * counters are drawn from DODS, not from the Hibernate session.
 */
package com.valdador.pwfl.database.shark.hibernate;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.dods.SharkDataSourceConfig;
import com.valdador.pwfl.workflow.simulation.duplicated.Simulation;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Properties;

import lombok.SneakyThrows;
import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateConfigBundle;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateDatabaseManager;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateTransaction;
import org.enhydra.shark.plusworkflow.databasemanager.oid.CounterAllocatorException;
import org.enhydra.shark.plusworkflow.databasemanager.oid.ObjectIdAllocatorException;
import org.enhydra.shark.utilities.dods.DODSUtilities;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.dialect.internal.StandardDialectResolver;
import org.hibernate.engine.jdbc.dialect.spi.DatabaseMetaDataDialectResolutionInfoAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both fields stay null until configure runs and are replaced on each later call.
 */
public class PlusWorkflowSharkHibernateDatabaseManager implements
        HibernateDatabaseManager {

    private static final Logger log = LoggerFactory.getLogger(PlusWorkflowSharkHibernateDatabaseManager.class);
    private HikariDataSource dataSource;
    private Dialect dialect;

    /**
     * In simulation the pool-size property is never read. Otherwise the size defaults to "90", and
     * a non-numeric value makes parseInt throw an unchecked NumberFormatException rather than a
     * RootException. The dialect is resolved after the pool exists because resolving borrows a
     * connection from it.
     */
    @Override
    public void configure(CallbackUtilities callbackUtilities) throws RootException {
        if (SimulationUtils.isInSimulation()) {
            dataSource = Simulation.getInstance().getDataSource();
            dialect = resolveDialect();
        } else {
            String rawMaxPoolSize = callbackUtilities.getProperty("DatabaseManager.DB.sharkdb.Connection.MaxPoolSize", "90");
            int maxPoolSize = Integer.parseInt(rawMaxPoolSize);
            dataSource = createDataSourceToSystem(maxPoolSize);
            dialect = resolveDialect();
            log.info("Shark MaxPoolSize: {}",maxPoolSize);
        }
    }

    @Override
    public HikariDataSource getHikariDataSource() {
        return dataSource;
    }

    /**
     * Builds a Hibernate configuration from the mapping file that matches the current database,
     * then points it at the existing pool and dialect.
     */
    @Override
    public SessionFactory buildSessionFactory(HibernateConfigBundle configBundle) throws RootException {
        BootstrapServiceRegistryBuilder bootstrapServiceRegistryBuilder = new BootstrapServiceRegistryBuilder();
        if (SimulationUtils.isInSimulation()) {
            // In simulation, Hibernate is given this class's class loader so it looks up classes
            // and resources through it.
            bootstrapServiceRegistryBuilder.applyClassLoader(getClass().getClassLoader());
        }
        Configuration configuration = new Configuration(bootstrapServiceRegistryBuilder.build());
        if (SimulationUtils.isInSimulation()) {
            configuration.configure(configBundle.getH2ConfigPath());
        } else {
            DatabaseType databaseType = SharkDataSourceConfig.getDatabaseConfig().getConnection().getType();
            // Only PostgreSQL, Oracle and MSSQL are mapped; any other type throws RootException.
            // For MSSQL, an objectid column in usertable selects the imported mapping, otherwise
            // the standard one.
            switch (databaseType) {
                case PostgreSQL:
                    configuration.configure(configBundle.getPostgresConfigPath());
                    break;
                case Oracle:
                    configuration.configure(configBundle.getOracleConfigPath());
                    break;
                case MSSQL:
                    if (hasObjectIdColumnName())
                        configuration.configure(configBundle.getMssqlImportedConfigPath());
                    else
                        configuration.configure(configBundle.getMssqlConfigPath());
                    break;
                default:
                    throw new RootException(
                            "Failed to build session factory due to " +
                                    "unknown database: " + databaseType);
            }
        }

        // Setting the datasource property makes Hibernate use the Hikari pool instead of opening
        // its own connections, and these entries replace any values from the mapping file.
        // Properties rejects null values, so configure must have run first.
        Properties properties = configuration.getProperties();
        properties.put("hibernate.connection.datasource", getHikariDataSource());
        properties.put("hibernate.dialect", dialect);
        return configuration.buildSessionFactory();

    }


    /**
     * Opens a session, then begins a transaction on it; the two are returned together in a
     * HibernateTransaction.
     */
    @Override
    public HibernateTransaction createHibernateTransaction(SessionFactory sessionFactory) throws TransactionException {
        Session session;
        try {
            session = sessionFactory.openSession();
        } catch (Exception e) {
            throw new TransactionException("Failed to create hibernate shark session", e);
        }

        try {
            Transaction transaction = session.beginTransaction();
            return new HibernateTransaction(session, transaction);
        } catch (Exception e) {
            // If beginning fails, the session is closed when still open, so a failed transaction
            // does not leave it behind.
            try {
                if (session.isOpen())
                    session.close();
            } catch (Exception sessionClosingException) {
                // When closing also fails, the close failure becomes the cause and the begin
                // failure is attached as suppressed, so both reach the caller.
                TransactionException dodsException = new TransactionException("Could not close session after failing to create hibernate shark transaction", sessionClosingException);
                dodsException.addSuppressed(e);
                throw dodsException;
            }
            throw new TransactionException("Failed to create hibernate shark transaction", e);
        }
    }

    @Override
    public BigDecimal allocateObjectId() throws ObjectIdAllocatorException {
        try {
            // Any failure, checked or not, is rethrown as ObjectIdAllocatorException.
            return DODS.getDatabaseManager().allocateObjectId().toBigDecimal();
        } catch (Exception e) {
            throw new ObjectIdAllocatorException("Failed to generate object id", e);
        }
    }

    @Override
    public BigDecimal allocateNextXpdlDataCnt() throws CounterAllocatorException {
        return allocateNextCounter("_xpdldata_");
    }

    @Override
    public BigDecimal allocateNextXpdlHistoryDataCnt() throws CounterAllocatorException {
        return allocateNextCounter("_xpdlhistorydata_");
    }

    /**
     * Each counter is keyed by name, "_xpdldata_" or "_xpdlhistorydata_", and any failure is
     * rethrown with that name in the message.
     */
    private BigDecimal allocateNextCounter(String counterName) throws CounterAllocatorException {
        try {
            return DODSUtilities.getNext(counterName);
        } catch (Exception e) {
            throw new CounterAllocatorException(String.format("Failed to generate next counter for name %s", counterName), e);
        }
    }

    /**
     * Borrows one connection, hands its JDBC metadata to Hibernate's standard resolver and returns
     * the connection to the pool on exit. SneakyThrows lets an SQLException escape unchecked out
     * of configure.
     */
    @SneakyThrows
    private Dialect resolveDialect() {
        try (Connection connection = dataSource.getConnection()) {
            Dialect dialect = new StandardDialectResolver()
                    .resolveDialect(
                            new DatabaseMetaDataDialectResolutionInfoAdapter(
                                    connection.getMetaData()
                            )
                    );
            log.info("Using hibernate dialect in shark {}", dialect);
            return dialect;
        }
    }

    /**
     * Driver class, credentials and JDBC URL come from the connection section, and timeout,
     * minimum idle, init SQL and leak detection from the pool section. The maximum size comes from
     * the argument, not from the pool section. Creating a HikariDataSource from a config starts
     * the pool at once.
     */
    private HikariDataSource createDataSourceToSystem(int maxPoolSize) {
        final DatabaseConfig databaseConfig = SharkDataSourceConfig.getDatabaseConfig();

        HikariConfig hikariConfig = new HikariConfig();

        DatabaseConfig.Connection connectionConfig = databaseConfig.connection();
        hikariConfig.setDriverClassName(connectionConfig.getType().driverClassName());
        hikariConfig.setUsername(connectionConfig.getUsername());
        hikariConfig.setPassword(connectionConfig.getPassword());
        hikariConfig.setJdbcUrl(connectionConfig.getConnectionUrl());

        DatabaseConfig.Pool poolConfig = databaseConfig.pool();
        hikariConfig.setConnectionTimeout(poolConfig.getConnectionTimeout());
        hikariConfig.setMaximumPoolSize(maxPoolSize);
        hikariConfig.setMinimumIdle(poolConfig.getIdle());
        hikariConfig.setConnectionInitSql(poolConfig.getConnectionInitSql());
        hikariConfig.setPoolName("PlusWorkflow Shark Pool");

        hikariConfig.setLeakDetectionThreshold(poolConfig.getLeakDetectionThreshold());

        return new HikariDataSource(hikariConfig);
    }

    /**
     * Scans the columns of usertable with null catalog and schema, so every schema is searched,
     * and matches "objectid" in any letter case. Any exception, even failing to get a connection,
     * gives false, which makes MSSQL fall back to the standard mapping.
     */
    private boolean hasObjectIdColumnName() {
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            try (ResultSet resultSet = databaseMetaData.getColumns(null, null, "usertable", null)) {
                while (resultSet.next()) {
                    String columnName = resultSet.getString("COLUMN_NAME");
                    if ("objectid".equalsIgnoreCase(columnName)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

}
