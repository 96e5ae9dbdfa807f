package standin.iscala;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the stored procedures of the iScala accounting system's SQL Server database that
 * 004_com's IScalaSystemIntegration calls: H2 aliases (schema/iscala/iscala.sql) over the tables of
 * that schema, each giving the columns that its caller reads.
 */
public class IScalaProcedures {

	/** WgetSupSca: the suppliers of a tax number, a supplier number and a name; an empty argument matches any. */
	public static ResultSet getSuppliers(Connection connection, String vatNumber, String supplierCode, String supplierName) throws SQLException {
		return query(connection, "SELECT NIP AS \"NIP\", SUPPLIER_NAME AS \"SupplierName\", SUPPLIER_CODE AS \"SupplierCode\","
				+ " BANK_GIRO_AC AS \"BankGiroAC\", BANK_CODE AS \"BankCode\", BANK_ACC_NO AS \"BankAccNo\", BANK_OFFICE AS \"BankOffice\","
				+ " SWIFT_ADDRESS AS \"SWIFTAddress\", PAYMENT_TERM AS \"PaymentTerm\", STREET AS \"Street\", CITY AS \"City\","
				+ " COUNTRY AS \"Country\", ACC_STRING AS \"AccString\" FROM SUPPLIER"
				+ " WHERE (? = '' OR NIP = ?) AND (? = '' OR SUPPLIER_CODE = ?) AND (? = '' OR SUPPLIER_NAME = ?) ORDER BY SUPPLIER_CODE",
				vatNumber, vatNumber, supplierCode, supplierCode, supplierName, supplierName);
	}

	/** WgetPaymSca: the payment terms with their number of days. */
	public static ResultSet getPaymentTerms(Connection connection) throws SQLException {
		return query(connection, "SELECT CODE AS \"Kod\", DESCRIPTION AS \"Opis\", DAYS AS \"Ildni\" FROM PAYMENT_TERM ORDER BY CODE");
	}

	/** WgetAccSca: the financial accounts of a year with their dimensions (a flag a dimension, 1 where the line must give it). */
	public static ResultSet getAccounts(Connection connection, String year) throws SQLException {
		return query(connection, "SELECT ACCOUNT AS \"KontoFIN\", NAME AS \"Nazwa\", DIMENSIONS AS \"Wym\" FROM ACCOUNT_FIN WHERE FIN_YEAR = ? ORDER BY ACCOUNT", year);
	}

	/** WgetKodVatSca: the VAT codes with their rate and account. */
	public static ResultSet getVatCodes(Connection connection) throws SQLException {
		return query(connection, "SELECT CODE AS \"KodVAT\", DESCRIPTION AS \"Opis\", RATE AS \"ProcentVat\", ACCOUNT AS \"Konto\" FROM VAT_CODE ORDER BY CODE");
	}

	/** WcheckInvScala: 1 where the supplier's invoice of that number (and date, where given) is booked, else 0. */
	public static int checkInvoice(Connection connection, String supplierCode, String invoiceNumber, String invoiceDate) throws SQLException {
		try (ResultSet invoices = query(connection, "SELECT COUNT(*) FROM INVOICE WHERE SUPPLIER_CODE = ? AND INVOICE_NO = ?"
				+ " AND (? = '' OR INVOICE_DATE = ?)", supplierCode, invoiceNumber, invoiceDate, invoiceDate)) {
			invoices.next();
			return invoices.getInt(1) > 0 ? 1 : 0;
		}
	}

	static ResultSet query(Connection connection, String sql, String... parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < parameters.length; i++) {
			statement.setString(i + 1, parameters[i] == null ? "" : parameters[i]);
		}
		return statement.executeQuery();
	}
}
