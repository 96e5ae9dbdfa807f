package com.talrarex.util.extension.P0031;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VTable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

import com.talrarex.util.SharkFunctions;

/**
 * The helpers of the P0031 processes: amounts, the stored queries of the processes (table
 * pm_cust_zlomrex_queries, by group and name), plain queries on the program's database
 * (java:comp/env/PlusWorkflowResource), the IFS currency rates and the process and activity variables
 * (the engine's checked exceptions rethrown as they are, undeclared, as SharkFunctions does), and the
 * index values of archived documents.
 */
public class P00031Util {

	private static final String[] PL_LETTERS = { "ą", "a", "ć", "c", "ę", "e", "ł", "l", "ń", "n", "ó", "o", "ś", "s", "ź", "z", "ż", "z",
			"Ą", "A", "Ć", "C", "Ę", "E", "Ł", "L", "Ń", "N", "Ó", "O", "Ś", "S", "Ź", "Z", "Ż", "Z" };

	/** The value rounded half up to the given number of decimal places. */
	public static double Round(double value, int places) {
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	public static float Round(float value, int places) {
		return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
	}

	/** The product, computed on the decimal values so that no binary fraction is added. */
	public static double multiply(double a, double b) {
		return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
	}

	/** The text with each Polish letter replaced by its Latin base letter. */
	public static String plToEngLetters(String text) {
		if (text == null) {
			return null;
		}
		for (int i = 0; i < PL_LETTERS.length; i += 2) {
			text = text.replace(PL_LETTERS[i], PL_LETTERS[i + 1]);
		}
		return text;
	}

	/** A connection to the program's database; a failed lookup of its name is rethrown undeclared. */
	@SneakyThrows(NamingException.class)
	private static Connection connect() throws SQLException {
		return ((DataSource) new InitialContext().lookup("java:comp/env/PlusWorkflowResource")).getConnection();
	}

	/** The rows of the query on the program's database, each a map of column label to value. */
	public static ArrayList<HashMap<String, Object>> executeQuery(String query) throws SQLException {
		try (Connection connection = connect()) {
			return executeQuery(connection, query);
		}
	}

	public static ArrayList<HashMap<String, Object>> executeQuery(Connection connection, String query) throws SQLException {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
		try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(query)) {
			ResultSetMetaData meta = resultSet.getMetaData();
			while (resultSet.next()) {
				HashMap<String, Object> row = new HashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), resultSet.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** Runs the statement on the program's database; the count of rows that it changed. */
	public static int executeUpdateQuery(String query) throws SQLException {
		try (Connection connection = connect()) {
			return executeUpdateQuery(connection, query);
		}
	}

	public static int executeUpdateQuery(Connection connection, String query) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			return statement.executeUpdate(query);
		}
	}

	/** Whether the virtual table holds each of the columns. */
	public static boolean checkIfVTableAndVColumnsExists(String tableName, String[] columnIds) {
		if (!VTable.exists(tableName)) {
			return false;
		}
		for (String columnId : columnIds) {
			if (!VColumn.exists(tableName, columnId)) {
				return false;
			}
		}
		return true;
	}

