package standin.ifs;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the procedures of the IFS ERP's packages ifsapp.MPM_PURCHASE_ORDER_API that 016's
 * PrzeslaniePlanuPlatnosciDoIFS calls, and ifsapp.C_VALDADOR_UTIL_API that 007's BookingInterface calls: H2
 * aliases (schema/ifs/ifs.sql; the database is named IFSAPP, each package is its schema) over the tables of
 * that schema. H2 hands a procedure's OUT parameters the columns of its result's row at their places: for
 * MPM_PURCHASE_ORDER_API the last, proc_result, is TRUE where done, FALSE where not.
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

	/**
	 * C_VALDADOR_UTIL_API.insert_ext_inv_head_data: an invoice's head opens a new load of the external invoices, whose id
	 * is LOAD_ID (2nd); ERROR_MESSAGE (40th) where the supplier's invoice is booked in the company already.
	 */
	public static ResultSet insertInvoiceHead(Connection connection, String... p) throws SQLException {
		if (columnList(connection)) {
			return out(p);
		}
		if (number(connection, "SELECT COUNT(*) FROM EXT_INV_HEAD WHERE COMPANY = ? AND IDENTITY = ? AND INVOICE_NO = ? AND VOUCHER_NO IS NOT NULL",
				p[0], p[2], p[3]).signum() > 0) {
			return out(p, 39, "Invoice " + p[3] + " of supplier " + p[2] + " is already booked in company " + p[0]);
		}
		String loadId = number(connection, "SELECT NEXT VALUE FOR EXT_INV_LOAD_SEQ").toString();
		update(connection, "INSERT INTO EXT_INV_HEAD VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL)", loadId, p[0], p[2],
				p[3], p[4], p[5], p[6], p[8], p[9], p[10], p[11], p[12], p[13], p[14], p[15], p[16], p[19], p[20], p[21], p[35]);
		return out(p, 1, loadId, 40, "TRUE");
	}

	/** insert_ext_inv_item_data: a VAT line of the load (ERROR_MESSAGE 20th). */
	public static ResultSet insertInvoiceItem(Connection connection, String... p) throws SQLException {
		return loadRow(connection, p, 19, "INSERT INTO EXT_INV_ITEM VALUES (?, ?, ?, ?, ?, ?, ?, ?)", p[1], p[4], p[5], p[6], p[7], p[9], p[10], p[12]);
	}

	/** insert_ext_inv_post_data: a posting line of the load, its codes A to J (ERROR_MESSAGE 25th). */
	public static ResultSet insertInvoicePosting(Connection connection, String... p) throws SQLException {
		return loadRow(connection, p, 24, "INSERT INTO EXT_INV_POST VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", p[1], p[4], p[5],
				p[6], p[7], p[8], p[9], p[10], p[11], p[12], p[13], p[14], p[15], p[16], p[17], p[18], p[19], p[21]);
	}

	/** insert_pur_receipt_data: a line of the load matched to a purchase order's receipt (ERROR_MESSAGE 16th). */
	public static ResultSet insertPurchaseReceipt(Connection connection, String... p) throws SQLException {
		return loadRow(connection, p, 15, "INSERT INTO EXT_INV_RECEIPT VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", p[1], p[4], p[5], p[6], p[7], p[8],
				p[9], p[10], p[11], p[12], p[18]);
	}

	/** insert_ext_inv_pay_plan_data: a payment of the load's plan (ERROR_MESSAGE 19th). */
	public static ResultSet insertInvoicePayPlan(Connection connection, String... p) throws SQLException {
		return loadRow(connection, p, 18, "INSERT INTO EXT_INV_PAY_PLAN VALUES (?, ?, ?, ?, ?, ?)", p[1], p[4], p[5], p[9], p[14], p[15]);
	}

	/**
	 * create_purchase_invoice: the load becomes a booked invoice, its voucher number (VOUCHER_INFO, 9th) the next of the company's
	 * voucher type, where its postings and receipts come to the net amount of its VAT lines; else LOAD_ERR_MSG (7th).
	 */
	public static ResultSet createPurchaseInvoice(Connection connection, String... p) throws SQLException {
		if (columnList(connection)) {
			return out(p);
		}
		if (number(connection, "SELECT COUNT(*) FROM EXT_INV_HEAD WHERE LOAD_ID = ? AND VOUCHER_NO IS NULL", p[0]).signum() == 0) {
			return out(p, 1, "FALSE", 6, "Load " + p[0] + " is not an open load");
		}
		BigDecimal net = number(connection, "SELECT COALESCE(SUM(NET_AMOUNT), 0) FROM EXT_INV_ITEM WHERE LOAD_ID = ?", p[0]);
		BigDecimal posted = number(connection, "SELECT (SELECT COALESCE(SUM(AMOUNT), 0) FROM EXT_INV_POST WHERE LOAD_ID = ?)"
				+ " + (SELECT COALESCE(SUM(AMOUNT), 0) FROM EXT_INV_RECEIPT WHERE LOAD_ID = ?)", p[0], p[0]);
		if (net.compareTo(posted) != 0) {
			return out(p, 1, "FALSE", 6, "Posted amount " + posted + " differs from the invoice's net amount " + net);
		}
		String voucherNo = number(connection, "SELECT COALESCE(MAX(VOUCHER_NO), 0) + 1 FROM EXT_INV_HEAD WHERE (COMPANY, VOUCHER_TYPE) ="
				+ " (SELECT COMPANY, VOUCHER_TYPE FROM EXT_INV_HEAD WHERE LOAD_ID = ?)", p[0]).toString();
		update(connection, "UPDATE EXT_INV_HEAD SET VOUCHER_NO = ? WHERE LOAD_ID = ?", voucherNo, p[0]);
		return out(p, 1, "TRUE", 8, voucherNo);
	}

	/** A row of the open load p[1] written, PROC_RESULT after ERROR_MESSAGE TRUE; that error where the load is not open. */
	private static ResultSet loadRow(Connection connection, String[] p, int error, String sql, String... values) throws SQLException {
		if (columnList(connection)) {
			return out(p);
		}
		if (number(connection, "SELECT COUNT(*) FROM EXT_INV_HEAD WHERE LOAD_ID = ? AND VOUCHER_NO IS NULL", p[1]).signum() == 0) {
			return out(p, error, "Load " + p[1] + " is not an open load");
		}
		update(connection, sql, values);
		return out(p, error + 1, "TRUE");
	}

	/** The row of a call of the parameters given, holding at each place named the value that follows it. */
	private static ResultSet out(String[] p, Object... placesAndValues) {
		SimpleResultSet row = new SimpleResultSet();
		for (int i = 0; i < p.length; i++) {
			row.addColumn("P" + i, Types.VARCHAR, 4000, 0);
		}
		Object[] values = new Object[p.length];
		for (int i = 0; i < placesAndValues.length; i += 2) {
			values[(Integer) placesAndValues[i]] = placesAndValues[i + 1];
		}
		row.addRow(values);
		return row;
	}

	/** The number that the query gives. */
	private static BigDecimal number(Connection connection, String sql, String... parameters) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setString(i + 1, parameters[i]);
			}
			try (ResultSet result = statement.executeQuery()) {
				result.next();
				return result.getBigDecimal(1);
			}
		}
	}

	/** Whether H2 calls the procedure for its result's columns alone. */
	private static boolean columnList(Connection connection) throws SQLException {
		return connection.getMetaData().getURL().equals("jdbc:columnlist:connection");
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
		if (columnList(connection)) {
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
