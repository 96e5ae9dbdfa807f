package com.talrarex.util.reports.view;

import com.talrarex.struts.form.ReportVariableForm;

import java.sql.SQLException;

/**
 * The view that a report is based on, as ReportSaver stores it and fills the report form's
 * variables from its columns.
 */
public interface View {

	/**
	 * Stores the view under the report's name.
	 */
	void save(String name) throws SQLException;

	/**
	 * The number of its columns.
	 */
	int size();

	/**
	 * Fills the forms, one a column, in the columns' order.
	 */
	void populate(ReportVariableForm[] variables);
}
