package standin.delta;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the stored procedure of the Delta invoice system's DB2 database that 004_com's
 * DeltaSystemIntegration.insertInvoiceHeaderToDelta calls: an H2 alias (schema/delta/delta.sql) over its
 * INVOICE_HEADER table. H2 hands a procedure's OUT parameters the columns of its result's row at their
 * places, so the result holds the twelve parameters, the code and message in the last two.
 */
public class DeltaProcedures {

	/** DELTA_HEADER: stores an invoice's header; code 1 and a message where the document already has one. */
	public static ResultSet insertHeader(Connection connection, String documentId, String nip, String invoiceNo, String invoiceNoIScala,
			Date issued, Date received, Double netAmount, String reserved, String login, String reserved2, Integer code, String message)
			throws SQLException {
		int answer = 0;
		String text = "";
		// H2 calls it first for its result's columns alone
		boolean call = !connection.getMetaData().getURL().equals("jdbc:columnlist:connection");
		if (call) {
			try (PreparedStatement exists = connection.prepareStatement("SELECT 1 FROM INVOICE_HEADER WHERE DOCUMENT_ID = ?")) {
				exists.setString(1, documentId);
				if (exists.executeQuery().next()) {
					answer = 1;
					text = "Nagłówek dokumentu " + documentId + " już istnieje";
				}
			}
		}
		if (call && answer == 0) {
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO INVOICE_HEADER (DOCUMENT_ID, NIP, INVOICE_NO, INVOICE_NO_ISCALA,"
					+ " ISSUE_DATE, RECEIPT_DATE, NET_AMOUNT, LOGIN) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
				Object[] values = { documentId, nip, invoiceNo, invoiceNoIScala, issued, received, netAmount, login };
				for (int i = 0; i < values.length; i++) {
					insert.setObject(i + 1, values[i]);
				}
				insert.executeUpdate();
			}
		}
		SimpleResultSet result = new SimpleResultSet();
		for (int i = 1; i <= 10; i++) {
			result.addColumn("P" + i, Types.VARCHAR, 100, 0);
		}
		result.addColumn("CODE", Types.INTEGER, 10, 0);
		result.addColumn("MESSAGE", Types.VARCHAR, 1000, 0);
		result.addRow(documentId, nip, invoiceNo, invoiceNoIScala, issued, received, netAmount, reserved, login, reserved2, answer, text);
		return result;
	}
}
