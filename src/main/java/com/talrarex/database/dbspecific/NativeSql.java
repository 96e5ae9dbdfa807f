package com.talrarex.database.dbspecific;

/**
 * The pieces of SQL that differ from one database to another.
 */
public interface NativeSql {

	String concat(String... parts);

	String getBooleanValue(boolean value);

	/** The expression in a form that compares without regard to case. */
	String getCaseInsensitiveComparisonQueryPart(String expression);

	/** A query that gives a row where the table exists. */
	String getTableExistsQuery(String tableName);

	/** A query that gives a row where the table has the column. */
	String getColumnExistsQuery(String tableName, String columnName);

	/** A query that gives the column's maximum length, or null where it has none. */
	String getColumnLengthQuery(String tableName, String columnName);

	int defaultMaxColumnLength();

	int getVarcharLength();

	String getRenameColumnQuery(String tableName, String oldName, String newName);

	String getCurrentTimestampInMillisecondsQueryPart();

	String getLimitQuery(String query, int limit);

	/** Empty where the database reads without locks anyway. */
	String getNolock();

	String getSequenceExistsQuery(String sequenceName);

	String getCreateSequenceQuery(String sequenceName, int startValue, int incrementValue);

	String getNextSequenceValueQuery(String sequenceName);

	boolean isNextSequenceValueQueryAProcedureCall();

	/**
	 * The statements that create the index table of a document class (pm_idx000 + its id): the
	 * document's id, its file, whether and when it expires; each index adds its column later.
	 */
	String[] getCreateDocumentsClassTableQueries(String docClassId);

	/**
	 * The statements that create the index table of a process definition: its row id, the process's
	 * id and a column for each of its variables, of the type that XpdlTools.toDatabaseType gives.
	 */
	String[] getCreateIndicesTableQueries(String tableName, String[] columnNames, org.enhydra.shark.xpdl.elements.BasicType[] columnTypes);

	/** The columns of a process index table that get a database index. */
	String[] getColumnsToIndexForCreateIdxTable();

	/** The statements that create a database index on each of the table's columns. */
	String[] createIndexes(String tableName, String[] columnNames);

	/**
	 * The select part that gives, as taskUser, every user to whom the activity of the row is
	 * assigned, in one text.
	 */
	String getSelectPartForAdvancedSearchContractor();
}
