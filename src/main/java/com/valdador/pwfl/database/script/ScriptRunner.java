/*
 * Runs SQL through a JdbcTemplate over the given DataSource: it can create a database by name,
 * load the schema script, or run any classpath script. Scripts are looked up under
 * "scripts/<databaseType>/". The database type is read from Configuration once, when the class
 * initializes, so that configuration must be ready before the class is first used. Each script
 * file is read whole and sent in one execute call, and blank files are skipped.
 */
package com.valdador.pwfl.database.script;

import com.valdador.pwfl.tenancy.config.Configuration;

import java.io.InputStream;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Klasa do ładowania schematu do bazy danych
 */
public class ScriptRunner
{
    private static final String DB_SCHEMA_FILENAME = "db_schema.sql";

    /**
     * Computed once in static initialisation; a later change of database type is not picked up.
     */
    private static final String BASE_PATH = getBasePath();

    private JdbcTemplate jdbcTemplate;

    public static ScriptRunner forDataSource(DataSource dataSource)
    {
        return new ScriptRunner(dataSource);
    }

    private ScriptRunner(DataSource dataSource)
    {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    private static String getBasePath()
    {
        String databaseType = Configuration.getInstance().getDatabaseType();
        return buildBasePathForDatabase(databaseType);
    }

    private static String buildBasePathForDatabase(String databaseType)
    {
        return "scripts/" + databaseType + "/";
    }

    /**
     * For example, the name my"db produces the statement create database "my""db".
     */
    public void createDatabase(String databaseName)
    {
        // quotes inside a quoted identifier are escaped by doubling them
        execute("create database \"" + StringUtils.replace(databaseName, "\"", "\"\"") + "\"");
    }

    public void loadDatabaseSchema()
    {
        executeScriptFromFile(DB_SCHEMA_FILENAME);
    }

    public void executeScriptFromFile(String relativeFilePath)
    {
        String script = readScriptFromFile(relativeFilePath);
        // Empty or whitespace-only scripts are skipped. A missing file has already thrown by this
        // point.
        if (StringUtils.isNotBlank(script))
        {
            execute(script);
        }
    }

    public void execute(String script)
    {
        // The whole text is sent as one statement call, so whether a multi-statement script runs
        // depends on the JDBC driver.
        jdbcTemplate.execute(script);
    }

    private String readScriptFromFile(String relativeFilePath)
    {
        InputStream is = null;

        try
        {
            String pathToFile = getFullPathToFile(relativeFilePath);
            is = getFileAsStream(pathToFile);
            return getScriptFromStream(is);
        }
        finally
        {
            // closeQuietly accepts null, which covers the case where the resource lookup threw
            // before a stream was assigned.
            IOUtils.closeQuietly(is);
        }
    }

    private String getFullPathToFile(String relativeFilePath)
    {
        return BASE_PATH + relativeFilePath;
    }

    private InputStream getFileAsStream(String pathToFile)
    {
        // getResourceAsStream returns null for a missing resource, which is turned into an
        // unchecked exception naming the path.
        InputStream is = ScriptRunner.class.getClassLoader().getResourceAsStream(pathToFile);
        if (is == null)
        {
            throw new RuntimeException("Nie znaleziono skryptu: " + pathToFile);
        }
        return is;
    }

    private String getScriptFromStream(InputStream is)
    {
        try
        {
            // IOUtils.toString without a charset decodes with the platform default encoding.
            return IOUtils.toString(is);
        }
        catch (Exception e)
        {
            // The checked IOException is wrapped so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
