package com.lutris.appserver.server.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Stand-in for the workflow engine's data layer: a pooled JDBC connection of a database manager. */
public class DBConnection {

    private final DatabaseManager manager;
    private final Connection connection;

    DBConnection(DatabaseManager manager, Connection connection) {
        this.manager = manager;
        this.connection = connection;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public void commit() throws SQLException {
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    /** Ends what the last user of the connection left open, so that it can go back to the pool. */
    public void reset() throws SQLException {
        if (!connection.getAutoCommit()) {
            connection.rollback();
        }
        connection.setAutoCommit(false);
    }

    public void release() {
        manager.release(this);
    }
}
