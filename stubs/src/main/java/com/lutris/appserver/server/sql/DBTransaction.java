package com.lutris.appserver.server.sql;

/** Stand-in for the workflow engine's data layer: the database transaction under an engine transaction. */
public interface DBTransaction {
}
