package sun.jdbc.odbc;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Stand-in for the JDBC-ODBC bridge (gone since Java 8) with the Excel driver: a {@code jdbc:odbc:}
 * URL's workbook ({@code DBQ=path}) is read with POI into an in-memory H2 database, each sheet a
 * table named {@code Sheet$} whose columns are the first row's texts (as text, like the cells
 * shown), and the SQL runs there, {@code [Sheet$]} read as that table. Names are matched without
 * regard to case, as the Excel driver matches them. Changes are not written back to the workbook.
 * A URL without a workbook names a data source (DSN) of another database: the H2 file database of
 * its name under {@code h2.outside.dir} (default ./target/outside), with the tables and routines of
 * {@code schema/odbc/DSN.sql}; a routine's server ({@code name@server}) is that database, and an
 * argument left empty is NULL.
 */
public class JdbcOdbcDriver implements Driver {

	private static final Pattern WORKBOOK = Pattern.compile("(?i)DBQ=([^;]*)");
	private static final Pattern SHEET = Pattern.compile("\\[([^\\]]+)\\]");

	static {
		try {
			DriverManager.registerDriver(new JdbcOdbcDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:odbc:");
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Matcher workbookPath = WORKBOOK.matcher(url);
		if (!workbookPath.find()) {
			String dsn = url.substring("jdbc:odbc:".length()).split(";")[0];
			Connection database = DriverManager.getConnection("jdbc:h2:" + System.getProperty("h2.outside.dir", "./target/outside") + "/" + dsn
					+ ";AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:schema/odbc/" + dsn + ".sql'");
			return (Connection) rewriting(Connection.class, database, JdbcOdbcDriver::routines);
		}
		Connection h2 = DriverManager.getConnection("jdbc:h2:mem:odbc" + UUID.randomUUID()
				+ ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
		try (Workbook workbook = WorkbookFactory.create(new File(workbookPath.group(1)), null, true)) {
			for (Sheet sheet : workbook) {
				load(h2, sheet);
			}
		} catch (Exception e) {
			h2.close();
			throw new SQLException("Cannot read the workbook " + workbookPath.group(1), e);
		}
		return (Connection) rewriting(Connection.class, h2, JdbcOdbcDriver::translate);
	}

	private static void load(Connection h2, Sheet sheet) throws SQLException {
		DataFormatter formatter = new DataFormatter();
		Row header = sheet.getRow(sheet.getFirstRowNum());
		if (header == null) {
			return;
		}
		List<String> columns = new ArrayList<>();
		for (int i = 0; i < header.getLastCellNum(); i++) {
			String name = formatter.formatCellValue(header.getCell(i)).trim();
			columns.add(quote(name.isEmpty() ? "F" + (i + 1) : name));
		}
		String table = quote(sheet.getSheetName() + "$");
		try (Statement create = h2.createStatement()) {
			create.execute("create table " + table + " (" + String.join(" varchar, ", columns) + " varchar)");
		}
		String marks = String.join(", ", java.util.Collections.nCopies(columns.size(), "?"));
		try (PreparedStatement insert = h2.prepareStatement("insert into " + table + " values (" + marks + ")")) {
			for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				for (int i = 0; i < columns.size(); i++) {
					String value = formatter.formatCellValue(row.getCell(i));
					insert.setString(i + 1, value.isEmpty() ? null : value);
				}
				insert.executeUpdate();
			}
		}
	}

	private static String quote(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	/** The SQL with each [Sheet$] as the quoted table name. */
	static String translate(String sql) {
		return SHEET.matcher(sql).replaceAll(m -> Matcher.quoteReplacement(quote(m.group(1))));
	}

	/** The SQL of a data source with each routine's server dropped and each empty argument as NULL. */
	static String routines(String sql) {
		return sql.replaceAll("(\\w+)@\\w+\\s*\\(", "$1(").replaceAll("\\(\\s*,", "(NULL,").replaceAll(",\\s*(?=[,)])", ", NULL");
	}

	/** The connection or statement with the SQL of each call translated; statements it makes are wrapped too. */
	private static Object rewriting(Class<?> type, Object target, UnaryOperator<String> translation) {
		return Proxy.newProxyInstance(JdbcOdbcDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String) {
				args[0] = translation.apply((String) args[0]);
			}
			try {
				Object result = method.invoke(target, args);
				if (method.getName().equals("createStatement")) {
					return rewriting(Statement.class, result, translation);
				}
				return result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
