/*
 * Parses extended-attribute text into key/value maps and keeps one "pm_idx_" table per workflow
 * process in step with the data fields that Shark package definitions declare. The public update
 * entry points open a single Hibernate session and transaction and walk each package's processes.
 * For each process they either create its table or add, retype, rename and drop columns, and all
 * statements go through that shared session, which is committed once at the end or rolled back on
 * any exception. Each column change is recorded as a DatafieldHistory entry through a service
 * fetched from the Spring context. Column types come from the Hibernate dialect, and
 * database-specific SQL (table or column existence, rename, row limit) comes from NativeDatabase.
 */
package com.talrarex.util.workflowData;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflowData.domain.ChangeType;
import com.valdador.pwfl.workflowData.domain.DatafieldHistory;
import com.valdador.pwfl.workflowData.service.WorkflowDatafieldHistoryService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.jdbc.ReturningWork;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XpdlTools {
	private static final Logger log = LoggerFactory.getLogger(XpdlTools.class);
	
	public static String basePath;
	
	/**
	 * Splits only at the first '=', so the value may itself contain '=': "a=b=c" gives
	 * ["a","b=c"], and "key=" gives ["key",""] because a positive limit keeps trailing empty
	 * strings. A line without '=' returns null, and a null line throws NullPointerException.
	 */
	public static String[] parseExtendedAttributeLineToKeyValue(String sExtendedAttributeLine){
		String[] sSplitLine = sExtendedAttributeLine.split("=",2);
		if(sSplitLine != null && sSplitLine.length == 2){
			String[] sResult = new String[2];
			sResult[0] = sSplitLine[0];
			sResult[1] = sSplitLine[1];
			return sResult;
		}else{
			return null;
		}
	}
	
	/**
	 * Uses unique keys, so when a key repeats, the later line's value overwrites the earlier one.
	 */
	public static Map<String,String> parseExtendedAttributeValueToMap(String sExtendedAttributeValue){
		return parseExtendedAttributeValueToMap(sExtendedAttributeValue,true);
	}
	
	/**
	 * Splits on "\n" only, so on CRLF text each value keeps its trailing "\r". Empty input gives
	 * [""] and so an empty map, while input made only of newlines splits to an empty array and
	 * returns null. Lines without '=' are skipped, and the LinkedHashMap keeps first-seen key
	 * order.
	 */
	public static Map<String,String> parseExtendedAttributeValueToMap(String sExtendedAttributeValue, boolean uniqueKeys){
		String[] sEAValueLines = sExtendedAttributeValue.split("\n");
		if(sEAValueLines != null && sEAValueLines.length > 0){
			Map<String,String> mResult = new LinkedHashMap<String, String>(sEAValueLines.length);
			String[] sEALineKeyValue;
			for(String sEAValueLine : sEAValueLines){
				sEALineKeyValue = parseExtendedAttributeLineToKeyValue(sEAValueLine);
				if(sEALineKeyValue != null){
					String value = mResult.get(sEALineKeyValue[0]);
					// For "a=1\na=2", uniqueKeys=true gives {a=2}, and false gives {a="1,2"},
					// joining values in line order.
					value = (uniqueKeys || value == null) ? sEALineKeyValue[1] : value+","+sEALineKeyValue[1];
					mResult.put(sEALineKeyValue[0], value);
				}
			}
			return mResult;
		}else{
			return null;
		}
	}
	
	/**
	 * Only the first attribute of each name is used. Names that are absent or have a null value
	 * are left out of the map, and the result follows the order of the given names.
	 */
	public static Map<String,String> parseExtendedAttributesToMap(String[] sExtendedAttributeNames, ExtendedAttributes workflowVariableEAs){
		Map<String,String> mResultMap = new LinkedHashMap<String,String>();
		for(String sExtendedAttributeName : sExtendedAttributeNames){
			ExtendedAttribute workflowVariableEA = workflowVariableEAs.getFirstExtendedAttributeForName(sExtendedAttributeName);
			if(workflowVariableEA != null && workflowVariableEA.getVValue() != null){
				mResultMap.put(sExtendedAttributeName,workflowVariableEA.getVValue());
			}
		}
		return mResultMap;
	}
	
	/**
	 * Ensures that tables in the database are appropriate to the packages in
	 * Shark, for all packages. Packages that are not in Shark will not be
	 * checked. If the table of a workflow process doesn't exist in the
	 * database then a new table will be created. Otherwise missing datafield
	 * columns are added, columns with incompatible types are recreated and
	 * unused columns are dropped when the table is empty. This is performed
	 * in each workflow process table.
	 */
	public static void updateDataBaseAfterSharkPackageUpdate() {
		// Not synchronized itself, but it delegates to the synchronized overload, so concurrent
		// callers still run one at a time on the class monitor.
		updateDataBaseAfterSharkPackageUpdate(null, false);
	}

	/**
	 * Ensures that tables in the database are appropriate to the packages in
	 * Shark. See {@link XpdlTools#updateDataBaseAfterSharkPackageUpdate}
	 * 
	 * @param packageId
	 *            if passed, then method will run only for that package. null -
	 *            for all packages
	 */
	public static synchronized void updateDataBaseAfterSharkPackageUpdate(String packageId) {
		// Both overloads lock the same class monitor, and the nested call re-enters it without
		// blocking.
		updateDataBaseAfterSharkPackageUpdate(packageId, false);
	}

	/**
	 * Ensures that tables in the database are appropriate to the packages in
	 * Shark. See {@link XpdlTools#updateDataBaseAfterSharkPackageUpdate}
	 * 
	 * @param packageId
	 *            if passed, then method will run only for that package. null -
	 *            for all packages
	 * @param updateFilledTables
	 *            if true then tables will be updated even if they are filled
	 */
	public static synchronized void updateDataBaseAfterSharkPackageUpdate(String packageId, boolean updateFilledTables) {
		log.trace("****************************** XpdlTools.updateDataBaseAfterSharkPackageUpdate ********************");

		List<String> packageIds = null;

		// A null id means every package the Shark package manager reports; otherwise the loop runs
		// over a one-element list.
		if (packageId == null) {
			packageIds = SharkFunctions.getPackageManager().getPackageIds();
		} else {
			packageIds = new ArrayList<String>();
			packageIds.add(packageId);
		}

		// One session and one transaction cover every package and process, so the history rows and
		// schema statements of the whole run are committed together at the end.
		SessionFactory sessionFactory = HibernateUtil.getSessionFactory();
		Session session = sessionFactory.openSession();
		Transaction transaction = session.beginTransaction();

		try {
			for (String packId : packageIds) {

				// when package doesn't exist in Shark
				org.enhydra.shark.xpdl.elements.Package packageObj = SharkFunctions
						.getPackageManager().getPackage(packId);
				// A package id the manager cannot resolve is only logged; the remaining packages
				// are still processed.
				if (packageObj == null) {
					log.warn("Nie znaleziono pakietu: przechodze do następnego.");
					continue;
				}

				// packageObj available

				// get all processes in package
				WorkflowProcesses workflowProcesses = packageObj
						.getWorkflowProcesses();

				// for each process update table/column
				for (int i = 0; i < workflowProcesses.size(); i++) {
					WorkflowProcess workflowProcess = (WorkflowProcess) workflowProcesses
							.get(i);
					// Each process receives the same session, so its queries run inside the shared
					// transaction.
					updateProcessTable(packageObj, workflowProcess, updateFilledTables, session);
				}
			}
			log.debug("Commiting database upgrade changes");
			transaction.commit();
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			log.debug("Rolling back database upgrade changes");
			transaction.rollback();
			throw new RuntimeException(ex.getLocalizedMessage());	
		} finally {
			// Runs after both commit and rollback, so the session is released on every path.
			if (session.isOpen()) {
				session.close();
			}
		}
	}

	/**
	 * Creates the process table when it is missing; otherwise it reconciles one column per data
	 * field, then drops columns that match no field, but only while the table has no rows.
	 * updateMeta is a single mutable object: variableId and variableClass are overwritten before
	 * each field is handled, so every history entry reads the values of the field currently being
	 * processed.
	 */
	private static void updateProcessTable(org.enhydra.shark.xpdl.elements.Package packageObj, WorkflowProcess workflowProcess, boolean updateFilledTables, Session session) {
		String workflowProcessId = workflowProcess.getId();
		String processTableName = getTableName(workflowProcessId);
		DatabaseUpdateDetails updateMeta = DatabaseUpdateDetails
				.builder()
				.packageId(packageObj.getId())
				.processDefId(workflowProcess.getId())
				.updateFilledTables(updateFilledTables)
				.build();
		
		// In the create branch the table layout comes entirely from DBUtils.createIndecesTable,
		// and no history entries are written.
		if (!checkTableExists(processTableName, session)) {
			log.debug("Table {} doesn't exist", processTableName);

			// create table
			DBUtils.createIndecesTable(packageObj, workflowProcessId,
					processTableName, session);

			log.debug("Table {} has been created", processTableName);
		} else {
			log.debug("Table {} already exists", processTableName);
			// update table
			
			// add new columns
			
			// update each datafiled
			DataFields dataFields = workflowProcess.getDataFields();
			// Collects every data field id so that the later unused-column check can compare real
			// column names against them, ignoring case.
			List<String> variableIds = new LinkedList<>();
			
			for (int j = 0; j < dataFields.size(); j++) {
				DataField dataField = (DataField) dataFields
						.get(j);
				variableIds.add(dataField.getId());
				updateMeta.setVariableId(dataField.getId());
				// The Java type name set here is what the compatibility check compares against the
				// column's JDBC class, and it is also what history stores.
				updateMeta.setVariableClass(dataField.getDataType().getJavaType());
				updateDatafieldColumn(updateMeta, dataField, session);
			}
			
			// check other columns to delete
			log.debug("Processing unused columns in table {}", processTableName);
			// Emptiness is checked after the per-field updates, so any column added above is
			// already present when the unused columns are listed.
			if (isTableEmpty(processTableName, session)) {
				removeUnusedColumns(updateMeta, variableIds, session);
			} else {
				log.warn("Table {} is not empty. Unused columns will not be dropped", processTableName);
			}
		}
		// the definition's row of processtypestable, entered where it has none
		DBUtils.getProcessTypesTable(workflowProcessId);
	}

	/**
	 * Any non-null single result counts as existing. The query text is built by NativeDatabase for
	 * the current database.
	 */
	public static boolean checkTableExists(String tableName, Session session) {
		SimpleQuery tableExistsQuery = new SimpleQuery(
				NativeDatabase.getImplementation().getTableExistsQuery(
						tableName));
		Object result = tableExistsQuery.uniqueResult(session);
		return (result != null);
	}

	/**
	 * For example, process id "Order" gives the table name "pm_idx_Order".
	 */
	public static String getTableName(String workflowProcessId) {
		return "pm_idx_".concat(workflowProcessId);
	}

	/**
	 * Chooses one of five outcomes. A missing column is added. A present, compatible column is
	 * left alone. An incompatible column in an empty table is dropped and re-added. In a filled
	 * table with updateFilledTables set, the old column is renamed aside and a new one added.
	 * Otherwise it only warns. The SQL type comes from the field's basic type, while compatibility
	 * is judged from its Java type.
	 */
	private static void updateDatafieldColumn(DatabaseUpdateDetails updateDetails, DataField dataField, Session session) {
		String processTableName = getTableName(updateDetails.getProcessDefId());
		DataType dataType = dataField.getDataType();
		String variableId = dataField.getId();
		// This basic-type name is matched case-insensitively in toDatabaseType to pick BIGINT,
		// DOUBLE or VARCHAR.
		String variableBasicType = dataType.getDataTypes().getBasicType().getType().toString();
		String variableDatabaseType = toDatabaseType(variableBasicType);
		
		// if column doesn't exist -> add new with appropriate type
		if (!checkColumnExists(processTableName, variableId, session)) {
			log.debug("Column {} doesn't exist in table {}", variableId , processTableName);
			addColumn(processTableName, variableId, variableDatabaseType, session);
			saveChangeColumnToHistory(updateDetails, ChangeType.ADD, session);
			log.debug("Added column {} to table {}", variableId , processTableName);
		} else {
			// if column exist -> compare types with new ones
			log.debug("Column {} already exists in table {}", variableId , processTableName);
			
			// The class name comes from JDBC metadata of a one-row SELECT on the existing column.
			String currentColumnClassName = getColumnClassName(processTableName, variableId, session);
			
			if (!isPmidxClassCompatibleWithClass(currentColumnClassName, updateDetails.getVariableClass())) {
				log.debug("Changing the type of column {} is required", variableId);
				// if type different -> check if table is empty
				if (isTableEmpty(processTableName, session)) {
					log.debug("Changing the type of column {} is possible", variableId);
					// if table is empty -> drop existing and add new with the new type 
					dropColumn(processTableName, variableId, session);
					saveChangeColumnToHistory(updateDetails, ChangeType.REMOVE, session);
					log.debug("Removed column {} from table {}", variableId , processTableName);
					addColumn(processTableName, variableId, variableDatabaseType, session);
					saveChangeColumnToHistory(updateDetails, ChangeType.ADD, session);
					log.debug("Added column {} to table {}", variableId , processTableName);
				} else if (updateDetails.isUpdateFilledTables()) {
					log.warn("Changing type of existing column {} in table {}", variableId , processTableName);
					// if table NOT empty -> rename it, create new, save to history
					WorkflowDatafieldHistoryService datafieldHistoryService = SpringContext.getBean(WorkflowDatafieldHistoryService.class);
					// The rename must happen before addColumn, because the new column reuses the
					// variable id as its name. Recording the generated name and the old class in
					// history keeps track of where the existing data went.
					String newColumnName = datafieldHistoryService.generateRandomColumnName(processTableName, session);
					renameColumn(processTableName, variableId, newColumnName, session);
					log.debug("Renamed column from {} to {} in table {}", variableId, newColumnName, processTableName);
					saveChangeColumnToHistory(updateDetails, newColumnName, currentColumnClassName, ChangeType.RENAME, session);
					addColumn(processTableName, variableId, variableDatabaseType, session);
					saveChangeColumnToHistory(updateDetails, ChangeType.ADD, session);
					log.debug("Added column {} to table {}", variableId , processTableName);
				} else {
					log.warn("Changing the type of column {} is not possible. Table {} is not empty", variableId , processTableName);
				}
			}
		}
	}
	
	/**
	 * Checks if a variable class is compatible with "pmidx" column class.
	 * Class considered compatible when {@code variableClass} would fit in the column.
	 * Returns true if the variable would fit in the column, false otherwise
	 * Examples:
	 * Integer is compatible with Long - because every integer is also Long
	 * Date is compatible with String - because every date can be represented as String,
	 * but one not always can be represented as date
	 * @param pmidxColumnClass - column class
	 * @param variableClass - variable class
	 * @return - returns true if {@code pmidxColumnClass} is compatible with {@code variableClass}
	 */
	public static boolean isPmidxClassCompatibleWithClass(String pmidxColumnClass, String variableClass) {
		// variableClass must be non-null, because equals is called on it. Tracing the code:
		// variable java.lang.Long with a java.math.BigDecimal column returns true, variable
		// java.lang.Double with a Float column returns true, and any variable class not listed
		// below is compatible only with exactly the same column class.
		if (variableClass.equals(pmidxColumnClass)) {
			return true;
		} else if (Arrays.asList(String.class.getName(), Boolean.class.getName(), Date.class.getName()).contains(variableClass)) {
			// every of these classes can be represented as String
			return String.class.getName().equals(pmidxColumnClass);
		} else if (Long.class.getName().equals(variableClass)) {
			return Arrays.asList(Integer.class.getName(), Long.class.getName(),
					BigDecimal.class.getName(), BigInteger.class.getName()).contains(pmidxColumnClass);
		} else if (Double.class.getName().equals(variableClass)) {
			return Arrays.asList(Float.class.getName(), Double.class.getName()).contains(pmidxColumnClass);
		} else {
			return false;
		} 
	}

	private static void addColumn(String tableName, String columnName, String columnType, Session session) {
		SimpleQuery addColumnQuery = buildAddColumnQuery(tableName, columnName, columnType);
		addColumnQuery.executeUpdate(session);
	}

	/**
	 * Produces "ALTER TABLE <table> <dialect add-column keyword> <column> <type>", where the
	 * keyword comes from the Hibernate dialect because its wording differs between databases.
	 */
	private static SimpleQuery buildAddColumnQuery(String tableName, String columnName, String columnType) {
		StringBuilder queryBuilder = new StringBuilder(); 
		queryBuilder.append("ALTER TABLE ");
		queryBuilder.append(tableName);
		queryBuilder.append(' ');
		queryBuilder.append(HibernateUtil.getDialect().getAddColumnString());
		queryBuilder.append(' ');
		queryBuilder.append(columnName);
		queryBuilder.append(' ');
		queryBuilder.append(columnType);
		return new SimpleQuery(queryBuilder.toString());
	}

	/**
	 * Uses plain "DROP COLUMN" syntax without a dialect lookup.
	 */
	private static SimpleQuery buildDropColumnQuery(String tableName, String columnName) {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("ALTER TABLE ");
		queryBuilder.append(tableName);
		queryBuilder.append(" DROP COLUMN ");
		queryBuilder.append(columnName);
		return new SimpleQuery(queryBuilder.toString());
	}
	
	private static void dropColumn(String tableName, String columnName, Session session) {
		SimpleQuery dropColumnQuery = buildDropColumnQuery(tableName, columnName);
		dropColumnQuery.executeUpdate(session);
	}

	/**
	 * Rename syntax differs between databases, so the whole statement is delegated to
	 * NativeDatabase.
	 */
	private static SimpleQuery buildRenameColumnQuery(String tableName, String oldName, String newName) {
		String rawQuery = NativeDatabase.getImplementation().getRenameColumnQuery(tableName, oldName, newName);
		return new SimpleQuery(rawQuery);
	}

	private static void renameColumn(String tableName, String oldName, String newName, Session session) {
		SimpleQuery renameColumnQuery  = buildRenameColumnQuery(tableName, oldName, newName);
		renameColumnQuery.executeUpdate(session);
	}

	/**
	 * Add and remove entries carry no renamed column, so both rename fields are stored as null.
	 */
	private static void saveChangeColumnToHistory(DatabaseUpdateDetails updateDetails, ChangeType type, Session session) {
		saveChangeColumnToHistory(updateDetails, null, null, type, session);
	}

	/**
	 * Copies package, process, variable id and class from updateDetails as they are at call time,
	 * so callers must set the variable fields first. The service is looked up from the Spring
	 * context on every call and receives the caller's session.
	 */
	private static void saveChangeColumnToHistory(DatabaseUpdateDetails updateDetails, String renamedColumn, String renamedColumnClass,
			ChangeType type, Session session) {
		DatafieldHistory history = DatafieldHistory.builder()
				.changeType(type)
				.packageId(updateDetails.getPackageId())
				.processDefId(updateDetails.getProcessDefId())
				.variableId(updateDetails.getVariableId())
				.variableClass(updateDetails.getVariableClass())
				.renamedColumn(renamedColumn)
				.renamedColumnClass(renamedColumnClass)
				.build();

		WorkflowDatafieldHistoryService historyService = SpringContext.getBean(WorkflowDatafieldHistoryService.class);
		historyService.save(history, session);
	}
	
	/**
	 * Simple names are compared ignoring case, so "INTEGER" maps to BIGINT and "float" to DOUBLE.
	 * Every other type, such as boolean or date, falls through to VARCHAR with the length that
	 * NativeDatabase supplies.
	 */
	public static String toDatabaseType(String variableBasicType) {
		if (variableBasicType.equalsIgnoreCase(Integer.class.getSimpleName())) {
			return HibernateUtil.getDialect().getTypeName(java.sql.Types.BIGINT);
		} else if (variableBasicType.equalsIgnoreCase(Float.class.getSimpleName())){
			return HibernateUtil.getDialect().getTypeName(java.sql.Types.DOUBLE);
		} else {
			return HibernateUtil.getDialect().getTypeName(java.sql.Types.VARCHAR, NativeDatabase.getImplementation().getVarcharLength(), 0, 0);
		}
	}

	/**
	 * The metadata is read without moving the cursor, so the column class is available even when
	 * the limited query returns no rows.
	 */
	public static String getColumnClassName(String tableName, String columnName, Session session) {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("SELECT ");
		queryBuilder.append(columnName);
		queryBuilder.append(" FROM ");
		queryBuilder.append(tableName);
		String query = queryBuilder.toString();
		String limitQuery = NativeDatabase.getImplementation().getLimitQuery(query, 1);
		
		return session.doReturningWork(new ReturningWork<String>() {
			@Override
			public String execute(Connection connection) throws SQLException {
				try(Statement statement = connection.createStatement();
						ResultSet result = statement.executeQuery(limitQuery)) {
					return result.getMetaData().getColumnClassName(1);
				}
			}
		});
	}

	/**
	 * Lists the columns through JDBC metadata from a one-row query, so the names come back in the
	 * form the driver reports them, which is why callers compare them ignoring case.
	 */
	private static List<String> getAllColumnNames(String tableName, Session session) {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("SELECT * FROM ");
		queryBuilder.append(tableName);
		String query = queryBuilder.toString();
		String limitQuery = NativeDatabase.getImplementation().getLimitQuery(query, 1);

		return session.doReturningWork(new ReturningWork<List<String>>() {
			@Override
			public List<String> execute(Connection connection) throws SQLException {
				try(Statement statement = connection.createStatement();
						ResultSet result = statement.executeQuery(limitQuery)) {
					ResultSetMetaData meta = result.getMetaData();
					List<String> columnNames = new LinkedList<>();
					// JDBC column indexes are 1-based, so the loop runs from 1 to getColumnCount()
					// inclusive.
					for (int i = 1; i < meta.getColumnCount() + 1; i++) {
						columnNames.add(meta.getColumnName(i));
					}
					return columnNames;
				}
			}
		});
	}
	
	/**
	 * Like checkTableExists, any non-null single result means the column exists.
	 */
	public static boolean checkColumnExists(String tableName, String columnName,
			Session session) {
		SimpleQuery columnExistsQuery = new SimpleQuery(
				NativeDatabase.getImplementation().getColumnExistsQuery(
						tableName, columnName));
		Object result = columnExistsQuery.uniqueResult(session);
		return (result != null);
	}

	public static boolean isTableEmpty(String tableName, Session session) {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("SELECT COUNT(*) FROM ");
		queryBuilder.append(tableName);
		SimpleQuery query = new SimpleQuery(queryBuilder.toString());
		// The Java type of a COUNT(*) result varies by driver, so the value is converted through
		// toString and parsed as a long. A count of 0 means empty.
		Long count = Long.parseLong(query.uniqueResult(session).toString());
		return (count <= 0);
	}
	
	/**
	 * details is overwritten for each dropped column, so each REMOVE history entry records that
	 * column's name and its JDBC class name as the variable class.
	 */
	private static void removeUnusedColumns(DatabaseUpdateDetails details, List<String> variableIds, Session session) {
		String processTableName = getTableName(details.getProcessDefId());
		getUnusedColumns(details, variableIds, session).entrySet()
				.forEach(entry -> {
						String variableId = entry.getKey();
						String variableClass = entry.getValue();
						details.setVariableId(variableId);
						details.setVariableClass(variableClass);
						dropColumn(processTableName, variableId, session);
						saveChangeColumnToHistory(details, ChangeType.REMOVE, session);
						log.debug("Removed column {} in table {}", variableId, processTableName);
				});
	}

	/**
	 * Keeps columns whose names match no data field id (ignoring case), apart from "id" and
	 * "processId". Each kept column costs one more query for its class. Collectors.toMap
	 * guarantees no order, so the columns may be dropped in any order.
	 */
	private static Map<String, String> getUnusedColumns(DatabaseUpdateDetails details, List<String> variableIds, Session session) {
		String workflowProcessTableName = getTableName(details.getProcessDefId());
		return getAllColumnNames(workflowProcessTableName, session)
				.stream()
				.filter(columnName -> 
						!containsIngoreCase(variableIds, columnName)
						&& !columnName.equalsIgnoreCase("id")
						&& !columnName.equalsIgnoreCase("processId"))
				.collect(Collectors
						.toMap(variableId -> variableId,
						       variableId -> getColumnClassName(workflowProcessTableName, variableId, session)));
	}
	
	/**
	 * Returns true as soon as one element equals text ignoring case; an empty collection returns
	 * false.
	 */
	private static boolean containsIngoreCase(Collection<String> collection, String text) {
		return collection.stream()
				.filter(item -> item.equalsIgnoreCase(text))
				.findFirst()
				.isPresent();
	}

}
