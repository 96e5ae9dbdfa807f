package standin.alloy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the stored procedure of the Alloy asset system's SQL Server database that 004_com's
 * AlloySystemIntegration.getListAssets calls: an H2 alias (schema/alloy/alloy.sql) over its ASSET table.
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
}
