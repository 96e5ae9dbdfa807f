/*
 * Provides database helpers for the workflow layer: it opens and closes JDBC connections, creates
 * a per-process indices table from a workflow process's data fields, and builds SQL WHERE
 * fragments from search-form input. Search input flows from CreatWhereStatement or
 * createWhereStatement into buildPartialQuery or getExactSearchQueryPart, then into the comparison
 * and conjunction builders, which double single quotes and let the native database implementation
 * wrap both sides for case-insensitive matching. searchCriteriaForLike and valueForLike turn * and
 * ? into % and _ and, when exact search is off, surround the pattern with %. Many helpers read the
 * EXACT_SEARCH system property on every call. Process-type lookups use Hibernate sessions and
 * create a record named "pm_idx_" plus the process id when none is found.
 */
package com.valdador.pwfl.database;

import com.talrarex.database.ActionTable;
import com.talrarex.database.ProcessTypesTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;

public class DBUtils {

	public static Logger log = Logger.getLogger(DBUtils.class);
	
	/**
	 * Shared static flag read by connectToDB: setDateFormat runs on SQL Server connections only
	 * while this is false, and setDateFormat itself assigns false after a successful execute.
	 */
	public static boolean bSetMSSQLDate = false;
	
	/**
	 * Returns true only when a non-null, open connection was closed without error; a null
	 * connection, an already closed one, or an exception from close each logs and returns false,
	 * so a possibly-null connection can be passed from a finally block.
	 */
	public static boolean closeConnection(Connection connection) {
		log.debug("Probuje zamknac polaczenie z baza danych...");
		if (connection == null) {
			log.warn("Polaczenie, ktore mialo byc zamkniete, jest null'em.");
			return false;
		}
		try {
			if (connection.isClosed()) {
				log.warn("Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete.");
				return false;
			}
			connection.close();
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Takes a new connection from the DataSourceFactory data source and returns it, or returns
	 * null after logging on any failure; the caller owns the connection and must close it, for
	 * example with closeConnection.
	 */
	public static Connection connectToDB() {
		log.trace("Pr\u00f3buj\u0119 uzyska\u0107 po\u0142\u0105czenie do bazy danych...");
		Connection con = null;
		try {
			DataSource dataSource = DataSourceFactory.getDataSource();
			con = dataSource.getConnection();
			// Throwing here sends a closed connection into the single catch below, so the caller
			// gets null rather than an unusable connection.
			if (con.isClosed()) {
				throw new Exception("Uzyskane po\u0142\u0105czenie jest zamkni\u0119te.");
			}
			
			// All three SQL Server vendor values share one branch, because "set dateformat" on SQL
			// Server applies to a session and so must be run on this connection.
			switch (HibernateUtil.getDatabaseVendor()) {
				case MicrosoftSQLServer:
				case MicrosoftSQLServer2005:
				case MicrosoftSQLServer2008:
					if (!bSetMSSQLDate) {
						setDateFormat(con);
					}
					log.trace("Pomy\u015blnie po\u0142\u0105czono z baz\u0105: Microsoft SQL Server");
					break;
				default:
					log.trace("Pomy\u015blnie po\u0142\u0105czono z baz\u0105: " + HibernateUtil.getDatabaseVendor());
					break;
			}
			return con;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Runs "set dateformat ymd" on the given connection so that SQL Server reads date literals in
	 * year-month-day order; it returns false after logging if that fails. Only the statement is
	 * closed in finally, and the connection stays open for the caller.
	 */
	public static boolean setDateFormat(Connection con) {
		String sQuerry = "set dateformat ymd";
		Statement st = null;
		try {
			st = con.createStatement();
			log.debug("Querry: " + sQuerry);
			st.execute(sQuerry);
			bSetMSSQLDate = false;
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException sqle) {
				log.error(sqle.getMessage(), sqle);
			}
		}
	}
	
	/**
	 * Builds parallel arrays of column names and basic types from the process's data fields, then
	 * runs the vendor-specific create and index statements on the session's own JDBC connection
	 * through doWork. Unlike the overload below, no SQLException is caught here, and the
	 * connection belongs to the session, so it is not closed.
	 */
	public static void createIndecesTable(org.enhydra.shark.xpdl.elements.Package pack, String processDefId,
			String sIndecesTable, Session session) {
		log.trace("********* CreateIndecesTable **********");
		WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);
		DataFields dataFields = workflowProcess.getDataFields();
		String[] columnNames = new String[dataFields.size()];
		BasicType[] columnTypes = new BasicType[dataFields.size()];
		// Index i of both arrays describes the same data field; a null entry leaves null in both
		// arrays at that index, so the two stay aligned.
		for (int i = 0; i < dataFields.size(); i++) {
			DataField dataField = (DataField) dataFields.get(i);
			if (dataField != null) {
				columnNames[i] = dataField.getId();
				columnTypes[i] = dataField.getDataType().getDataTypes().getBasicType();
			}
		}
		
		session.doWork(new Work() {
			public void execute(Connection connection) throws SQLException {
				// Try-with-resources closes only the statement; the connection stays under the
				// session's control.
				try (Statement statement = connection.createStatement()) {
				String[] batchQueries = NativeDatabase.getImplementation()
						.getCreateIndicesTableQueries(sIndecesTable, columnNames, columnTypes);
				String[] indexQueries = NativeDatabase.getImplementation()
						.createIndexes(sIndecesTable, NativeDatabase.getImplementation().getColumnsToIndexForCreateIdxTable());
				
				// When the vendor returns more than one create statement, those statements and all
				// index statements are sent as one batch; with a single create statement, only
				// that statement runs and indexQueries is not executed.
				if (batchQueries.length > 1) {
					for (String createQuery : batchQueries) {
						statement.addBatch(createQuery);
						log.info("Query: " + createQuery);
					}
					for (String indexQuery : indexQueries) {
						statement.addBatch(indexQuery);
						log.info("IndexQuery " + indexQuery);
					}
					statement.executeBatch();
				} else {
					// This branch reads the first element, so an empty array from the
					// implementation would throw here.
					log.info("Query: " + batchQueries[0]);
					statement.executeUpdate(batchQueries[0]);
				}
				}
			}
		});
	}
	
	/**
	 * Works like the session overload but opens its own connection with connectToDB. It returns
	 * false when no connection is available or when a SQLException occurs, and true otherwise.
	 * Only SQLException is caught; other exceptions propagate after the finally block has closed
	 * the statement and connection.
	 */
	public static boolean createIndecesTable(org.enhydra.shark.xpdl.elements.Package pack, String processDefId,
			String sIndecesTable) {
		log.trace("********* CreateIndecesTable **********");
		WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);
		DataFields dataFields = workflowProcess.getDataFields();
		String[] columnNames = new String[dataFields.size()];
		BasicType[] columnTypes = new BasicType[dataFields.size()];
		for (int i = 0; i < dataFields.size(); i++) {
			DataField dataField = (DataField) dataFields.get(i);
			if (dataField != null) {
				columnNames[i] = dataField.getId();
				columnTypes[i] = dataField.getDataType().getDataTypes().getBasicType();
			}
		}
		
		Connection connection = null;
		Statement statement = null;
		try {
			connection = connectToDB();
			// Returning from inside the try still runs the finally block, where closeConnection
			// logs a warning for the null connection and returns.
			if (connection == null) {
				return false;
			}
			statement = connection.createStatement();
			String[] batchQueries = NativeDatabase.getImplementation()
					.getCreateIndicesTableQueries(sIndecesTable, columnNames, columnTypes);
			String[] indexQueries = NativeDatabase.getImplementation()
					.createIndexes(sIndecesTable, NativeDatabase.getImplementation().getColumnsToIndexForCreateIdxTable());
			
			if (batchQueries.length > 1) {
				for (String createQuery : batchQueries) {
					statement.addBatch(createQuery);
					log.info("Query: " + createQuery);
				}
				for (String indexQuery : indexQueries) {
					statement.addBatch(indexQuery);
					log.info("IndexQuery " + indexQuery);
				}
				statement.executeBatch();
			} else {
				log.info("Query: " + batchQueries[0]);
				statement.executeUpdate(batchQueries[0]);
			}
			return true;
		} catch (SQLException sqle) {
			log.error(sqle.getMessage(), sqle);
			return false;
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException sqle) {
				log.error(sqle.getMessage(), sqle);
			}
			closeConnection(connection);
		}
	}
	
