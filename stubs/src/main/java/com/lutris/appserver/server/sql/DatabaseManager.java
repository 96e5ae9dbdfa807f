/*
 * Keeps released connections on a stack and opens new ones from the default database's Url, User
 * and Password properties when none is idle; object ids count up from the clock.
 */
package com.lutris.appserver.server.sql;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the workflow engine's data layer: hands out connections to the engine's database
 * (the DatabaseManager.DB.sharkdb.Connection.* settings) and allocates object ids.
 */
public class DatabaseManager {

    private final Properties properties;
    private final Deque<DBConnection> idle = new ArrayDeque<>();
    private final AtomicInteger active = new AtomicInteger();
    private final AtomicLong nextObjectId = new AtomicLong(System.currentTimeMillis());

    public DatabaseManager(Properties properties) {
        this.properties = properties;
    }

    public String getDefaultDB() {
        return properties.getProperty("DatabaseManager.DefaultDatabase", "sharkdb");
    }

    public int getActiveConnectionCount(String dbName) {
        return active.get();
    }

    public synchronized DBConnection allocateConnection() throws SQLException {
        DBConnection connection = idle.poll();
        if (connection == null) {
            String prefix = "DatabaseManager.DB." + getDefaultDB() + ".Connection.";
            connection = new DBConnection(this, DriverManager.getConnection(properties.getProperty(prefix + "Url"),
                    properties.getProperty(prefix + "User"), properties.getProperty(prefix + "Password")));
            connection.reset();
        }
        active.incrementAndGet();
        return connection;
    }

    synchronized void release(DBConnection connection) {
        active.decrementAndGet();
        idle.push(connection);
    }

    public ObjectId allocateObjectId() throws ObjectIdException, DatabaseManagerException {
        return new ObjectId(nextObjectId.incrementAndGet());
    }
}
