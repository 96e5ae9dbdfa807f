package standin.hr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the stored procedures of the HR system (the ODBC data source kali12.30) that 004_com's
 * HrSystemIntegration calls: H2 aliases (schema/odbc/kali12.30.sql) over the tables of that schema,
 * each giving the columns that its caller reads.
 */
public class HrProcedures {

	/** procpr: the employee of a personal number, or of a PESEL where no number is given. */
	public static ResultSet employee(Connection connection, Integer ip, String pesel) throws SQLException {
		return query(connection, "SELECT * FROM EMPLOYEE WHERE IP = ? OR (? IS NULL AND PESEL = ?)", ip, ip, pesel);
	}

	/** procur: the employee's leave of a year. */
	public static ResultSet leave(Connection connection, Integer ip, String year) throws SQLException {
		return query(connection, "SELECT * FROM LEAVE_BALANCE WHERE IP = ? AND LEAVE_YEAR = ?", ip, year);
	}

	/** proczast: the employees of an organisational unit. */
	public static ResultSet unitEmployees(Connection connection, String unit) throws SQLException {
		return query(connection, "SELECT IP, NAZWISKO, IMIE, JEDORG FROM EMPLOYEE WHERE JEDORG = ? ORDER BY NAZWISKO, IMIE", unit);
	}

	/** procwniosek: WN 1 where the leave application is registered in the HR system, else 0. */
	public static ResultSet application(Connection connection, String number) throws SQLException {
		return query(connection, "SELECT CASE WHEN EXISTS (SELECT 1 FROM LEAVE_APPLICATION WHERE NUMBER = ?) THEN 1 ELSE 0 END AS WN", number);
	}

	/** iledni: the working days (Monday to Friday) from one date to another (yyyy/MM/dd), both counted; "Brak pracownika" for an unknown employee. */
	public static ResultSet workingDays(Connection connection, Integer ip, String from, String to) throws SQLException {
		SimpleResultSet result = new SimpleResultSet();
		result.addColumn("WYNIK", Types.VARCHAR, 50, 0);
		if (connection.getMetaData().getURL().equals("jdbc:columnlist:connection")) {
			return result;
		}
		try (ResultSet employee = employee(connection, ip, null)) {
			if (!employee.next()) {
				result.addRow("Brak pracownika");
				return result;
			}
		}
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy/MM/dd");
		int days = 0;
		for (LocalDate day = LocalDate.parse(from, format); !day.isAfter(LocalDate.parse(to, format)); day = day.plusDays(1)) {
			if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) {
				days++;
			}
		}
		result.addRow(String.valueOf(days));
		return result;
	}

	private static ResultSet query(Connection connection, String sql, Object... parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < parameters.length; i++) {
			statement.setObject(i + 1, parameters[i]);
		}
		return statement.executeQuery();
	}
}