	/**
	 * <b>Warunki połączone alternatywą</b>
	 * Znak ; rozdziela alternatywne wartości pola, łączone operatorem OR.
	 * <br /> Np. warunek:
	 * <br /> a;b;c
	 * <br /> przy wyszukiwaniu ścisłym daje warunek WHERE
	 * <br /><i>variableName</i> = 'a' OR <i>variableName</i> = 'b' OR <i>variableName</i> = 'c'
	 * <br /> (wariant z wyrażeniami <i>LIKE</i> działa analogicznie)
	 * 
	 * <br>
	 * <br>
	 * <b>Wykluczenie</b>
	 * Wykrzyknik przed wartością wyklucza ją z wyników. Wartości wykluczone są łączone operatorem AND
	 * i dołączane operatorem AND do wartości alternatywnych.
	 */
	public static String CreatWhereStatement(String sQuerry,
			String variableName, String formValue, boolean isUpperCase) {
		// Passes forceExactSearch as false, so the EXACT_SEARCH system property decides whether
		// matching is exact.
		return createWhereStatement(sQuerry, variableName, formValue, isUpperCase, false);
	}
	
	/**
	 * Appends " and " plus a condition built from formValue to sQuerry. Values containing ';' go
	 * through buildPartialQuery. Without ';', exact search with no wildcard gives a plain = or !=
	 * comparison; otherwise getExactSearchQueryPart builds a LIKE pattern or a quoted equality.
	 * forceExactSearch is unboxed in the next line, so passing null throws a NullPointerException.
	 */
	public static String createWhereStatement(String sQuerry,
			String variableName, String formValue, boolean isUpperCase, Boolean forceExactSearch) {
		String newQuerryPart = "";
		
		boolean exactSearch = forceExactSearch ? true : SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);
		
