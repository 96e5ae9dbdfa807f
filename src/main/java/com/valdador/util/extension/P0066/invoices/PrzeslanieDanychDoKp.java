/*
 * Books a document into an accounting system through a stored procedure, using values from a
 * workflow process context. After that it records that system as the client's booking system and
 * marks the process as posted. execute reads the context and prepareDataKp turns it into a map
 * keyed by procedure argument names. getDbProcedure then builds the exec text from that map, and
 * the values are bound in a fixed order on the JDBC connection of a Hibernate session inside a
 * transaction. Each row of the dynamic table adds one column/value pair, so the statement text and
 * the bindings must agree on the number of pairs.
 */
package com.valdador.util.extension.P0066.invoices;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ComponentFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.util.extension.P9001.tools.SQLTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class PrzeslanieDanychDoKp {

	private static Logger log = Logger.getLogger(PrzeslanieDanychDoKp.class);

	/**
	 * Computed once when the class loads and prefixed directly to the procedure name in
	 * getDbProcedure.
	 */
	private static String db;
	/**
	 * The %s receives the trimmed document type with each single quote doubled, so a quote in the
	 * value cannot end the literal.
	 */
	private static final String VAT_ID_QUERY = "SELECT id_vat from dbo.p0066_rodzaj_typ_dokumentu where rodzaj_dokumentu like'%s'";

	static {
		db = Tools.getDBName();
		// String.replace works on literal text, not a regex, so each pair of backslashes becomes
		// four.
		db = db.replace("\\\\", "\\\\\\\\");
	}

	public static void execute(AppParameter processParam, AppParameter activityParam, AppParameter transaction) {
		log.debug("*******  PrzeslanieDanychDoKp ******");
		final String processId = (String) processParam.the_value;
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> processContextMap = processService.getProcessContext(processId);

		// The map is built before the transaction opens, so lookup failures in prepareDataKp stop
		// the method before any write.
		final Map<String, Object> dataKp = prepareDataKp(processContextMap);
		logKpValues(dataKp);

		TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		// The callback runs inside a transaction of the Hibernate transaction manager, and doWork
		// hands it that session's JDBC connection.
		tt.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {

				Session session = ComponentFactory.getQueryExecutor().getSession();
				session.doWork(new Work() {
					@Override
					public void execute(Connection conn) throws SQLException {

						PreparedStatement stmtKp = null;

						String declareKp = "declare @z as int";
						String execKp = getDbProcedure(dataKp);
						String selectKp = "select @z";

						log.debug("z_data_wystawienia " + dataKp.get("@d_data_wystawienia"));
						log.debug("z_data_vat " + dataKp.get("@d_data_vat"));
						log.debug("");
						// The declare, exec and select are sent as one batch text because the @z
						// variable exists only within its batch. The select then returns the value
						// the procedure wrote to @z as the only column of the result.
						stmtKp = conn.prepareStatement(declareKp + "; " + execKp + "; " + selectKp);
						try {
						log.debug(declareKp + "; " + execKp + "; " + selectKp);

						// Index 1 is the first question mark, since @z output carries none. Each
						// cast must match the type prepareDataKp stored: Integer for the ids, Long
						// for @k_id and Double for amounts.
						stmtKp.setInt(1, (Integer) dataKp.get("@f_id"));
						stmtKp.setInt(2, (Integer) dataKp.get("@r_id"));
						stmtKp.setString(3, (String) dataKp.get("@r_rodzaj"));
						stmtKp.setInt(4, (Integer) dataKp.get("@s_id"));
						stmtKp.setLong(5, (Long) dataKp.get("@k_id"));
						stmtKp.setString(6, (String) dataKp.get("@z_data"));
						stmtKp.setString(7, (String) dataKp.get("@d_data_wystawienia"));
						stmtKp.setString(8, (String) dataKp.get("@d_data_operacji"));
						stmtKp.setString(9, (String) dataKp.get("@d_data_vat"));
						stmtKp.setString(10, (String) dataKp.get("@d_numer"));
						stmtKp.setString(11, (String) dataKp.get("@z_opis"));
						stmtKp.setDouble(12, (Double) dataKp.get("@d_netto"));
						stmtKp.setString(13, (String) dataKp.get("@d_vat_stawka"));
						stmtKp.setDouble(14, (Double) dataKp.get("@d_vat"));
						stmtKp.setDouble(15, (Double) dataKp.get("@d_brutto"));
						// Each pair binds its value before its column id, for example the third
						// row goes to indexes 20 and 21. The pairs bound here must match the
						// placeholder count chosen by getDbProcedure, which depends on the same
						// keys.
						if (dataKp.containsKey("@z_kolumna_1")) {
							stmtKp.setDouble(16, (Double) dataKp.get("@z_wartosc_1"));
							stmtKp.setInt(17, (Integer) dataKp.get("@z_kolumna_1"));
						}
						if (dataKp.containsKey("@z_kolumna_2")) {
							stmtKp.setDouble(18, (Double) dataKp.get("@z_wartosc_2"));
							stmtKp.setInt(19, (Integer) dataKp.get("@z_kolumna_2"));
						}
						if (dataKp.containsKey("@z_kolumna_3")) {
							stmtKp.setDouble(20, (Double) dataKp.get("@z_wartosc_3"));
							stmtKp.setInt(21, (Integer) dataKp.get("@z_kolumna_3"));
						}
						if (dataKp.containsKey("@z_kolumna_4")) {
							stmtKp.setDouble(22, (Double) dataKp.get("@z_wartosc_4"));
							stmtKp.setInt(23, (Integer) dataKp.get("@z_kolumna_4"));
						}
						if (dataKp.containsKey("@z_kolumna_5")) {
							stmtKp.setDouble(24, (Double) dataKp.get("@z_wartosc_5"));
							stmtKp.setInt(25, (Integer) dataKp.get("@z_kolumna_5"));
						}
						if (dataKp.containsKey("@z_kolumna_6")) {
							stmtKp.setDouble(26, (Double) dataKp.get("@z_wartosc_6"));
							stmtKp.setInt(27, (Integer) dataKp.get("@z_kolumna_6"));
						}

						log.debug("stmtKp.toString() " + stmtKp.toString());
						log.debug("DANE WYSYŁANE DO KAPERA: \n" + "@f_id" + ": " + dataKp.get("@f_id") + "\n"
								+ "@r_id" + ": " + dataKp.get("@r_id") + "\n" + "@r_rodzaj" + ": "
								+ dataKp.get("@r_rodzaj") + "\n" + "@s_id" + ": " + dataKp.get("@s_id") + "\n"
								+ "@k_id" + ": " + dataKp.get("@k_id") + "\n" + "@z_data" + ": "
								+ dataKp.get("@z_data") + "\n" + "@d_data_wystawienia" + ": "
								+ dataKp.get("@d_data_wystawienia") + "\n" + "@d_data_operacji" + ": "
								+ dataKp.get("@d_data_operacji") + "\n" + "@d_data_vat" + ": "
								+ dataKp.get("@d_data_vat") + "\n" + "@d_numer" + ": " + dataKp.get("@d_numer") + "\n"
								+ "@z_opis" + ": " + dataKp.get("@z_opis") + "\n" + "@d_netto" + ": "
								+ dataKp.get("@d_netto") + "\n" + "@d_vat_stawka" + ": " + dataKp.get("@d_vat_stawka")
								+ "\n" + "@d_vat" + ": " + dataKp.get("@d_vat") + "\n" + "@d_brutto" + ": "
								+ dataKp.get("@d_brutto"));

						// The result set is expected to hold one row with the id from @z, which is
						// only logged.
						ResultSet rsKp = stmtKp.executeQuery();
						conn.commit();
						rsKp.next();
						int idKp = rsKp.getInt(1);
						log.debug("idKp:" + idKp);
						} finally {
							stmtKp.close();
						}
					}
				});
			}
		});

		// This runs after the transaction callback returns, so the booking system row is written
		// only when the procedure call did not throw.
		setKaperAsDefault((String) processContextMap.get("id_klienta"));

		// The status is stored only if every earlier step finished without an exception.
		processContextMap.put("status_ksiegowania", "ZAKSIĘGOWANO");
		processService.setProcessContext(processId, processContextMap);

	}

	private static void logKpValues(Map<String, Object> dataKp) {
		log.debug("Wartosci dla KAPPER");
		for (String key : dataKp.keySet()) {
			log.debug(key + "  " + dataKp.get(key));
		}
	}

	public static Map<String, Object> prepareDataKp(Map<String, Object> processContextMap) {
		Map<String, Object> map = new HashMap<String, Object>();

		String taxID = getTaxId(processContextMap);

		log.debug("taxID: " + taxID);

		// These lists cap the table at six rows, because a seventh row would ask for index 6 and
		// throw.
		List<String> kolumna_args = new ArrayList<String>(
				Arrays.asList("@z_kolumna_1", "@z_kolumna_2", "@z_kolumna_3", "@z_kolumna_4", "@z_kolumna_5", "@z_kolumna_6"));

		List<String> wartosc_args = new ArrayList<String>(
				Arrays.asList("@z_wartosc_1", "@z_wartosc_2", "@z_wartosc_3", "@z_wartosc_4", "@z_wartosc_5", "@z_wartosc_6"));

		List<Map<String, String>> listFromDynTab = DynamicTableFunctions.convertFromMapToListOfMaps(processContextMap,
				new String[] { "stawka_vat", "kwota_netto", "kolumna", "typ_automatu" });

		// Stays empty when no row has a type, and is then passed to the procedure as an empty
		// string.
		String typAutomatu = "";
		for (Map<String, String> m : listFromDynTab) {
			// Every row must contain the typ_automatu key, since equals is called on its value.
			if (!m.get("typ_automatu").equals("")) {
				typAutomatu = m.get("typ_automatu").trim().toLowerCase();
				break;
			}
		}

		log.debug("Data wystawienia dokumentu z processMap: "
				+ ((String) processContextMap.get("data_wystawienia_dokumentu")));

		log.debug("TYP AUTOMATU : " + typAutomatu);

		// id_klienta must be a decimal integer string, or parseInt throws.
		map.put("@f_id", Integer.parseInt((String) processContextMap.get("id_klienta")));// id_klienta
		map.put("@r_id", 0);// rid_ewidencja
		map.put("@r_rodzaj", typAutomatu);// rid_ewidencja
		map.put("@s_id", 0);// sid_wysylka
		// The context must hold id_kontrahenta as a Long, and the three sums as Double.
		map.put("@k_id", ((Long) processContextMap.get("id_kontrahenta")).longValue());// id_kontrahenta
		// The issue date fills all four date arguments.
		map.put("@z_data", (String) processContextMap.get("data_wystawienia_dokumentu"));
		map.put("@d_data_wystawienia", (String) processContextMap.get("data_wystawienia_dokumentu"));
		map.put("@d_data_operacji", (String) processContextMap.get("data_wystawienia_dokumentu"));
		map.put("@d_data_vat", (String) processContextMap.get("data_wystawienia_dokumentu"));
		map.put("@d_numer", (String) processContextMap.get("numer_dokumentu"));
		map.put("@z_opis", (String) processContextMap.get("opis_dokumentu"));
		map.put("@d_netto", ((Double) processContextMap.get("suma_netto_dokumentu")).doubleValue());
		// The VAT rate comes from the first table row only, so the table must have at least one
		// row.
		map.put("@d_vat_stawka", listFromDynTab.get(0).get("stawka_vat").trim());
		map.put("@d_vat", ((Double) processContextMap.get("suma_vat_dokumentu")).doubleValue());
		map.put("@d_brutto", ((Double) processContextMap.get("suma_brutto_dokumentu")).doubleValue());

		// each table row fills the next column/value parameter pair
		int i = 0;
		// Rows fill pairs from 1 upward with no gaps. For example, two rows set @z_kolumna_1,
		// @z_wartosc_1, @z_kolumna_2 and @z_wartosc_2.
		for (Map<String, String> row : listFromDynTab) {
			map.put(kolumna_args.get(i), getKolumnaId(row.get("kolumna")));
			map.put(wartosc_args.get(i), Tools.toDouble(row.get("kwota_netto")));
			i++;
		}

		return map;
	}

	private static String getTaxId(Map<String, Object> processContextMap) {
		// The context must hold rodzaj_dokumentu, or trim fails on null.
		String sDocumentType = (String) processContextMap.get("rodzaj_dokumentu");
		sDocumentType = sDocumentType.trim();
		String sQuery = String.format(VAT_ID_QUERY, sDocumentType.replace("'", "''"));
		List<Map<String, Object>> queryResult = Tools.selectQuery(sQuery);
		// The first matching row wins, and "2" is returned when the query finds none.
		if (queryResult != null && queryResult.size() > 0)
			return (String) queryResult.get(0).get("id_vat");
		return "2";
	}

	private static int getKolumnaId(String kolumna) {
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		// Looks up the id of a column by its exact name. With no matching row, data.get(0) throws,
		// which stops the whole booking.
		builder.setQuery("SELECT id FROM p0066_kolumny WHERE kolumna=:@kolumna");
		builder.setParameter("@kolumna", kolumna);
		builder.addScalar("id", StandardBasicTypes.INTEGER);
		List<Map<String, Object>> data = finder.find(builder);
		return (Integer) data.get(0).get("id");
	}

	private static String getDbProcedure(Map<String, Object> dataKp) {
		// Checks from the highest pair down, so the longest key present picks the text. The base
		// call has 15 placeholders and each pair adds two, for example three rows give 21. With no
		// pair at all the method returns an empty string.
		if (dataKp.containsKey("@z_kolumna_6"))
			return "exec " + db
					+ "WAapi_p_kp_zapis @z output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		if (dataKp.containsKey("@z_kolumna_5"))
			return "exec " + db
					+ "WAapi_p_kp_zapis @z output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		if (dataKp.containsKey("@z_kolumna_4"))
			return "exec " + db
					+ "WAapi_p_kp_zapis @z output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		if (dataKp.containsKey("@z_kolumna_3"))
			return "exec " + db
					+ "WAapi_p_kp_zapis @z output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		if (dataKp.containsKey("@z_kolumna_2"))
			return "exec " + db
					+ "WAapi_p_kp_zapis @z output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		if (dataKp.containsKey("@z_kolumna_1"))
			return "exec " + db + "WAapi_p_kp_zapis @z output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		return "";
	}

	private static void setKaperAsDefault(String idKlienta) {
		SQLFinder finder = FinderFactory.getSQLFinder();		
		SQLBuilder builder = new SQLBuilder();
		// Counting first decides between updating the client's existing row and inserting a new
		// one.
		builder.setQuery("SELECT COUNT(*) AS rows FROM dbo.p0066_systemy_ksiegujace WHERE id_klienta=:@id");
		builder.setParameter("@id", idKlienta);
		builder.addScalar("rows", StandardBasicTypes.INTEGER);
		List<Map<String, Object>> data = finder.find(builder);
		
		String query = "";
		SQLTools sql = new SQLTools();
		// The count is read as an Integer because of the scalar type declared above.
		if ((Integer)data.get(0).get("rows") > 0) {
			query = "UPDATE dbo.p0066_systemy_ksiegujace SET system='Kaper' WHERE id_klienta='" + idKlienta + "'";
		} else {
			query = "INSERT INTO dbo.p0066_systemy_ksiegujace (id_klienta, system) VALUES " + 
					"('" + idKlienta + "', " + "'Kaper')";										
		}
		
	    try {
			sql.updateQuery(query);
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
	}

}
