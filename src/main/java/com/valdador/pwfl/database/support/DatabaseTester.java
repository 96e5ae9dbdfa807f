package com.valdador.pwfl.database.support;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.util.Exceptions;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public final class DatabaseTester {
    
    /**
     * Builds a separate, unpooled DriverManagerDataSource from the given settings and tries to
     * open one connection with it.
     */
    public static boolean testDatabaseConnection(DatabaseConfig.Connection connection) {
        DriverManagerDataSource ds = new DriverManagerDataSource();
        ds.setUrl(connection.getConnectionUrl());
        ds.setUsername(connection.getUsername());
        ds.setPassword(connection.getPassword());
        ds.setDriverClassName(connection.getType().driverClassName());

        return Exceptions.safe(ds::getConnection);
    }
    
    /**
     * The constructor throws, so even reflective instantiation fails.
     */
    private DatabaseTester() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
