package com.talrarex.util.extension;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.cuf.math.MathFunctions;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.Package;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.json.JSONObject;

/**
 * The invoice flow's (proces_faktur) shared helpers: the amounts and dates of its forms, the columns of its tables
 * (variable sets, whose variables hold one ';'-joined cell per row) and the names of its variables; its queries on the
 * IFS ERP (stored by name in pm_datachooser_queries, with named parameters :name, run on java:comp/env/IFSResource) and
 * its virtual tables as data chooser rows.
 */
public class ClientUtils {

	/** The invoice form's dates, e.g. 2024-03-31. */
	public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

	/** Amounts as the messages show them: two decimals, e.g. 1234.50. */
	public static final DecimalFormat DF = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

	/** A column of a table: its variable id and the name that the messages show. */
	public static class Column {
		private final String id;
		private final String name;

		public Column(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	/** Rounds half up to the given decimal places, e.g. 2.345 to 2.35. */
	public static BigDecimal round(Double value, int places) {
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP);
	}

	/** The sum of a table column's cells ("100,50;23;" gives 123.5); blank cells count nothing. */
	public static Double sumValuesFromDTColumn(String columnValues) {
		double sum = 0;
		if (columnValues != null) {
			for (String cell : columnValues.split(";")) {
				if (!StringUtils.isBlank(cell)) {
					sum = MathFunctions.add(sum, Double.valueOf(cell.trim().replace(",", ".")));
				}
			}
		}
		return sum;
	}

	/** The name of a process definition's variable, or its id where the definition does not name it. */
	public static String getVarNameById(String packageId, String processDefId, String variableId) {
		Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		if (pack != null && pack.getWorkflowProcess(processDefId) != null) {
			DataFields dataFields = pack.getWorkflowProcess(processDefId).getDataFields();
			for (int i = 0; i < dataFields.size(); i++) {
				DataField dataField = (DataField) dataFields.get(i);
				if (dataField.getId().equals(variableId) && !StringUtils.isBlank(dataField.getName())) {
					return dataField.getName();
				}
			}
		}
		return variableId;
	}

	/**
	 * The check of a table (variable set) of a form, by the validator's parameters: the table's id, its name, whether
	 * it must hold a row ("true") and the columns that each row must fill, as "[column#column]".
	 */
	public static void validateVariableSet(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		int tableId = Integer.parseInt(parameters[0].getId());
		String tableName = parameters[1].getId();
		boolean notEmpty = Boolean.parseBoolean(parameters[2].getId());
		String columnIds = parameters[3].getId();
		String[] columns = StringUtils.isBlank(columnIds) ? new String[0] : columnIds.substring(1, columnIds.length() - 1).split("#");
		int rows = 0;
		String[][] cells = new String[columns.length][];
		for (int c = 0; c < columns.length; c++) {
			String value = activityForm.getVariables().get(columns[c]);
			cells[c] = StringUtils.isEmpty(value) ? new String[0] : value.split(";", -1);
			rows = Math.max(rows, cells[c].length);
		}
		if (rows == 0) {
			if (notEmpty) {
				errors.addGlobalError("Tabela: <b> " + tableName + " </b> nie może być pusta.");
			}
			return;
		}
		for (int i = 0; i < rows; i++) {
			for (int c = 0; c < columns.length; c++) {
				if (i >= cells[c].length || StringUtils.isBlank(cells[c][i])) {
					errors.addVariableSetFieldError(tableId, i, columns[c], "Kolumnę: <b> " + getVarNameById(null, activityForm.getProcessDefId(), columns[c])
							+ " </b> w tabeli: <b> " + tableName + " </b> należy uzupełnić w wierszu nr: <b> " + (i + 1) + " </b>.");
				}
			}
		}
	}

	private static final Pattern PARAMETER = Pattern.compile("(?<![:\\w]):([A-Za-z_]\\w*)");

	private static final String[] CODE_COLUMNS = { "kod_b", "kod_c", "kod_d", "kod_e", "kod_f", "kod_g", "kod_h", "kod_i", "kod_j" };

	/** The SQL of the stored query of that name. */
	public static String getQueryFromDB(SQLFinder sqlFinder, String queryName) {
		SQLBuilder builder = new SQLBuilder("select query from pm_datachooser_queries where name = :name");
		builder.setParameter("name", queryName);
		List<Map<String, Object>> rows = sqlFinder.find(builder);
		if (rows.isEmpty()) {
			throw new IllegalArgumentException("Brak zapytania: " + queryName);
		}
		return rows.get(0).get("query").toString();
	}

