package com.talrarex.CUF.util.extension;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The program's own database over plain JDBC, under the name that the tools import: connect,
 * distconnect and the queries with results are those of com.talrarex.Integrations.InternalDataBase;
 * this adds the statement without a result.
 */
public class InternalDataBase extends com.talrarex.Integrations.InternalDataBase {

	public static void executeNoResultQuery(Connection con, String query) throws SQLException {
		try (Statement statement = con.createStatement()) {
			statement.execute(query);
		}
	}
}
