package com.lutris.appserver.server.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Stand-in for the workflow engine's data layer: a data object that writes itself through SQL. */
public abstract class CoreDO {

    public abstract ObjectId get_OId();

    public abstract void set_OId(ObjectId objectId);

    public abstract void dumpData(boolean incrementVersion);

    public abstract PreparedStatement getInsertStatement(DBConnection connection) throws SQLException;

    public abstract PreparedStatement getUpdateStatement(DBConnection connection) throws SQLException;

    public abstract PreparedStatement getDeleteStatement(DBConnection connection) throws SQLException;
}