	/** The SQL stored under the group (a process's short name) and name; null where none is. */
	public static String getQueryFromDB(String group, String name) throws SQLException {
		try (Connection connection = connect();
				PreparedStatement statement = connection.prepareStatement("select query from pm_cust_zlomrex_queries where query_group = ? and name = ?")) {
			statement.setString(1, group);
			statement.setString(2, name);
			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? resultSet.getString(1) : null;
			}
		}
	}

	/**
	 * The company's rate of the currency in IFS that is valid on the date (yyyy-MM-dd...): the rate of
	 * the latest day not after it; "0" where IFS holds none.
	 */
	public static String getCurrencyRateFromIfs(String date, String currency, String company) throws Exception {
		Connection connection = IntegrationIFS.getConnection();
		try {
			return getCurrencyRateFromIfs(connection, date, currency, company);
		} finally {
			IntegrationIFS.disconnect(connection);
		}
	}

	/** The same rate, read on the caller's connection to IFS. */
	public static String getCurrencyRateFromIfs(Connection connection, String date, String currency, String company) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement("select CURRENCY_RATE from CURRENCY_RATE where COMPANY = ?"
				+ " and CURRENCY_CODE = ? and VALID_FROM <= ? order by VALID_FROM desc")) {
			statement.setString(1, company);
			statement.setString(2, currency);
			statement.setDate(3, java.sql.Date.valueOf(date.substring(0, 10)));
			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? resultSet.getBigDecimal(1).stripTrailingZeros().toPlainString() : "0";
			}
		}
	}

	@SneakyThrows
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getProcessContextMap(SharkTransaction st, String processId) {
		return SharkFunctions.getWfProcess(st, processId).process_context(st);
	}

	@SneakyThrows
	public static void setProcessContextMap(SharkTransaction st, String processId, Map<String, Object> context) {
		SharkFunctions.getWfProcess(st, processId).set_process_context(st, context);
	}

	@SneakyThrows
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getActivityContextMap(SharkTransaction st, String processId, String activityId) {
		return SharkFunctions.getWfActivity(st, processId, activityId).process_context(st);
	}

	@SneakyThrows
	public static void setActivityContextMap(SharkTransaction st, String processId, String activityId, Map<String, Object> context) {
		WfActivity activity = SharkFunctions.getWfActivity(st, processId, activityId);
		activity.set_process_context(st, context);
	}

	/** The process's variables, read in a transaction of its own. */
	public static Map<String, Object> getProcessContextMap(String processId) throws Exception {
		SharkTransaction st = Shark.getInstance().createTransaction();
		try {
			return getProcessContextMap(st, processId);
		} finally {
			SharkFunctions.ClearSharkTransaction(st);
		}
	}

	/** Sets the process's variables in a transaction of its own, committed. */
	public static void setProcessContextMap(String processId, Map<String, Object> context) throws Exception {
		SharkTransaction st = Shark.getInstance().createTransaction();
		try {
			WfProcess process = SharkFunctions.getWfProcess(st, processId);
			process.set_process_context(st, context);
			st.commit();
		} catch (Exception e) {
			st.rollback();
			throw e;
		} finally {
			SharkFunctions.ClearSharkTransaction(st);
		}
	}

	/** Sets the activity's variables in a transaction of its own, committed. */
	public static void setActivityContextMap(String processId, String activityId, Map<String, Object> context) throws Exception {
		SharkTransaction st = Shark.getInstance().createTransaction();
		try {
			setActivityContextMap(st, processId, activityId, context);
			st.commit();
		} catch (Exception e) {
			st.rollback();
			throw e;
		} finally {
			SharkFunctions.ClearSharkTransaction(st);
		}
	}

	/**
	 * Gives each document of the named class whose indexes hold all the search values the new values
	 * (by index name). A name that the class lacks is left out of the search and of the new values;
	 * with no search name known, or no class of that name, nothing is changed.
	 */
	public static void UpdateDocumentVariable(String sDocName, HashMap<String, String> searchVar, HashMap<String, String> newValues) {
		DBManagement dbm = new DBManagement();
		DocClassTable docClass = dbm.getDocClassByName(sDocName);
		if (docClass == null) {
			return;
		}
		String sDocClassId = docClass.getId().toString();
		HashMap<IndexTable, String> search = new HashMap<IndexTable, String>();
		searchVar.forEach((name, value) -> {
			IndexTable index = dbm.getIndexByNameInDocClass(sDocClassId, name);
			if (index != null) {
				search.put(index, value);
			}
		});
		HashMap<String, Object> values = new HashMap<String, Object>();
		newValues.forEach((name, value) -> {
			IndexTable index = dbm.getIndexByNameInDocClass(sDocClassId, name);
			if (index != null) {
				values.put(String.valueOf(index.getId()), value);
			}
		});
		if (search.isEmpty()) {
			return;
		}
		for (DocumentData document : DBManagement.SearchDocClass(search, sDocClassId, "", "", "", 0, 0, 0, 0, 0L)) {
			DBManagement.UpdateIndeciesToDB(values, sDocClassId, String.valueOf(document.getLDocumentId()));
		}
	}
}
