package standin.outside;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Stand-in for an outside SQL Server database (iScala, Alloy): the H2 database of its URL, where a
 * batch that is only a procedure's name and its literal arguments (SQL Server runs it as
 * {@code EXEC name 'a','b'}) runs as H2's {@code CALL name('a','b')} of the alias of that name.
 */
public class ProcedureCallDataSource implements DataSource {

	private final JdbcDataSource h2 = new JdbcDataSource();

	private static final String LITERAL = "(?:'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?)";
	private static final Pattern BARE_CALL = Pattern.compile(
			"^\\s*([A-Za-z_]\\w*)((?:\\s+" + LITERAL + "(?:\\s*,\\s*" + LITERAL + ")*)?)\\s*;?\\s*$", Pattern.DOTALL);

	/** The SQL, a bare procedure call as H2's CALL. */
	static String translate(String sql) {
		Matcher call = BARE_CALL.matcher(sql);
		return call.matches() ? "CALL " + call.group(1) + "(" + call.group(2).trim() + ")" : sql;
	}

	/** The H2 database's URL. */
	public void setUrl(String url) {
		h2.setURL(url);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return (Connection) translating(Connection.class, h2.getConnection());
	}

	@Override
	public Connection getConnection(String user, String password) throws SQLException {
		return (Connection) translating(Connection.class, h2.getConnection(user, password));
	}

	@Override
	public PrintWriter getLogWriter() {
		return h2.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) {
		h2.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) {
		h2.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() {
		return h2.getLoginTimeout();
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		return h2.unwrap(type);
	}

	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		return h2.isWrapperFor(type);
	}

	/** The connection or statement with the SQL of each call translated; statements it makes are wrapped too. */
	private static Object translating(Class<?> type, Object target) {
		return Proxy.newProxyInstance(ProcedureCallDataSource.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String) {
				args[0] = translate((String) args[0]);
			}
			try {
				Object result = method.invoke(target, args);
				return method.getName().equals("createStatement") ? translating(Statement.class, result) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}
}