	/** The rows of a stored IFS query, the i-th column of each under the i-th mapping. */
	private static List<Map<String, String>> runIfsQuery(String queryName, List<ClientQueryParam> params, List<String> mappings) throws Exception {
		Connection connection = IntegrationIFS.getConnection();
		if (connection == null) {
			throw new IllegalStateException("Brak połączenia z IFS.");
		}
		try {
			return runIfsQuery(connection, queryName, params, mappings);
		} finally {
			IntegrationIFS.disconnect(connection);
		}
	}

	private static List<Map<String, String>> runIfsQuery(Connection connection, String queryName, List<ClientQueryParam> params,
			List<String> mappings) throws SQLException {
		String query = getQueryFromDB(FinderFactory.getSQLFinder(), queryName);
		Map<String, ClientQueryParam> values = new HashMap<>();
		for (ClientQueryParam param : params) {
			values.put(param.getName(), param);
		}
		List<Object> bound = new ArrayList<>();
		Matcher matcher = PARAMETER.matcher(query);
		StringBuilder sql = new StringBuilder();
		while (matcher.find()) {
			ClientQueryParam param = values.get(matcher.group(1));
			if (param != null && param.getType() == SqlTypes.COLLECTION) {
				Collection<?> items = (Collection<?>) param.getValue();
				bound.addAll(items);
				matcher.appendReplacement(sql, String.join(", ", Collections.nCopies(items.size(), "?")));
				continue;
			}
			bound.add(param == null ? null : param.getValue());
			matcher.appendReplacement(sql, "?");
		}
		matcher.appendTail(sql);
		List<Map<String, String>> results = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
			for (int i = 0; i < bound.size(); i++) {
				statement.setObject(i + 1, bound.get(i));
			}
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					Map<String, String> row = new LinkedHashMap<>();
					for (int i = 0; i < mappings.size(); i++) {
						String value = rs.getString(i + 1);
						row.put(mappings.get(i), value == null ? "" : value);
					}
					results.add(row);
				}
			}
		}
		return results;
	}

	private static SessionFactory ifsSessionFactory;

	/** A new Hibernate session on the IFS database (java:comp/env/IFSResource); the caller closes it. */
	public static synchronized Session getIfsSession() throws NamingException {
		if (ifsSessionFactory == null) {
			org.hibernate.cfg.Configuration configuration = new org.hibernate.cfg.Configuration();
			configuration.getProperties().put(AvailableSettings.DATASOURCE, new InitialContext().lookup("java:comp/env/IFSResource"));
			ifsSessionFactory = configuration.buildSessionFactory();
		}
		return ifsSessionFactory.openSession();
	}

	/** The rows of a stored IFS query run in the session, the i-th column of each under the i-th mapping. */
	public static List<Map<String, String>> getIfsQueryResults(Session sess, String queryName, List<ClientQueryParam> params,
			List<String> mappings) {
		return sess.doReturningWork(connection -> runIfsQuery(connection, queryName, params, mappings));
	}

	/**
	 * Calls an IFS procedure in the session; each parameter is { value, "IN" } or { name, "OUT" }. The values of the OUT
	 * parameters by their names, null where the call fails.
	 */
	public static Map<String, String> executeIfsProcedure(String packageName, String functionName, List<Object[]> params, Session sess) {
		return sess.doReturningWork(connection -> IntegrationIFS.executeProcedure(packageName, functionName, new ArrayList<>(params), connection));
	}

	/** The suppliers that no invoice may be booked for: the stored IFS query "PF - Zakazani dostawcy", by id to the comment shown. */
	public static Map<String, String> getBannedSuppliers() throws Exception {
		Map<String, String> banned = new HashMap<>();
		for (Map<String, String> row : runIfsQuery("PF - Zakazani dostawcy", new ArrayList<>(), List.of("id_dostawcy", "komentarz"))) {
			banned.put(row.get("id_dostawcy"), row.get("komentarz"));
		}
		return banned;
	}

	/** The rows whose first filterColumns values hold the filter (any case), all of them where the filter is blank. */
	private static List<Map<String, String>> filter(List<Map<String, String>> rows, String filter, List<String> mappings, int filterColumns) {
		if (StringUtils.isBlank(filter)) {
			return rows;
		}
		List<Map<String, String>> results = new ArrayList<>();
		for (Map<String, String> row : rows) {
			for (int i = 0; i < Math.min(filterColumns, mappings.size()); i++) {
				if (StringUtils.containsIgnoreCase(row.get(mappings.get(i)), filter.trim())) {
					results.add(row);
					break;
				}
			}
		}
		return results;
	}

	public static List<Map<String, String>> getIfsQueryDCResults(String queryName, String filter, int startItem, int limit,
			List<ClientQueryParam> params, List<String> mappings) throws Exception {
		return getIfsQueryDCResults(queryName, filter, startItem, limit, params, params, mappings, 1);
	}

	public static List<Map<String, String>> getIfsQueryDCResults(String queryName, String filter, int startItem, int limit,
			List<ClientQueryParam> countParams, List<ClientQueryParam> params, List<String> mappings) throws Exception {
		return getIfsQueryDCResults(queryName, filter, startItem, limit, countParams, params, mappings, 1);
	}

	/**
	 * A page of a stored IFS query's rows for a data chooser, filtered on its first filterColumns columns; the first row
	 * holds under "count" how many rows the filter leaves with countParams.
	 */
	public static List<Map<String, String>> getIfsQueryDCResults(String queryName, String filter, int startItem, int limit,
			List<ClientQueryParam> countParams, List<ClientQueryParam> params, List<String> mappings, int filterColumns) throws Exception {
		List<Map<String, String>> rows = filter(runIfsQuery(queryName, params, mappings), filter, mappings, filterColumns);
		int count = countParams == params ? rows.size() : filter(runIfsQuery(queryName, countParams, mappings), filter, mappings, filterColumns).size();
		List<Map<String, String>> results = new ArrayList<>(rows.subList(Math.min(startItem, rows.size()), Math.min(startItem + limit, rows.size())));
		if (!results.isEmpty()) {
			results.get(0).put("count", String.valueOf(count));
		}
		return results;
	}

	/** Each code A row's required code columns (kod_X_wymagany) as one JSON object under charakterystyka_kolumn. */
	public static void joinColumnCharacteristic(List<Map<String, String>> results) {
		for (Map<String, String> result : results) {
			JSONObject characteristic = new JSONObject();
			for (String column : CODE_COLUMNS) {
				characteristic.put(column, StringUtils.defaultString(result.get(column + "_wymagany")));
			}
			result.put("charakterystyka_kolumn", characteristic.toString());
		}
	}

	/** Whether the virtual table stands with each of the columns. */
	public static boolean checkIfVTableAndVColumnsExists(String vTable, String[] vColumns) {
		if (!VTable.exists(vTable)) {
			return false;
		}
		for (String vColumn : vColumns) {
			if (!VColumn.exists(vTable, vColumn)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The records as data chooser rows, the value of vColumns[i] under dcMappings[i]; where the filter is not blank, only
	 * those whose value of one of the filter columns holds it (any case).
	 */
	public static List<Map<String, String>> mapVTableRecordsToDataChooserResults(List<Record> records, String[] dcMappings,
			String[] vColumns, String filter, String[] filterColumns) {
		List<Map<String, String>> results = new ArrayList<>();
		for (Record record : records) {
			boolean matches = StringUtils.isBlank(filter);
			for (String filterColumn : filterColumns) {
				Object value = record.getValue(filterColumn);
				matches = matches || value != null && StringUtils.containsIgnoreCase(value.toString(), filter.trim());
			}
			if (matches) {
				Map<String, String> result = new LinkedHashMap<>();
				for (int i = 0; i < vColumns.length; i++) {
					Object value = record.getValue(vColumns[i]);
					result.put(dcMappings[i], value == null ? "" : value.toString());
				}
				results.add(result);
			}
		}
		return results;
	}

	/** Puts the real name of the login of each login column under its name column. */
	public static void addRealNamesToDCResults(List<Map<String, String>> results, Map<String, String> loginRealNameColumns) {
		Map<String, String> realNames = UsersManagement.getAllUserIdRealNamePairs(false);
		for (Map<String, String> result : results) {
			for (Map.Entry<String, String> columns : loginRealNameColumns.entrySet()) {
				String login = result.get(columns.getKey());
				result.put(columns.getValue(), login == null ? "" : realNames.getOrDefault(login, login));
			}
		}
	}

	/** Adds the comment to the activity as the admin, now. */
	public static void addComment(String processId, String activityId, String comment) {
		new DBManagement().addComments(new CommentsTable(processId, activityId, "admin", comment, System.currentTimeMillis()));
	}

	/** The user's superiors, nearest first; the company's structure is the program's one structure of users. */
	public static List<String> getSuperiors(String login, String companySymbol) {
		return UsersManagement.getUserSuperior(login);
	}
}