		if (formValue == null) {
			formValue = "";
		}
		
		// For a null or empty formValue the new part stays "", and because every string contains
		// "", the check at the end returns sQuerry unchanged.
		if (formValue.compareToIgnoreCase("") != 0) {
			
			//wykluczenie oraz alternatywa wartości rozdzielonych średnikiem
			if (formValue.contains(";")) {
				
				//podział na pojedyncze wartości
				List<String> valuesList = Arrays.asList(formValue.split(";"));
				
				List<String> positiveValuesList = new ArrayList<String>();
				List<String> negativeValuesList = new ArrayList<String>();
				
				//podział na warunki TAK i NIE
				for (String value: valuesList) {
					if (value.startsWith("!")) {
						negativeValuesList.add(value);
					} else {
						positiveValuesList.add(value);
					}
				}
				
				// Positive and "!" values are built separately and joined with AND only when both
				// kinds are present; for example "a;b;!c" gives "( ( a OR b ) AND ( NOT c ) )" in
				// shape. If every value is of one kind, the whole list goes to a single
				// buildPartialQuery call, which chooses the joiner per item.
				if (!positiveValuesList.isEmpty() && !negativeValuesList.isEmpty()) {	
					StringBuilder positiveValuesQueryPart = buildPartialQuery(variableName, isUpperCase, exactSearch, positiveValuesList);					
				
					StringBuilder negativeValuesQueryPart = buildPartialQuery(variableName, isUpperCase, exactSearch, negativeValuesList);
					
					newQuerryPart = "( ( " + positiveValuesQueryPart.toString() + " ) AND  ( " + negativeValuesQueryPart.toString() + " ) )";
				} else {					
					StringBuilder partOfQuery = buildPartialQuery(variableName, isUpperCase, exactSearch, valuesList);
					
					newQuerryPart = "( " + partOfQuery.toString() + " ) ";
				}
				
			} else if ( exactSearch &&
					(!formValue.contains("*")) && 
					(!formValue.contains("%")) &&
					(!formValue.contains("?"))) {
				
				// For the processdefinitions.processdefinitionid column or an empty variable name,
				// the value gets an unwrapped LIKE instead. In exact mode searchCriteriaForLike
				// adds no % here, so the value is matched as written.
				if (!StringUtils.isEmpty(variableName) && variableName.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0) {
					
					if (formValue.startsWith("!")) {
						formValue = formValue.substring(1);
						
						newQuerryPart = getComparisionWithOperatorQueryPart("!=", variableName, formValue, isUpperCase);
					} else {
						newQuerryPart = getComparisionWithOperatorQueryPart("=", variableName, formValue, isUpperCase);
					}
				} else {
					newQuerryPart = variableName + " LIKE '"
							+ escapeSqlLiteral(searchCriteriaForLike(formValue, exactSearch)) + "'";
				}
			} else {
				
				//jeśli zawiera backslash, trzeba zamienić, wtedy parametry dopasowania wyciągnie poprawnie
				if(formValue.matches(".*\\\\.*")) {
					// Each backslash becomes two, so a\b becomes a\\b, before the value is turned
					// into a LIKE pattern.
					formValue = formValue.replaceAll("\\\\", "\\\\\\\\");
				}
				
				// przygotowanie wyrażenia dopasowującego wyniki --------------------
				formValue = formValue.trim().replaceAll(" +", " ");
				
				if (!StringUtils.isEmpty(variableName) && variableName.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0) {
					
					// The leading "!" is removed and the value is passed as negative, so
					// getExactSearchQueryPart chooses NOT LIKE or != instead of LIKE or =.
					if (formValue.startsWith("!")) {
						formValue = formValue.substring(1);
						
						boolean isPositiveValue = false;
						newQuerryPart = getExactSearchQueryPart(isPositiveValue, variableName, formValue, isUpperCase);
					} else {
						boolean isPositiveValue = true;
						newQuerryPart = getExactSearchQueryPart(isPositiveValue, variableName, formValue, isUpperCase);
					}
				} else {
					newQuerryPart = variableName + " LIKE '"
							+ escapeSqlLiteral(searchCriteriaForLike(formValue, exactSearch)) + "'";
				}
			}
		}
		
