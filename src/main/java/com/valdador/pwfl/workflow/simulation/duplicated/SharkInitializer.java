/*
 * Prepares the embedded workflow engine for a Simulation. It runs the bundled H2 schema script
 * against the simulation's pooled data source. It then loads the default engine properties from
 * the classpath, overlays the simulation's database settings, directory paths and fixed engine
 * class names, and hands the result to Shark.configure. A final statement relaxes H2 keywords. The
 * only state is the Simulation passed in, whose data source and config must already exist. SQL
 * failures surface as SimulationException.
 */
package com.valdador.pwfl.workflow.simulation.duplicated;

import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationDatabaseConfig;
import com.valdador.pwfl.workflow.simulation.duplicated.exception.SimulationException;
import com.valdador.pwfl.workflow.simulation.duplicated.shark.SimulationAssignmentManager;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import lombok.SneakyThrows;
import org.enhydra.shark.Shark;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;

public class SharkInitializer {

    static {
        SimulationUtils.assertIsInSimulation();
    }

    private final Simulation simulation;

    public SharkInitializer(Simulation simulation) {
        this.simulation = simulation;
    }

    /**
     * Order matters: the schema script runs before Shark.configure receives the properties, and
     * the keyword statement runs after both.
     */
    public void initialize() {
        setupDatabase();
        setupShark();

        // H2 command that lets KEY and VALUE be used as plain identifiers instead of reserved
        // words.
        String nonKeywordsCommand = "SET NON_KEYWORDS KEY, VALUE";
        try (Connection connection = simulation.getDataSource().getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(nonKeywordsCommand);
        } catch (SQLException e) {
            throw new SimulationException(String.format("Failed to execute [%s] command on H2 database", nonKeywordsCommand), e);
        }
    }

    private void setupDatabase() {
        // Resolved through this class's class loader; a missing script stops initialization before
        // any connection is opened.
        URL initSqlResource = getClass().getClassLoader().getResource("shark-simulation/init-sql/create_db_h2.sql");
        if (initSqlResource == null) {
            throw new SimulationException("Could not find database initialization script");
        }
        try (Connection connection = simulation.getDataSource().getConnection()) {

            ScriptUtils.executeSqlScript(connection, new UrlResource(initSqlResource));

        } catch (SQLException e) {
            throw new SimulationException("Could not open connection to shark simulation database", e);
        }
    }

    /**
     * SneakyThrows lets the IOException from loading the properties escape without a throws
     * clause.
     */
    @SneakyThrows
    private void setupShark() {
        // loadAllProperties merges every classpath resource with this name into one Properties
        // object.
        Properties sharkConf = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");

        SimulationDatabaseConfig databaseConfig = simulation.getConfig().getDatabaseConfig();
        set(sharkConf, "DatabaseManager.DB.sharkdb.JdbcDriver", databaseConfig.getDriverName());
        set(sharkConf, "DatabaseManager.DB.sharkdb.Connection.Url", databaseConfig.getJdbcUrl());
        set(sharkConf, "DatabaseManager.DB.sharkdb.dbName", null);
        set(sharkConf, "DatabaseManager.DB.DatabaseName", databaseConfig.getDatabaseName());
        set(sharkConf, "DatabaseManager.ObjectIdColumnName", null);
        set(sharkConf, "DatabaseManager.VersionColumnName", null);
        set(sharkConf, "DatabaseManager.DB.sharkdb.Connection.User", databaseConfig.getUsername());
        set(sharkConf, "DatabaseManager.DB.sharkdb.Connection.Password", databaseConfig.getPassword());

        overwriteSharkRootDirProp(sharkConf);

        // The XPDL folder under the base path becomes the external package repository, e.g. base
        // /tmp/sim gives /tmp/sim/XPDL.
        File externalPackagesRepositoryFile = simulation.getConfig().getBasePath().resolve("XPDL").toFile();

        sharkConf.put("EXTERNAL_PACKAGES_REPOSITORY", externalPackagesRepositoryFile.getAbsolutePath());
        sharkConf.put("AssignmentManagerClassName", SimulationAssignmentManager.class.getName());
        sharkConf.put("EventAuditManagerClassName", "com.valdador.pwfl.workflow.simulation.duplicated.shark" + "" + "" +
                ".SimulationEmailNotificationManager");
        sharkConf.put("XMLInterfaceClassName", "com.valdador.pwfl.xpdl.PlusworkflowXmlInterface");
        sharkConf.put("DatabaseManagerClassName", "com.valdador.pwfl.database.shark.hibernate.PlusWorkflowSharkHibernateDatabaseManager");
        // Fixed limits, set after the defaults were loaded so they override any values from the
        // file.
        sharkConf.put("DatabaseManager.DB.sharkdb.Connection.MaxPoolSize", "6");
        sharkConf.put("DODSExtendedUserTransactionFactory.maxTransactionCount", "2");
        sharkConf.put("DODSExtendedTransactionFactory.maxTransactionCount", "2");
        Shark.configure(sharkConf);
    }

    /**
     * Sets name to value, or deletes name when value is null, because Properties rejects null
     * values.
     */
    private static void set(Properties props, String name, String value) {
        if (value != null) {
            props.setProperty(name, value);
        } else {
            props.remove(name);
        }
    }

    /**
     * Points RootDirectoryPath at the config folder under the base path, e.g. /tmp/sim/config.
     * Only the parent of PlusWorkflow.conf is used, so the file itself need not exist. If
     * canonicalizing fails, the absolute path is used.
     */
    private void overwriteSharkRootDirProp(Properties sharkProperties) {
        File sharkConf = simulation.getConfig()
                .getBasePath().resolve("config").resolve("PlusWorkflow.conf").toFile();
        try {
            sharkProperties.put("RootDirectoryPath", sharkConf.getParentFile().getCanonicalPath());
        } catch (Exception ex) {
            sharkProperties.put("RootDirectoryPath", sharkConf.getParentFile().getAbsolutePath());
        }
    }

}
