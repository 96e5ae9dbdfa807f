package org.enhydra.shark.plusworkflow.databasemanager;

import lombok.Builder;
import lombok.Getter;

/** Stand-in for the workflow engine: the Hibernate configuration file to use for each kind of database. */
@Builder
@Getter
public class HibernateConfigBundle {

    private final String postgresConfigPath;
    private final String oracleConfigPath;
    private final String mssqlConfigPath;
    private final String mssqlImportedConfigPath;
    private final String h2ConfigPath;
}