		// If the same fragment is already present in sQuerry, sQuerry is returned unchanged, so
		// repeating a call with the same field and value does not add the condition twice.
		return (sQuerry.contains(newQuerryPart)) ? sQuerry : sQuerry + " and " + newQuerryPart;
	}
	
	
	/**
	 * Builds one parenthesised condition per value. Each value becomes a quoted exact match, a NOT
	 * LIKE, a LIKE, a plain = or !=, or, for several words in non-exact mode, an AND of LIKEs.
	 * Before each item after the first it adds AND if the item starts with "!", and OR otherwise.
	 */
	private static StringBuilder buildPartialQuery(String variableName, boolean isUpperCase, 
			boolean exactSearch, List<String> valuesList) {
		StringBuilder partialQuery = new StringBuilder();
		
		for (String value: valuesList) {
			boolean isLikeQuery = false;
			boolean isNotLikeQuery = false;
			
			
			// isExactQuery reads the EXACT_SEARCH property, not the exactSearch argument. A "!"
			// value counts as exact only if the rest is quoted, as in !"abc"; every other "!"
			// value is marked NOT LIKE, even without wildcards.
			boolean isExactQuery = isExactQuery(value);
			
			if (value.startsWith("!")) {
				if (isExactQuery(value.substring(1))) {
					isExactQuery = true;
				} else {
					isNotLikeQuery = true;
				}
			}
			
			// Java's operator precedence makes this isExactQuery || (no wildcards && exactSearch).
			// So LIKE preparation is skipped for quoted values and, in exact mode, for values
			// without wildcards; every other value becomes a LIKE pattern.
			if ( isExactQuery || (
					!value.contains("*") && 
					!value.contains("%") && 
					!value.contains("?")) && 
					exactSearch	) {
				// nic nie robi
			} else {
				//jeśli zawiera backslash, trzeba zamienić, wtedy parametry dopasowania wyciągnie poprawnie
				if(value.matches(".*\\\\.*")) {
					value = value.replaceAll("\\\\", "\\\\\\\\");
				}
				
				// przygotowanie wyrażenia dopasowującego wyniki --------------------
				value = value.trim().replaceAll(" +", " ");
				isLikeQuery = true;
			}
			
			// The joiner depends on the current item: with [a, !b, c] the result is "(a) AND (NOT
			// b) OR (c)", and SQL evaluates AND before OR.
			if (partialQuery.length() > 0) {
				
				if(value.startsWith("!")) {
					partialQuery.append(" AND ");
				} else {
					partialQuery.append(" OR ");
				}
				
			}
			
			// The processdefinitions.processdefinitionid column and an empty variable name skip
			// the case-insensitive wrapping and the word splitting, and use the plain branch at
			// the end.
			if (!StringUtils.isEmpty(variableName) && variableName.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0) {					
				partialQuery.append(" ( ");
			
				// Reached only for a value with several space-separated words that is not quoted,
				// in non-exact mode. For example "foo bar" gives "( var LIKE '%foo%' AND var LIKE
				// '%bar%' )", and "!foo bar" gives the same with NOT LIKE.
				if (isConjunctionSearch(value) && !isExactQuery && !exactSearch) {
					
					boolean isNotLikeSearch = false;
					
					// Sprawdzanie czy szukane wyrażenie zaczyna się od wykrzyknika
					if (value.startsWith("!") && value.length() > 1) {
						value = value.substring(1);
						
						isNotLikeSearch = true;
					}
					
					List<String> searchValues = 
							searchCriteriaForConjunctionLike(conjunctionValuesForLike( value ));
					
					if (isNotLikeSearch) {
						partialQuery.append(getConjunctionWithOperatorQueryPart("NOT LIKE", searchValues, variableName, isUpperCase));
					} else {
						partialQuery.append(getConjunctionWithOperatorQueryPart("LIKE", searchValues, variableName, isUpperCase));
					}
					
					
					partialQuery.append(" ) ");
				} else {				
					// The column side is wrapped by the vendor's case-insensitive expression when
					// isUpperCase is set. The operator is chosen in this order: NOT LIKE, then
					// LIKE, then quoted exact (quotes removed by getExactQueryValue), then plain =
					// or !=.
					if (isUpperCase) {
						partialQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(variableName));
					} else {
						partialQuery.append(variableName);
					}
					
					if (isNotLikeQuery) {
						partialQuery.append( " NOT LIKE ");
						value = value.substring(1);
					} else if (isLikeQuery) {
						partialQuery.append( " LIKE ");
					} else if (isExactQuery) {
						if (value.startsWith("!")) {
							value = getExactQueryValue(( value.substring(1) ));
							partialQuery.append(" != ");
						} else {
							value = getExactQueryValue(value);
							partialQuery.append(" = ");
						}
					} else {
						if(value.startsWith("!")) {
							value = value.substring(1);
							partialQuery.append(" != ");
						} else {
							partialQuery.append(" = ");
						}					
					}
					
					// Quoted exact values are only escaped. Other values pass through
					// searchCriteriaForLike first, so in non-exact mode a*b becomes '%a%b%'.
					if (isExactQuery) {
						if (isUpperCase) {
							partialQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + escapeSqlLiteral(value) + "'"));
						} else {
							partialQuery.append("'" + escapeSqlLiteral(value) + "'");
						}
					} else {
						if (isUpperCase) {
							partialQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + escapeSqlLiteral(searchCriteriaForLike(value, exactSearch)) + "'"));
						} else {
							partialQuery.append("'" + escapeSqlLiteral(searchCriteriaForLike(value, exactSearch)) + "'");
						}
					}						
					
					partialQuery.append(" ) ");
				}
			} else {				
				// A plain LIKE or = is used with a pattern from searchCriteriaForLike, without
				// case-insensitive wrapping.
				partialQuery.append(" ( ");
				partialQuery.append(variableName);
				if (isLikeQuery) {					
					partialQuery.append(" LIKE ");
				} else {
					partialQuery.append(" = ");
				}			
				partialQuery.append("'" + escapeSqlLiteral(searchCriteriaForLike(value, exactSearch)) + "'");
				partialQuery.append(" ) ");
			}
		}
		
		return partialQuery;
	}


	/**
	 * A positive value maps to LIKE and =, and a negative one to NOT LIKE and !=. A quoted value
	 * gives an equality on the text inside the quotes, so "x y" in quotes gives var = 'x y'.
	 * Several words in non-exact mode give an AND of LIKE conditions, one per word. Anything else
	 * gives a single LIKE with the pattern from searchCriteriaForLike.
	 */
	private static String getExactSearchQueryPart(boolean isPositiveValue, String variableName,
			String formValue, boolean isUpperCase) {
		String likeOperator;
		String equalOperator;
		
		if (isPositiveValue) {
			likeOperator = "LIKE";
			equalOperator = "=";
		} else {
			likeOperator = "NOT LIKE";
			equalOperator = "!="; 
		}
		
		if (isExactQuery(formValue)) {
			formValue = getExactQueryValue(formValue);
			
			return getComparisionWithOperatorQueryPart(equalOperator, variableName, formValue, isUpperCase);
		} else if (isConjunctionSearch(formValue)) {
			List<String> searchValues = 
					searchCriteriaForConjunctionLike(conjunctionValuesForLike(formValue));
			
			return getConjunctionWithOperatorQueryPart(likeOperator, searchValues, variableName, isUpperCase);
		} else {
			return getComparisionWithOperatorQueryPart(likeOperator, variableName, searchCriteriaForLike(formValue), isUpperCase);
		}
	}
	
	/**
	 * Escapes every value, writes the first condition without a prefix and adds " AND " before
	 * each later one, so all conditions must hold; an empty list gives "". For example [%a%, %b%]
	 * with LIKE gives "var LIKE '%a%' AND var LIKE '%b%'".
	 */
	private static String getConjunctionWithOperatorQueryPart(String operator, List<String> searchValues, 
			String variableName, boolean isUpperCase) {
		StringBuilder newQuerryPart = new StringBuilder();
		searchValues = searchValues.stream()
				.map(DBUtils::escapeSqlLiteral)
				.collect(Collectors.toList());
		
		if (isUpperCase) {
			searchValues
				.stream()	
				.findFirst()
				.ifPresent(value -> {
					newQuerryPart
						.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(variableName))
						.append(" ")
						.append(operator)
						.append(" ")
						.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + value + "'"));
				});
			
			searchValues
				.stream()
				.skip(1)
				.forEach(value -> {
					newQuerryPart
						.append(" AND ")
						.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(variableName))
						.append(" ")
						.append(operator)
						.append(" ")
						.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + value + "'"));
				});
			
		} else {
			searchValues
				.stream()
				.findFirst()
				.ifPresent(value -> {
					newQuerryPart
						.append(variableName)
						.append(" ")
						.append(operator)
						.append(" '")
						.append(value)
						.append("'");
				});
			
			searchValues
				.stream()
				.skip(1)
				.forEach(value -> {
					newQuerryPart
						.append(" AND ")
						.append(variableName)
						.append(" ")
						.append(operator)
						.append(" '")
						.append(value)
						.append("'");
				});
		}
		
		return newQuerryPart.toString();
	}
	
	
	/**
	 * Produces "var op 'value'" after doubling quotes; with isUpperCase, the vendor expression
	 * wraps both the column and the quoted literal.
	 */
	private static String getComparisionWithOperatorQueryPart(String operator, String variableName, String formValue, boolean isUpperCase) {
		String newQuerryPart;
		formValue = escapeSqlLiteral(formValue);
		if (isUpperCase) {
			newQuerryPart = NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(variableName) +
					" " + operator + " " + 
					NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + formValue + "'");				
		} else {
			newQuerryPart = variableName + " " + operator + " '" + formValue + "'";
		}
		
		return newQuerryPart;
	}
	
	private static String escapeSqlLiteral(String value) {
		// Doubles each single quote so that it's becomes it''s inside a SQL string literal; null
		// is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Passes exactSearch as false for every word, so each word is wrapped in % whatever the
	 * property says; for example [foo, bar] gives [%foo%, %bar%].
	 */
	public static List<String> searchCriteriaForConjunctionLike(List<String> conjunctionValues ) {
		return  conjunctionValues.stream()
				 .map(value -> searchCriteriaForLike(value, false))
				 .collect(Collectors.toList());
	}
	
	public static List<String> conjunctionValuesForLike(String searchQuery) {
		// Splits on a single space, so consecutive spaces would produce empty words; callers
		// collapse runs of spaces first.
		return Arrays.asList(searchQuery.split(" "));
	}
	
	/**
	 * True only when the EXACT_SEARCH property is off and the value splits into more than one part
	 * on spaces; for example "a b" gives true and "ab" gives false.
	 */
	public static boolean isConjunctionSearch(String searchQuery) {
		boolean exactSearch = SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);
		
		return 		
				 !exactSearch &&
				 StringUtils.isNotBlank(searchQuery) && 
				 searchQuery.split(" ").length > 1;
	}
	
	public static String searchCriteriaForLike(String value) {
		return searchCriteriaForLike(value, SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH));
	}
	
	/**
	 * Blank or null values are returned unchanged. In non-exact mode a run of spaces first becomes
	 * *, so "a  b" becomes "a*b", then "a%b", then "%a%b%" through valueForLike. The ? character
	 * becomes the single-character wildcard _.
	 */
	public static String searchCriteriaForLike(String value, boolean exactSearch) {
		if (StringUtils.isNotBlank(value)) {
			if (!exactSearch) {
				value = StringUtils.replaceAll(value, " +", "*");
			}
			value = StringUtils.replace(value, "*", "%");
			value = StringUtils.replace(value, "?", "_");			
			value = valueForLike(value, exactSearch);
		}
		
		return value;
	}
	
	
	public static boolean isExactQuery(String value) {
		return isExactQuery(value, SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH));
	}
	
	/**
	 * Requires non-exact mode and a value that starts and ends with a double quote; the length
	 * check stops a lone double quote from counting as both ends.
	 */
	public static boolean isExactQuery(String value, boolean exactSearch) {
		if (!exactSearch &&
				( value.startsWith("\"") && value.endsWith("\"")) && (value.length() > 1) ) {
			return true;
		} 
		
		return false;
	}
	
	
	public static String getExactQueryValue(String value) {
		// Removes the first and last characters; it expects a value that passed isExactQuery,
		// since a string shorter than two characters would throw.
		return value.substring(1, value.length() - 1);
	}
	
	public static String valueForLike(String value) {
		return valueForLike(value, SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH));
	}
	
	public static String valueForLike(String value, boolean exactSearch) {
		// Adds % only where one is missing, and only in non-exact mode for a non-empty value; for
		// example "abc" becomes "%abc%" and "%abc" becomes "%abc%".
		if (!StringUtils.isEmpty(value) && !exactSearch){
			if (!value.startsWith("%")) {
				value = "%" + value;
			}

			if (!value.endsWith("%")) {
				value += "%";
			}
		}
		
		return value;
	}

	/**
	 * Adds one parenthesised condition that tests the same value against two columns joined with
	 * OR. A value containing * becomes a LIKE pattern; any other value becomes an equality. A null
	 * or empty value leaves sQuerry unchanged. With bUpperCase the value is upper-cased in Java,
	 * and both columns are wrapped in the vendor's case-insensitive expression.
	 */
	public static String CreatWhereStatementOR(String sQuerry,
			String sFieldName, String sFieldName2, String sValue,
			boolean bUpperCase) {
		if (sValue == null) {
			sValue = "";
		}
		if (sValue.compareToIgnoreCase("") != 0) {
			if (bUpperCase) {
				sValue = sValue.toUpperCase();
			}
			// Quotes are doubled before * is replaced by %, and that replacement does not touch
			// the doubled quotes.
			sValue = escapeSqlLiteral(sValue);
			if (sValue.indexOf("*") != -1) {
				sValue = sValue.replace('*', '%');
				if (bUpperCase) {
					sQuerry = sQuerry + " and ( "
							+ NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName)
							+ " LIKE '" + valueForLike(sValue) + "' OR " +
							NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName2) 
							+ " LIKE '" + valueForLike(sValue) + "' )";
				} else {
					sQuerry = sQuerry + " and ( " + sFieldName + " LIKE '" + sValue
							+ "' OR " + sFieldName2 + "" + " LIKE '" + valueForLike(sValue) + "' )";
				}
			} else {
				if (bUpperCase) {
					sQuerry = sQuerry + " and ( "
							+ NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName)
							+ " = '" + sValue + "' OR " 
							+ NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName2) 
							+ " = '" + sValue + "' )";
				} else {
					sQuerry = sQuerry + " and ( " + sFieldName + " = '" + sValue
							+ "' OR " + sFieldName2 + " = '" + sValue + "' )";
				}
			}
		}
		return sQuerry;
	}

	/**
	 * @return zapytanie z warunkami zakresu dat podanymi w milisekundach
	 */
	public static String creatWhere2ValuesStatement(String sQuerry,
			String sFieldName, String sValue, String sValue2) {
		// Each bound is normalised by CoreTools.formatDateString, parsed with Date.parse into
		// epoch milliseconds, and compared as a quoted number; the lower bound is inclusive (>=)
		// and so is the upper (<=). A null or empty bound is skipped, and a parse failure is not
		// caught here.
		long time;

		if (sValue != null && sValue.compareToIgnoreCase("") != 0) {
			sValue = CoreTools.formatDateString(sValue);
			time = Date.parse(sValue);
			sQuerry = sQuerry + " and " + sFieldName + " >= '" + time + "'";
		}
		if (sValue2 != null && sValue2.compareToIgnoreCase("") != 0) {
			sValue2 = CoreTools.formatDateString(sValue2);
			time = Date.parse(sValue2);
			sQuerry = sQuerry + " and " + sFieldName + " <= '" + time + "'";
		}
		return sQuerry;
	}

	public static String creatWhere2NumericValuesStatement(String sQuerry,
			String sFieldName, String sValue, String sValue2) {
		if (sValue != null && sValue.compareToIgnoreCase("") != 0) {
			// toPlainString avoids exponent form, so "1E3" is written as 1000; a value that is not
			// a number throws NumberFormatException, which is not caught here. The number is
			// written unquoted.
			sQuerry = sQuerry + " and " + sFieldName + " >= " + new BigDecimal(sValue.trim()).toPlainString() + "";
		}
		if (sValue2 != null && sValue2.compareToIgnoreCase("") != 0) {
			sQuerry = sQuerry + " and " + sFieldName + " <= " + new BigDecimal(sValue2.trim()).toPlainString() + "";
		}
		return sQuerry;
	}

	public static String createWhere2BooleanValuesStatement(String sQuerry,
			String sFieldName, String sValue, String sValue2) {
		if (sValue != null && sValue.compareToIgnoreCase("") != 0) {
			// Boolean.parseBoolean treats anything other than "true" (case ignored) as false, and
			// the Hibernate dialect gives the database's literal for that value. When both values
			// are given, both equality conditions are added and must hold.
			String value1 = HibernateUtil.getDialect().toBooleanValueString(Boolean.parseBoolean(sValue));
			
			sQuerry = sQuerry + " and " + sFieldName + " = '" + value1 + "'";
		}
		if (sValue2 != null && sValue2.compareToIgnoreCase("") != 0) {
			String value2 = HibernateUtil.getDialect().toBooleanValueString(Boolean.parseBoolean(sValue2));
			
			sQuerry = sQuerry + " and " + sFieldName + " = '" + value2 + "'";
		}
		return sQuerry;
	}
	
	
	public static String creatWhere2DateValuesStatement(String sQuerry,
			String sFieldName, String sValue, String sValue2) {
		if (sValue != null && sValue.compareToIgnoreCase("") != 0) {
			// Date strings are not parsed here; they are only escaped and compared as quoted
			// literals, so how they are read depends on the database.
			sQuerry = sQuerry + " and " + sFieldName + " >= '" + escapeSqlLiteral(sValue) + "'";
		}
		if (sValue2 != null && sValue2.compareToIgnoreCase("") != 0) {
			sQuerry = sQuerry + " and " + sFieldName + " <= '" + escapeSqlLiteral(sValue2) + "'";
		}
		return sQuerry;
	}

	/**
	 * Wartości podane w dniach są przeliczane na milisekundy.
	 */
	public static String creatWhere2DeadlineValuesStatement(String sQuerry,
			String sFieldName, String sValue, String sValue2) {
		// Days are converted to milliseconds as a float; for example 1 gives 86400000, which
		// Float.toString writes as 8.64E7 in the SQL. A value that cannot be parsed as a number
		// makes the empty catch skip that bound without any message.
		float time;
		if (sValue != null && sValue.compareToIgnoreCase("") != 0) {
			try {
				time = (new Float(sValue)).floatValue();
				time = time * 1000 * 3600 * 24;
				sQuerry = sQuerry + " and " + sFieldName + " >= " + time;
			} catch (Exception e) {
			}

		}
		if (sValue2 != null && sValue2.compareToIgnoreCase("") != 0) {
			try {
				time = (new Float(sValue2)).floatValue();
				time = time * 1000 * 3600 * 24;
				sQuerry = sQuerry + " and " + sFieldName + " <= " + time;
			} catch (Exception e) {
			}
		}
		return sQuerry;
	}

	
	/**
	 * Runs a parameterized HQL query for the process type by name and returns the indices table
	 * name of the first match. If nothing is found, or the query failed and left records null, it
	 * saves a new record and returns "pm_idx_" plus the id, the same name saveProcessTapesTable
	 * stores.
	 */
	public static String getProcessTypesTable(String sProcId) {

		log.trace("******************** GetProcessTypesTable( String sProcId ) ********************");

		List<ProcessTypesTable> records = null;
		Session session = null;
		Transaction tx = null;

		try {
			String sQuerry = "select z from ProcessTypesTable as z where SProcessTypeName = :processTypeName";
			log.debug("sQuerry: " + sQuerry);

			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			records = session.createQuery(sQuerry).setParameter("processTypeName", sProcId).list();
			session.flush();
			tx.commit();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		ProcessTypesTable procesType = null;
		if (records != null && records.size() > 0) {
			procesType = records.get(0);
		}
		String sProcessTypeTable = "";

		if (procesType != null) {
			sProcessTypeTable = procesType.getSProcessIndecesTable();
		} else {
			saveProcessTapesTable(sProcId);
			sProcessTypeTable = "pm_idx_" + sProcId;

		}

		return sProcessTypeTable;
	}

	
	/**
	 * Saves a ProcessTypesTable record that maps the name to "pm_idx_" plus the name. Errors are
	 * logged and the transaction is rolled back without rethrowing, so the caller returns the
	 * derived name whether or not the save succeeded.
	 */
	private static void saveProcessTapesTable(String processTypeName) {
		log.trace("******************** SaveProcessTapesTable( String processTypeName ) ********************");
		Session session = null;
		Transaction tx = null;

		try {

			ProcessTypesTable processType = new ProcessTypesTable();
			processType.setSProcessTypeName(processTypeName);
			processType.setSProcessIndecesTable("pm_idx_" + processTypeName);

			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			session.save(processType);
			session.flush();
			tx.commit();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}

	}

	
	public static List<ActionTable> getActionByProcessId(String id) {

		log.trace("******************** getActionByProcessId( String id ) ********************");

		// The session comes from TransactionWrapper; the result is every ActionTable row whose
		// actionValue equals id, found with a bound parameter rather than string concatenation.
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			String sQuerry = "select z from ActionTable as z where actionValue = :actionValue";
			return session.createQuery(sQuerry).setParameter("actionValue", id).list();
		});
	}
	
}
