package standin.ifs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the procedures of the IFS ERP's package ifsapp.MPM_PURCHASE_ORDER_API that 016's
 * PrzeslaniePlanuPlatnosciDoIFS calls: H2 aliases (schema/ifs/ifs.sql; the database is named IFSAPP, the
 * package is its schema) over the tables of that schema. H2 hands a procedure's OUT parameters the
 * columns of its result's row at their places: the last, proc_result, is TRUE where done, FALSE where not.
 */
public class IfsProcedures {

	/** Insert_Ext_Paym_Plan_Row_Data: a row of an invoice's payment plan, loaded under its load id. */
	public static ResultSet insertPaymentPlanRow(Connection connection, String company, String loadId, String invoiceType, String invoiceNo,
			String identity, String currency, String currencyRate, String term, String amount, String authorisation, String result)
			throws SQLException {
		return row(update(connection, "INSERT INTO EXT_PAYM_PLAN_ROW VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", company, loadId, invoiceType,
				invoiceNo, identity, currency, currencyRate, term, amount, authorisation), 10);
	}

	/** Update_Payment_Plan: the invoice's payment plan becomes the rows of the load; FALSE where the load holds none of it. */
	public static ResultSet updatePaymentPlan(Connection connection, String company, String loadId, String invoiceType, String invoiceNo,
			String identity, String result) throws SQLException {
		String invoice = " WHERE COMPANY = ? AND INVOICE_TYPE = ? AND INVOICE_NO = ? AND IDENTITY = ?";
		update(connection, "DELETE FROM PAYMENT_PLAN" + invoice, company, invoiceType, invoiceNo, identity);
		return row(update(connection, "INSERT INTO PAYMENT_PLAN SELECT COMPANY, INVOICE_TYPE, INVOICE_NO, IDENTITY, CURRENCY, TERM, AMOUNT,"
				+ " AUTHORISATION FROM EXT_PAYM_PLAN_ROW" + invoice + " AND LOAD_ID = ?", company, invoiceType, invoiceNo, identity, loadId), 5);
	}

	/** The row of a call of the inputs given: proc_result after them, TRUE where rows were written. */
	private static ResultSet row(int written, int inputs) {
		SimpleResultSet row = new SimpleResultSet();
		for (int i = 0; i <= inputs; i++) {
			row.addColumn("P" + i, Types.VARCHAR, 20, 0);
		}
		Object[] values = new Object[inputs + 1];
		values[inputs] = written > 0 ? "TRUE" : "FALSE";
		row.addRow(values);
		return row;
	}

	/** The rows written; none where H2 calls the procedure for its result's columns alone. */
	private static int update(Connection connection, String sql, String... parameters) throws SQLException {
		if (connection.getMetaData().getURL().equals("jdbc:columnlist:connection")) {
			return 0;
		}
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setString(i + 1, parameters[i]);
			}
			return statement.executeUpdate();
		}
	}
}
