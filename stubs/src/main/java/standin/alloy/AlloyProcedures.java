package standin.alloy;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the stored procedures of the Alloy asset system's SQL Server database that 004_com's
 * AlloySystemIntegration.getListAssets and updateDataInAlloy call: H2 aliases (schema/alloy/alloy.sql) over its ASSET table.
 */
public class AlloyProcedures {

	/** WgetAssetAll_ms: the assets whose tag lies between the two given, with their accounts and dimensions. */
	public static ResultSet getAssets(Connection connection, String startTag, String endTag) throws SQLException {
		PreparedStatement statement = connection.prepareStatement("SELECT ASSET_TAG AS \"Asset_Tag\", FIN AS \"FIN\", POL AS \"POL\","
				+ " SBU AS \"SBU\", CPK AS \"CPK\" FROM ASSET WHERE ASSET_TAG BETWEEN ? AND ? ORDER BY ASSET_TAG");
		statement.setString(1, startTag);
		statement.setString(2, endTag);
		return statement.executeQuery();
	}

	/**
	 * WupdAssetAll_ms: records on the asset of the tag the invoice's number, the net amount booked on it, the invoice's date (as
	 * SQL Server reads "yyyyMMdd HH:mm:ss") and the link to its document; 1 where the asset is held, else 0.
	 */
	public static int updateAsset(Connection connection, String tag, String invoiceNo, BigDecimal amount, String date, String link)
			throws SQLException {
		PreparedStatement statement = connection.prepareStatement(
				"UPDATE ASSET SET INVOICE_NO = ?, AMOUNT = ?, INVOICE_DATE = ?, LINK = ? WHERE ASSET_TAG = ?");
		statement.setString(1, invoiceNo);
		statement.setBigDecimal(2, amount);
		statement.setTimestamp(3, Timestamp.valueOf(LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"))));
		statement.setString(4, link);
		statement.setString(5, tag);
		return statement.executeUpdate();
	}
}
