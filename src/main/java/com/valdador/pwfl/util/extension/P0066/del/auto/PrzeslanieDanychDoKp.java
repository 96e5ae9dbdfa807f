/*
 * Books a delegation's travel allowances into the accounting database as a KP document, then
 * records 'Kaper' as the client's booking system. execute reads the process context and builds a
 * map of procedure arguments in prepareDataKp. Inside a Hibernate-managed Spring transaction, it
 * binds that map to a batch that declares @z, runs WAapi_p_kp_zapis with @z as output and selects
 * @z back. getDbProcedure sizes the placeholder list to the highest @z_kolumna_N key present, and
 * the binding code fills exactly those positions. setKaperAsDefault runs only after the
 * transaction callback has returned.
 */
package com.valdador.pwfl.util.extension.P0066.del.auto;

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
import java.text.SimpleDateFormat;
import java.util.Date;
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
	 * Database-name prefix put directly in front of the procedure name in every exec string built
	 * by getDbProcedure.
	 */
	private static String db;
	static {
		db = Tools.getDBName();
		// String.replace is literal, not regex, so each pair of backslashes in the name becomes
		// four.
		db = db.replace("\\\\", "\\\\\\\\");
	}

	/**
	 * Only processIdParam is read; its value is the process id used to fetch the context map that
	 * supplies every procedure argument and the client id.
	 */
	public static void execute(final AppParameter processIdParam, AppParameter secondParam,
			final AppParameter transaction) {
		log.debug("*******  PrzeslanieDanychDoKp ******");
		String processId = (String) processIdParam.the_value;
		ProcessService processService = ServiceFactory.getProcessService();
		final Map<String, Object> processContextMap = processService.getProcessContext(processId);
		// Built before the transaction so a missing or malformed context value fails before any
		// connection work starts.
		final Map<String, Object> dataKp = prepareDataKp(processContextMap);
		logKpValues(dataKp);
		TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		tt.execute(new TransactionCallbackWithoutResult() {

			@Override
			protected void doInTransactionWithoutResult(TransactionStatus arg0) {
				Session session = ComponentFactory.getQueryExecutor().getSession();
				session.doWork(new Work() {

					@Override
					public void execute(Connection conn) throws SQLException {
						PreparedStatement stmtKp = null;
						ResultSet rsKp = null;

						// The three statements go in one prepared batch so the output variable @z
						// declared here is still in scope for the final select.
						String declareKp = "declare @z as int";
						String execKp = getDbProcedure(dataKp);
						String selectKp = "select @z";
						// The statement is created before the try block, so the finally below only
						// runs once prepareStatement has succeeded.
						stmtKp = conn.prepareStatement(declareKp + "; " + execKp + "; " + selectKp);
						try {
						log.debug(declareKp + "; " + execKp + "; " + selectKp);
						// Placeholder positions follow the order of the procedure's arguments
						// after @z; the casts require the map to hold Integer, String and Double
						// exactly as prepareDataKp stores them.
						stmtKp.setInt(1, (Integer) dataKp.get("@f_id"));
						stmtKp.setInt(2, (Integer) dataKp.get("@r_id"));
						stmtKp.setString(3, (String) dataKp.get("@r_rodzaj"));
						// Positions 4 and 5 are always sent as SQL NULL integers, whatever values
						// the map holds under @s_id and @k_id.
						stmtKp.setNull(4, java.sql.Types.INTEGER);
						stmtKp.setNull(5, java.sql.Types.INTEGER);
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
						// Each optional column adds a value/id pair at the next two positions,
						// matching the 2 extra placeholders per column in getDbProcedure; with
						// only column 1, as prepareDataKp produces, 17 placeholders are bound.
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
						rsKp = stmtKp.executeQuery();

						// Commits on the raw connection before the result set is read.
						conn.commit();
						// The first row's single column is the @z value returned by the procedure;
						// it is only logged.
						rsKp.next();
						int idKp = rsKp.getInt(1);
						log.debug("idKp:" + idKp);
						} finally {
							try {
								if (rsKp != null)
									rsKp.close();
							} finally {
								stmtKp.close();
							}
						}
					}

				});
			}

		});
		// Runs after the transaction template has returned, so the booking-system update is
		// outside that transaction.
		setKaperAsDefault((String) processContextMap.get("id_klienta"));
	}

	private static void logKpValues(Map<String, Object> dataKp) {
		log.debug("Wartosci dla KAPPER");
		for (String key : dataKp.keySet()) {
			log.debug(key + "  " + dataKp.get(key));
		}
	}

	/**
	 * Turns the process context into procedure arguments keyed by their SQL names. For example,
	 * rows 'Dieta' 120.50 and 'Ryczałt' 30.00 give a sum of 150.50, used as net, gross and
	 * column-1 value with VAT 0.
	 */
	public static Map<String, Object> prepareDataKp(Map<String, Object> processContextMap) {
		Map<String, Object> map = new HashMap<>();
		double sumPln = sumDietyRyczalty(processContextMap);
		// id_klienta must be a numeric string; otherwise parseInt throws NumberFormatException.
		map.put("@f_id", Integer.parseInt((String) processContextMap.get("id_klienta")));
		map.put("@r_id", 0);
		map.put("@r_rodzaj", "u");
		map.put("@s_id", 0);
		map.put("@k_id", 999999);
		// The entry date is today's date in the JVM's default time zone, formatted as yyyy-MM-dd.
		map.put("@z_data", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		map.put("@d_data_wystawienia", (String) processContextMap.get("data_rozliczenia"));
		map.put("@d_data_operacji", (String) processContextMap.get("data_rozliczenia"));
		map.put("@d_data_vat", (String) processContextMap.get("data_rozliczenia"));
		map.put("@d_numer", (String) processContextMap.get("nr_rozliczenia_delegacj"));
		map.put("@z_opis", (String) processContextMap.get("cel_delegacji"));
		map.put("@d_netto", sumPln);
		map.put("@d_vat_stawka", "0");
		map.put("@d_vat", 0.0);
		map.put("@d_brutto", sumPln);
		// Column '13' is the only column added, so getDbProcedure always chooses its one-column
		// form for maps built here.
		map.put("@z_kolumna_1", getKolumnaId("13"));
		map.put("@z_wartosc_1", sumPln);
		return map;
	}

	/**
	 * Returns the id from the first matching p0066_kolumny row; an empty result makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	private static int getKolumnaId(String kolumna) {
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery("SELECT id FROM p0066_kolumny WHERE kolumna=:@kolumna");
		builder.setParameter("@kolumna", kolumna);
		builder.addScalar("id", StandardBasicTypes.INTEGER);
		List<Map<String, Object>> data = finder.find(builder);
		return (int) data.get(0).get("id");
	}

	// Liczba parametrow procedury zalezy od liczby przekazanych kolumn
	private static String getDbProcedure(Map<String, Object> dataKp) {
		// The checks run from the highest column down, so the count of column keys is taken from
		// the largest N present: each step adds two placeholders, from 17 for one column up to 27
		// for six.
		if (dataKp.containsKey("@z_kolumna_6"))
			return "exec " + db
					+ "WAapi_p_kp_zapis @z output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		else if (dataKp.containsKey("@z_kolumna_5"))
			return "exec " + db
					+ "WAapi_p_kp_zapis @z output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		else if (dataKp.containsKey("@z_kolumna_4"))
			return "exec " + db
					+ "WAapi_p_kp_zapis @z output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		else if (dataKp.containsKey("@z_kolumna_3"))
			return "exec " + db
					+ "WAapi_p_kp_zapis @z output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		else if (dataKp.containsKey("@z_kolumna_2"))
			return "exec " + db + "WAapi_p_kp_zapis @z output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		else if (dataKp.containsKey("@z_kolumna_1"))
			return "exec " + db + "WAapi_p_kp_zapis @z output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		// A map without any @z_kolumna_N key yields an empty exec part.
		return "";
	}

	/**
	 * Upserts by hand: it counts the client's rows first, then updates them or inserts one.
	 */
	private static void setKaperAsDefault(String idKlienta) {
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery("SELECT COUNT(*) AS rows FROM dbo.p0066_systemy_ksiegujace WHERE id_klienta=:@id");
		builder.setParameter("@id", idKlienta);
		builder.addScalar("rows", StandardBasicTypes.INTEGER);
		List<Map<String, Object>> data = finder.find(builder);
		String query = "";
		SQLTools sql = new SQLTools();
		// The count comes back as an Integer scalar, so it unboxes directly to int.
		if ((int)data.get(0).get("rows") > 0) {
			query = "UPDATE dbo.p0066_systemy_ksiegujace SET system='Kaper' WHERE id_klienta='" + idKlienta + "'";
		} else {
			query = "INSERT INTO dbo.p0066_systemy_ksiegujace (id_klienta, system) VALUES ('" + idKlienta
					+ "', "
					+ "'Kaper')";
		}
		// A failure here is only logged at debug level and does not stop execute from returning
		// normally.
		try {
			sql.updateQuery(query);
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
	}

	/**
	 * Sums the PLN gross amounts of dynamic-table rows whose description contains 'dieta' or
	 * 'ryczałt' in any letter case. Each amount is rounded by Tools.round2 before it is added.
	 */
	private static double sumDietyRyczalty(Map<String, Object> processContextMap) {
		List<Map<String, String>> listFromDynTab = DynamicTableFunctions.convertFromMapToListOfMaps(processContextMap,
				new String[] { "opis_linii", "kwota_brutto_w_pln" });
		double sum = 0d;
		for (Map<String, String> row : listFromDynTab) {
			// contains matches anywhere in the text, so descriptions such as 'Dieta krajowa' also
			// count; a row with a null opis_linii throws NullPointerException.
			if (row.get("opis_linii").toLowerCase().contains("dieta") || row.get("opis_linii").toLowerCase().contains("ryczałt")) {
				sum += Tools.round2(Tools.toDouble(row.get("kwota_brutto_w_pln")));
			}
		}
		return sum;
	}
}
