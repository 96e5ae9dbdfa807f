/*
 * Reads and writes the goods receipts of an invoice process. Receipts paired with a process are
 * read from and replaced in the program's own table through the container's JNDI data source. A
 * supplier's receipts are read from the external database that IntegrationIFS connects to. Each
 * public method opens and closes its own connection, logs any exception and reports failure
 * through its return value (null or false) instead of throwing, so callers must check it.
 */
package com.talrarex.gwt.PzModule.server;

import com.talrarex.gwt.PzModule.server.DbMap.PzData;
import com.talrarex.util.Integrations.IntegrationIFS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * The goods receipts (PZ) of the invoice process: those paired with a process, kept in the program's
 * table pm_cust_zlomrex_pz, and the supplier's receipts in IFS (PURCHASE_RECEIPT).
 */
public class DbFunction {

	public static Logger log = Logger.getLogger(DbFunction.class);

	/**
	 * Pairs of a table column and the title that the module's table gives it. The order fixes the
	 * insert's parameters: entry i goes to parameter 4 + i, after the three fixed ones.
	 */
	private static final String[][] COLUMNS = { { "nrzamowienia", "Nr ZZ" }, { "nrpozycji", "Nr poz" },
			{ "nrwagonu", "Nr wagonu/dok. przyjecia" }, { "nazwapoz", "Nazwa pozycji" }, { "jmiary", "J. miary" }, { "idawiza", "Id awiza" },
			{ "ilosc", "Ilość" }, { "nowailosc", "Nowa ilość" }, { "cenajd", "Cena jedn." }, { "nowacenajd", "Nowa cena jedn." },
			{ "wartoscnowailosnowacena", "Wartość" } };

	/**
	 * Looks up the data source anew on each call and returns a fresh connection that the caller
	 * must close, which the try-with-resources blocks here do.
	 */
	private static Connection connect() throws Exception {
		return ((DataSource) new InitialContext().lookup("java:comp/env/PlusWorkflowResource")).getConnection();
	}

	/** The receipts paired with the process, in the order they were saved; null where they cannot be read. */
	public static List<PzData> getPzDataForProcess(String processId) {
		try (Connection connection = connect();
				PreparedStatement statement = connection.prepareStatement("select * from pm_cust_zlomrex_pz where processid = ? order by id")) {
			statement.setString(1, processId);
			List<PzData> list = new ArrayList<>();
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					PzData pz = new PzData();
					pz.setId(rs.getLong("id"));
					pz.setProcessId(rs.getString("processid"));
					pz.setNrDostawcy(rs.getString("nrdostawcy"));
					// Read as an object so that a NULL column stays null rather than turning into
					// false.
					pz.setPrzekroczonaTolerancja((Boolean) rs.getObject("przekroczonatolerancja"));
					pz.setNrZamowienia(rs.getString("nrzamowienia"));
					pz.setNrPozycji(rs.getString("nrpozycji"));
					pz.setNrWagonu(rs.getString("nrwagonu"));
					pz.setNazwaPoz(rs.getString("nazwapoz"));
					pz.setjMiary(rs.getString("jmiary"));
					pz.setIdAwiza(rs.getString("idawiza"));
					pz.setIlosc(rs.getString("ilosc"));
					pz.setNowaIlosc(rs.getString("nowailosc"));
					pz.setCenaJd(rs.getString("cenajd"));
					pz.setNowaCenaJd(rs.getString("nowacenajd"));
					pz.setWartoscNowaIlosNowaCena(rs.getString("wartoscnowailosnowacena"));
					list.add(pz);
				}
			}
			return list;
		} catch (Exception e) {
			// Any exception gives null, whereas a process with no receipts gives an empty list.
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Replaces the receipts paired with the process by the given ones (each a row of the module's table,
	 * by its column titles); false where they cannot be saved, and then the earlier ones stay.
	 */
	public static boolean savePzDataToDb(String processId, String nrDostawcy, boolean przekroczonaTolerancja,
			List<? extends Map<String, String>> pzList) {
		// With the eleven entries of COLUMNS this gives 14 column names and 14 placeholders,
		// matching the parameters set below.
		StringBuilder columns = new StringBuilder("processid, nrdostawcy, przekroczonatolerancja");
		StringBuilder values = new StringBuilder("?, ?, ?");
		for (String[] column : COLUMNS) {
			columns.append(", ").append(column[0]);
			values.append(", ?");
		}
		try (Connection connection = connect()) {
			// The delete and all inserts form one transaction, so if an insert fails, the rollback
			// leaves the earlier receipts in place.
			connection.setAutoCommit(false);
			try (PreparedStatement delete = connection.prepareStatement("delete from pm_cust_zlomrex_pz where processid = ?");
					PreparedStatement insert = connection.prepareStatement("insert into pm_cust_zlomrex_pz (" + columns + ") values (" + values + ")")) {
				delete.setString(1, processId);
				delete.executeUpdate();
				// An empty list still deletes and commits, which clears the process's receipts.
				for (Map<String, String> pz : pzList) {
					insert.setString(1, processId);
					insert.setString(2, nrDostawcy);
					insert.setBoolean(3, przekroczonaTolerancja);
					for (int i = 0; i < COLUMNS.length; i++) {
						// A title absent from the map gives null and so a NULL column.
						insert.setString(4 + i, pz.get(COLUMNS[i][1]));
					}
					insert.executeUpdate();
				}
				connection.commit();
				return true;
			} catch (SQLException e) {
				connection.rollback();
				// Rethrown so that the outer catch logs it and the method returns false.
				throw e;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/** The supplier's receipts of the company in IFS, one map a line; null where IFS cannot be read. */
	public static List<Map<String, String>> getPzFromIFS(String nrDostawcy, String spolka) {
		Connection connection = null;
		try {
			// Taken outside try-with-resources and released in the finally block through
			// IntegrationIFS, whether the query succeeds or not.
			connection = IntegrationIFS.getConnection();
			try (PreparedStatement statement = connection.prepareStatement("select ORDER_NO, LINE_NO, RECEIPT_REF, DESCRIPTION, UNIT_MEAS,"
					+ " ADVICE_ID, QTY, PRICE from PURCHASE_RECEIPT where SUPPLIER_NO = ? and COMPANY = ? order by ORDER_NO, LINE_NO")) {
				statement.setString(1, nrDostawcy);
				statement.setString(2, spolka);
				List<Map<String, String>> list = new ArrayList<>();
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						Map<String, String> pz = new HashMap<>();
						pz.put("nrZamowieniaZakupu", rs.getString("ORDER_NO"));
						pz.put("nrPoz", rs.getString("LINE_NO"));
						pz.put("nrWag", rs.getString("RECEIPT_REF"));
						pz.put("nazwaPoz", rs.getString("DESCRIPTION"));
						pz.put("jednostkaM", rs.getString("UNIT_MEAS"));
						pz.put("idAwiza", rs.getString("ADVICE_ID"));
						// toPlainString avoids exponent notation, so 1E+3 becomes "1000". A NULL
						// quantity or price throws here and makes the whole call return null.
						pz.put("ilosc", rs.getBigDecimal("QTY").toPlainString());
						pz.put("cenaJ", rs.getBigDecimal("PRICE").toPlainString());
						list.add(pz);
					}
				}
				return list;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		} finally {
			IntegrationIFS.disconnect(connection);
		}
	}
}
