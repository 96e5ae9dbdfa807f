package com.talrarex.util.reports.sqlquery;

import java.util.ArrayList;

/**
 * The processes and their variables, as the SQL reports see them.
 */
public interface Variables {

	ArrayList<String> processIDs(String variableID);

	String tableName(String processID);

	ArrayList<String> variableIDs(String processID);

	ArrayList<String> tableNames(String variableID);
}
