/*
 * The constructor runs the report's SQL once on the program's database and reads only its column
 * labels. save then writes the name, user, source and SQL into an existing saved-view row found by
 * viewId. populate turns the labels into report variable forms. All three work from the columns
 * and values fixed when the object was built.
 */
package com.talrarex.util.reports.view;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.ReportVariableForm;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The view of an SQL report: its query, run on the program's database to learn its columns, and
 * kept as the values of the report's saved view (source "sql").
 */
public class _SQLView implements View {

	public static final String SOURCE = "sql";

	private final String sql;
	private final String user;
	private final long viewId;
	/**
	 * Column labels in query order.
	 */
	private final List<String> columns = new ArrayList<>();

	public _SQLView(String sql, String user, long viewId) throws SQLException {
		this.sql = sql;
		this.user = user;
		this.viewId = viewId;
		Connection connection = DBUtils.connectToDB();
		try (Statement statement = connection.createStatement()) {
			// Only the metadata is needed, so at most one row is fetched.
			statement.setMaxRows(1);
			try (ResultSet result = statement.executeQuery(sql)) {
				ResultSetMetaData meta = result.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// The label is the column's alias where the query gives one.
					columns.add(meta.getColumnLabel(i));
				}
			}
		} finally {
			// The connection is closed even when the query fails, and the SQLException then leaves
			// the constructor.
			DBUtils.closeConnection(connection);
		}
	}

	@Override
	public void save(String name) throws SQLException {
		// The row must already exist: the loaded entity is changed in place, and no new view is
		// created.
		boolean saved = TransactionWrapper.get().doInHibernateTransaction(session -> {
			UserSearchViewTable view = session.get(UserSearchViewTable.class, viewId);
			if (view == null) {
				return false;
			}
			view.setViewName(name);
			view.setUserName(user);
			view.setSource(SOURCE);
			view.setValues(sql);
			return true;
		});
		if (!saved) {
			// A missing row is reported as an SQLException.
			throw new SQLException("There is no view of the report in database (id = " + viewId + ")");
		}
	}

	@Override
	public int size() {
		return columns.size();
	}

	@Override
	public void populate(ReportVariableForm[] variables) {
		// Stops at the shorter of the two, so 5 columns and 3 forms fill 3 forms and leave the
		// rest of any longer array untouched.
		for (int i = 0; i < columns.size() && i < variables.length; i++) {
			ReportVariableForm variable = new ReportVariableForm();
			variable.setName(columns.get(i));
			variable.setViewname(columns.get(i));
			// Positions count from 0.
			variable.setPosition(String.valueOf(i));
			variable.setActive("on");
			variables[i] = variable;
		}
	}
}
