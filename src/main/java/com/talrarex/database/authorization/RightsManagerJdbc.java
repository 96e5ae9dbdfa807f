/*
 * Reads every right that one resource holds, either as a user or as a group, with a single
 * parameterised query, and builds Right objects from the rows.
 */
package com.talrarex.database.authorization;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored rights read over a plain JDBC connection, for the checks that run outside a
 * Hibernate session.
 */
public class RightsManagerJdbc {

	public static List<Right> getRights(Connection connection, String resourceId, boolean group) throws SQLException {
		List<Right> rights = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT id, rightlevel, righttype FROM righttable WHERE resourceid = ? AND isgroup = ?")) {
			statement.setString(1, resourceId);
			statement.setBoolean(2, group);
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					// The rows carry only the level and type. The resource and group flag come
					// from the arguments, because the WHERE clause matched the rows on those
					// values.
					Right right = new Right(resourceId, group, result.getString(2), result.getByte(3));
					// The id is set separately because the constructor takes none.
					right.setId(result.getLong(1));
					rights.add(right);
				}
			}
		}
		// Returns an empty list when no row matches. An SQLException propagates after both
		// resources are closed.
		return rights;
	}
}
