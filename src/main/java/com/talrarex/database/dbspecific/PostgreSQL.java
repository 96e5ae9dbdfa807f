/*
 * Builds PostgreSQL SQL text by string concatenation for the NativeSql contract. Catalog lookups
 * against information_schema lower-case the names and pass them through literal(), because
 * PostgreSQL folds unquoted identifiers to lower case. DDL statements splice table, column and
 * sequence names in directly as identifiers. A caller asks for the part it needs and embeds or
 * runs the returned text itself.
 */
package com.talrarex.database.dbspecific;

/**
 * The SQL of PostgreSQL. Names go into the text as identifiers, or as quoted literals where the
 * catalog compares them.
 */
public class PostgreSQL implements NativeSql {

	private static String literal(String value) {
		// Doubles each single quote so the value stays one literal, e.g. O'Brien becomes
		// 'O''Brien'.
		return "'" + value.replace("'", "''") + "'";
	}

	@Override
	public String concat(String... parts) {
		// The outer parentheses keep the joined parts one operand inside a larger expression, e.g.
		// parts a and b give (a || b).
		return "(" + String.join(" || ", parts) + ")";
	}

	@Override
	public String getBooleanValue(boolean value) {
		return value ? "true" : "false";
	}

	@Override
	public String getCaseInsensitiveComparisonQueryPart(String expression) {
		return "LOWER(" + expression + ")";
	}

	@Override
	public String getTableExistsQuery(String tableName) {
		// current_schema() limits the match to the first schema on the search path, so a
		// same-named table elsewhere does not count.
		return "SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = "
				+ literal(tableName.toLowerCase());
	}

	@Override
	public String getColumnExistsQuery(String tableName, String columnName) {
		return "SELECT 1 FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = "
				+ literal(tableName.toLowerCase()) + " AND column_name = " + literal(columnName.toLowerCase());
	}

	@Override
	public String getColumnLengthQuery(String tableName, String columnName) {
		return "SELECT character_maximum_length FROM information_schema.columns WHERE table_schema = current_schema()"
				+ " AND table_name = " + literal(tableName.toLowerCase()) + " AND column_name = " + literal(columnName.toLowerCase());
	}

	/** The longest value that PostgreSQL's varchar without a length takes, in characters. */
	@Override
	public int defaultMaxColumnLength() {
		return 10485760;
	}

	@Override
	public int getVarcharLength() {
		return 4000;
	}

	@Override
	public String getRenameColumnQuery(String tableName, String oldName, String newName) {
		return "ALTER TABLE " + tableName + " RENAME COLUMN " + oldName + " TO " + newName;
	}

	@Override
	public String getCurrentTimestampInMillisecondsQueryPart() {
		// EPOCH gives seconds with a fraction; times 1000 and cast to BIGINT gives milliseconds,
		// e.g. 1.5 seconds becomes 1500.
		return "(CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT))";
	}

	@Override
	public String getLimitQuery(String query, int limit) {
		// The clause is appended as is, so the query must end where a LIMIT may follow.
		return query + " LIMIT " + limit;
	}

	@Override
	public String getNolock() {
		return "";
	}

	@Override
	public String getSequenceExistsQuery(String sequenceName) {
		return "SELECT 1 FROM information_schema.sequences WHERE sequence_schema = current_schema() AND sequence_name = "
				+ literal(sequenceName.toLowerCase());
	}

	@Override
	public String getCreateSequenceQuery(String sequenceName, int startValue, int incrementValue) {
		return "CREATE SEQUENCE " + sequenceName + " START WITH " + startValue + " INCREMENT BY " + incrementValue;
	}

	@Override
	public String getNextSequenceValueQuery(String sequenceName) {
		// nextval takes the name as text, so it is quoted here, unlike in CREATE SEQUENCE.
		return "SELECT nextval(" + literal(sequenceName) + ")";
	}

	@Override
	public boolean isNextSequenceValueQueryAProcedureCall() {
		// false: the caller runs the next-value text as an ordinary query that returns one row.
		return false;
	}

	@Override
	public String[] getCreateDocumentsClassTableQueries(String docClassId) {
		return new String[] { "CREATE TABLE pm_idx000" + docClassId + " (id BIGSERIAL PRIMARY KEY, fileid BIGINT,"
				+ " expired INTEGER NOT NULL DEFAULT 0, expiretion_date TIMESTAMP)" };
	}

	@Override
	public String[] getCreateIndicesTableQueries(String tableName, String[] columnNames, org.enhydra.shark.xpdl.elements.BasicType[] columnTypes) {
		StringBuilder query = new StringBuilder("CREATE TABLE " + tableName + " (id BIGSERIAL PRIMARY KEY, processid VARCHAR(255)");
		for (int i = 0; i < columnNames.length; i++) {
			// A null name is skipped, but its type is still read by the same position, so
			// columnTypes must line up with columnNames.
			if (columnNames[i] != null) {
				query.append(", ").append(columnNames[i]).append(' ')
						.append(com.talrarex.util.workflowData.XpdlTools.toDatabaseType(columnTypes[i].getType()));
			}
		}
		return new String[] { query.append(")").toString() };
	}

	@Override
	public String[] getColumnsToIndexForCreateIdxTable() {
		return new String[] { "processid" };
	}

	@Override
	public String[] createIndexes(String tableName, String[] columnNames) {
		String[] queries = new String[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			// Each index is named table_column, e.g. table t and column processid give index
			// t_processid.
			queries[i] = "CREATE INDEX " + tableName + "_" + columnNames[i] + " ON " + tableName + " (" + columnNames[i] + ")";
		}
		return queries;
	}

	@Override
	public String getSelectPartForAdvancedSearchContractor() {
		// Correlated on activities.id, so the outer query must name that table activities.
		// string_agg gives null when the activity has no assignment.
		return "(SELECT string_agg(contractors.resourceid, ', ' ORDER BY contractors.resourceid) FROM assignmentstable contractors"
				+ " WHERE contractors.activityid = activities.id) as taskUser ";
	}
}
