/*
 * Exports an expense settlement from a workflow process context into accounting buffer tables by
 * calling three stored procedures in order: transaction, header, then one call per line item. The
 * parameter maps are built from the context first, then all calls run inside one Spring
 * transaction on the JDBC connection of the current Hibernate session. The header call needs the
 * transaction id and each line needs the header id, so the order is fixed. Only after the
 * transaction completes is the export status saved to the context and the client's
 * accounting-system row inserted or updated.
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
import java.sql.Types;
import java.util.ArrayList;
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

public class PrzeslanieDanychDoFk {

	private static Logger log = Logger.getLogger(PrzeslanieDanychDoFk.class);
	
	/**
	 * Shared by getTransactionId and setFakirAsDefault; its queries go through the finder, not
	 * through the connection that the Work callback receives.
	 */
	private static SQLFinder finder = FinderFactory.getSQLFinder();

	// nazwa bazy z podwojonymi znakami "\"
	private static String db = Tools.getDBName();
	static {
		// In Java source "\\\\" is two backslashes, so each pair in the name becomes four; db is
		// prefixed directly to every procedure and table name below.
		db = db.replace("\\\\", "\\\\\\\\");
	}

	@SuppressWarnings("serial")
	public static void execute(AppParameter app1, AppParameter app2, AppParameter transaction) {
		log.debug("*******  PrzeslanieDanychDoFk ******");
		// The process id is the only argument this method reads; it keys both the context read
		// here and the write-back at the end.
		String processId = (String) app1.the_value;
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> processContextMap = processService.getProcessContext(processId);
		
		// przygotowanie map danych
		final Map<String, String> dataTra = prepareDataTra(processContextMap);
		// The maps are built before the transaction opens, so a missing "waluta" or
		// "waluta_pozycji" throws a NullPointerException before any procedure runs.
		final Map<String, Object> dataNag = prepareDataNag(processContextMap);
		final List<Map<String, Object>> dataPoz = prepareDataPoz(processContextMap);
		
		// wywołanie wszystkich SP w pojedynczej transakcji
		TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		// If the callback throws, Spring rolls back and the exception leaves execute, so the
		// status and accounting-system updates below are skipped.
		tt.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				Session session = ComponentFactory.getQueryExecutor().getSession();
				// doWork hands over the raw JDBC connection bound to this session, so the
				// procedure calls share the template's transaction.
				session.doWork(new Work() {
					@Override
					public void execute(Connection conn) throws SQLException {
						// sprawdz czy istnieje transakcja dla danej firmy
						int idTra = 0;
						// -1 is the sentinel for "no row for this client"; any other value is
						// reused instead of creating a new transaction row.
						int idOpenTra = getTransactionId((String) processContextMap.get("id_klienta"));
						if (idOpenTra == -1) {
							// sp: transakcja
							PreparedStatement stmtTra = null;
							String declareTra = "DECLARE @id AS NUMERIC(18,0)";
							String execTra = "EXEC " + db + "WAAPI_p_fk_bufor_tra @id output, ?, 1, ?, ?";
							String selectTra = "SELECT @id";
							// The DECLARE, EXEC with an output parameter and SELECT run as one
							// batch, so the new id comes back as the single column of the first
							// result row.
							stmtTra = conn.prepareStatement(declareTra + "; " + execTra + "; " + selectTra);
							try {
							stmtTra.setString(1, dataTra.get("@t_nazwa"));
							// id_klienta is held as a string and parsed here, so a non-numeric
							// client id raises NumberFormatException and aborts the whole
							// transaction.
							stmtTra.setInt(2, Integer.parseInt(dataTra.get("@f_id")));
							stmtTra.setInt(3, Integer.parseInt(dataTra.get("@z_id")));
							conn.setAutoCommit(false);
							log.debug("stmtTra: " + stmtTra);
							ResultSet rsTra = stmtTra.executeQuery();
							rsTra.next();
							// The NUMERIC(18,0) output is read as an int.
							int idNewTra = rsTra.getInt(1);
							idTra = idNewTra;
							log.debug("idTra:" + idTra);
							} finally {
								stmtTra.close();
							}
						} else {
							// dla danej firmy istnieje już transakcja
							idTra = idOpenTra;
						}
						
						// sp: nagłówek
						PreparedStatement stmtNag = null;
						String declareNag = "DECLARE @id_nag AS NUMERIC(18,0)";
						// Thirteen placeholders follow the output parameter; positions 6 and 10
						// are bound to SQL NULL below rather than taken from dataNag.
						String execNag = "EXEC " + db + "WAapi_p_fk_bufor_nag @id_nag output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
						String selectNag = "SELECT @id_nag";
						stmtNag = conn.prepareStatement(declareNag + "; " + execNag + "; " + selectNag);
						try {
						stmtNag.setInt(1, idTra);
						// The four date parameters are passed as the strings found in the context;
						// dataNag sets all four to data_rozliczenia.
						stmtNag.setString(2, (String) dataNag.get("@n_data_ksieg"));
						stmtNag.setString(3, (String) dataNag.get("@n_data_dokumentu"));
						stmtNag.setString(4, (String) dataNag.get("@n_data_operacji"));
						stmtNag.setString(5, (String) dataNag.get("@n_data_wplywu"));
						stmtNag.setNull(6, Types.VARCHAR);
						stmtNag.setString(7, (String) dataNag.get("@n_kod_typ_dok"));
						stmtNag.setString(8, (String) dataNag.get("@n_numer_dokumentu"));
						stmtNag.setString(9, (String) dataNag.get("@n_opis_dokumentu"));
						stmtNag.setNull(10, Types.INTEGER);
						stmtNag.setString(11, (String) dataNag.get("@n_sym_wal"));
						// Unboxed from the Double that prepareDataNag always stores, so it is
						// never null here.
						stmtNag.setDouble(12, (Double) dataNag.get("@n_kurs_wal"));
						stmtNag.setString(13, (String) dataNag.get("@n_kod_paczki"));
						log.debug("EXEC WAPRO_DEV.dbo.WAapi_p_fk_bufor_nag @id_nag output " + idTra + ", " + dataNag.get("@n_data_ksieg") + ", " + dataNag.get("@n_data_dokumentu") + ", " + dataNag.get("@n_data_operacji") + ", " + dataNag.get("@n_termin_platnosci") + ", " + dataNag.get("@n_numer_dokumentu") + ", " + dataNag.get("@n_opis_dokumentu") + ", " + dataNag.get("@n_sym_wal"));
						ResultSet rsNag = stmtNag.executeQuery();
						rsNag.next();
						int idNag = rsNag.getInt(1);
						log.debug("idNag:" + idNag);
						
						// sp: pozycje do nagłówka
						for (int i = 0; i < dataPoz.size(); i++) {
							PreparedStatement stmtPoz = null;
							String declarePoz = "DECLARE @id_poz AS NUMERIC(18,0)";
							String execPoz = "EXEC " + db + "WAapi_p_fk_bufor_poz  @id_poz output, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
							String selectPoz = "SELECT @id_poz";
							stmtPoz = conn.prepareStatement(declarePoz + "; " + execPoz + "; " + selectPoz);
							try {
							// Links the line to the header id returned above.
							stmtPoz.setInt(1, idNag);
							stmtPoz.setString(2, (String) dataPoz.get(i).get("@p_ma_konto"));
							stmtPoz.setString(3, (String) dataPoz.get(i).get("@p_wn_konto"));
							stmtPoz.setDouble(4, (Double) dataPoz.get(i).get("@p_ma_kwota"));
							stmtPoz.setDouble(5, (Double) dataPoz.get(i).get("@p_wn_kwota"));
							stmtPoz.setDouble(6, (Double) dataPoz.get(i).get("@p_ma_kwota_wal"));
							stmtPoz.setDouble(7, (Double) dataPoz.get(i).get("@p_wn_kwota_wal"));
							stmtPoz.setString(8, (String) dataPoz.get(i).get("@p_ma_sym_wal"));
							stmtPoz.setString(9,  (String) dataPoz.get(i).get("@p_wn_sym_wal"));
							stmtPoz.setDouble(10, (Double) dataPoz.get(i).get("@p_ma_kurs_wal"));
							stmtPoz.setDouble(11, (Double) dataPoz.get(i).get("@p_wn_kurs_wal"));
							// Cast to Integer; prepareDataPoz always stores 0.
							stmtPoz.setInt(12, (Integer) dataPoz.get(i).get("@p_vat"));
							stmtPoz.setString(13, (String) dataPoz.get(i).get("@p_opis"));
							log.debug("stmtPoz: " + idNag + ", "
									+ dataPoz.get(i).get("@p_ma_konto") + ", "
									+ dataPoz.get(i).get("@p_wn_konto") + ", "
									+ dataPoz.get(i).get("@p_ma_kwota") + ", "
									+ dataPoz.get(i).get("@p_wn_kwota") + ", "
									+ dataPoz.get(i).get("@p_ma_kwota_wal") + ", "
									+ dataPoz.get(i).get("@p_wn_kwota_wal") + ", "
									+ dataPoz.get(i).get("@p_ma_sym_wal") + ", "
									+ dataPoz.get(i).get("@p_wn_sym_wal") + ", "
									+ dataPoz.get(i).get("@p_ma_kurs_wal") + ", "
									+ dataPoz.get(i).get("@p_wn_kurs_wal") + ", "
									+ 0 + ", "
									+ dataPoz.get(i).get("@p_opis"));
							ResultSet rsPoz = stmtPoz.executeQuery();
							rsPoz.next();
							// The line id is only logged; nothing later uses it.
							int idPoz = rsPoz.getInt(1);
							log.debug("idPoz:" + idPoz);
							} finally {
								stmtPoz.close();
							}
						}
						} finally {
							// The header statement stays open until every line call has finished.
							stmtNag.close();
						}

					}
					
				});
			}
		});
		
		// Reached only when the transaction callback returned without an exception.
		processContextMap.put("status_eksportu_do_fk", "OK");
		processService.setProcessContext(processId, processContextMap);
		
		// oznaczyć dany system księgujący w bazie danych jako system Fakir
		setFakirAsDefault((String) processContextMap.get("id_klienta"));
	}
	
	/**
	 * f_id stays a string here and is parsed to int when bound; the name and z_id are fixed
	 * values.
	 */
	private static Map<String, String> prepareDataTra(Map<String, Object> processContextMap) {
		Map<String, String> map = new HashMap<String, String>();
		String f_id = (String) processContextMap.get("id_klienta");
		map.put("@t_nazwa", "Import danych z systemu Workflow");
		map.put("@f_id", f_id);
		map.put("@z_id", "1");
		return map;
	}
	
	private static Map<String, Object> prepareDataNag(Map<String, Object> processContextMap) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("@n_data_ksieg", processContextMap.get("data_rozliczenia"));
		map.put("@n_data_dokumentu", processContextMap.get("data_rozliczenia"));
		map.put("@n_data_operacji", processContextMap.get("data_rozliczenia"));
		map.put("@n_termin_platnosci", null);
		map.put("@n_numer_dokumentu", processContextMap.get("nr_rozliczenia_delegacj"));
		map.put("@n_opis_dokumentu", processContextMap.get("cel_delegacji"));
		map.put("@k_kod", null);
		map.put("@n_sym_wal", "PLN");
		map.put("@n_data_wplywu", processContextMap.get("data_rozliczenia"));
		// The cast and equals call throw if "waluta" is absent; whichever branch runs, the stored
		// rate is 0.0.
		if(((String)processContextMap.get("waluta")).equals("PLN")){
			map.put("@n_kurs_wal", 0.0);
		}else{
			map.put("@n_kurs_wal", 0.0);
		}
		map.put("@n_kod_typ_dok", processContextMap.get("kod_typu_dokumentu"));
		map.put("@n_kod_paczki", processContextMap.get("kod_dziennika"));
		return map;
	}
	
	private static List<Map<String, Object>> prepareDataPoz(Map<String, Object> processContextMap) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Each entry returned is read as one row keyed by these column names; a missing column on
		// a row surfaces as null in that row's map.
		List<Map<String, String>> listFromDynTab = DynamicTableFunctions.convertFromMapToListOfMaps(
				processContextMap, new String[] { "opis_pozycji", "konto_ma", "konto_wn", "kwota_wn", "kwota_ma", "kwota_wn_w_pln", "kwota_ma_w_pln", "waluta_pozycji", "kurs_waluty_pozycji" });
		for (Map<String, String> poz : listFromDynTab) {
			Map<String, Object> map = new HashMap<String, Object>();
			
			// A PLN row takes its amounts as they are and zeroes the currency fields; for a
			// foreign row such as EUR with kwota_ma 10, kwota_ma_w_pln 43 and kurs 4.3, it gets
			// @p_ma_kwota 43.0, @p_ma_kwota_wal 10.0 and rate 4.3 on both sides.
			if(poz.get("waluta_pozycji").equals("PLN")){
				map.put("@p_opis", poz.get("opis_pozycji"));
				map.put("@p_ma_konto", poz.get("konto_ma"));
				map.put("@p_wn_konto", poz.get("konto_wn"));
				map.put("@p_ma_kwota", Tools.toDouble(poz.get("kwota_ma")));
				map.put("@p_wn_kwota", Tools.toDouble(poz.get("kwota_wn")));
				map.put("@p_ma_kwota_wal", 0.00);
				map.put("@p_ma_kurs_wal", 0.00);
				map.put("@p_wn_kwota_wal", 0.00);
				map.put("@p_wn_kurs_wal", 0.00);
				map.put("@p_wn_sym_wal", "PLN");
				map.put("@p_ma_sym_wal", "PLN");
				map.put("@p_vat", 0);
			} else {				
				map.put("@p_opis", poz.get("opis_pozycji"));
				map.put("@p_ma_konto", poz.get("konto_ma"));
				map.put("@p_wn_konto", poz.get("konto_wn"));
				// Outside PLN, the main amounts come from the PLN-converted columns and the
				// original amounts move to the _wal fields.
				map.put("@p_ma_kwota", Tools.toDouble(poz.get("kwota_ma_w_pln")));
				map.put("@p_wn_kwota", Tools.toDouble(poz.get("kwota_wn_w_pln")));
				map.put("@p_ma_kwota_wal", Tools.toDouble(poz.get("kwota_ma")));
				map.put("@p_ma_kurs_wal", Tools.toDouble(poz.get("kurs_waluty_pozycji")));
				map.put("@p_wn_kwota_wal", Tools.toDouble(poz.get("kwota_wn")));
				map.put("@p_wn_kurs_wal", Tools.toDouble(poz.get("kurs_waluty_pozycji")));
				map.put("@p_wn_sym_wal", poz.get("waluta_pozycji"));
				map.put("@p_ma_sym_wal", poz.get("waluta_pozycji"));
				map.put("@p_vat", 0);
			}
			
			list.add(map);
		}
		return list;
	}
	
	// pobierz id transakcji dla danego id_firmy
	private static int getTransactionId(String idKlienta) {
		SQLBuilder builder = new SQLBuilder();
		// The :@id placeholder is bound by the builder, so the client id is not inlined into the
		// SQL text.
		builder.setQuery("SELECT id_transakcji FROM " + db + "transakcja WHERE id_firmy=:@id");
		builder.setParameter("@id", idKlienta);
		builder.addScalar("id_transakcji", StandardBasicTypes.INTEGER);
		List<Map<String, Object>> data = finder.find(builder);
		if (data.size() == 0)
			return -1;
		else
			return (int) data.get(0).get("id_transakcji");
	}
	
	private static void setFakirAsDefault(String idKlienta) {
		SQLBuilder builder = new SQLBuilder();
		// COUNT(*) always returns exactly one row, which makes data.get(0) below valid even when
		// the client has no entry.
		builder.setQuery("SELECT COUNT(*) AS rows FROM dbo.p0066_systemy_ksiegujace WHERE id_klienta=:@id");
		builder.setParameter("@id", idKlienta);
		builder.addScalar("rows", StandardBasicTypes.INTEGER);
		List<Map<String, Object>> data = finder.find(builder);
		String query = "";
		SQLTools sql = new SQLTools();
		// apostrofy podwojone, żeby wartość nie wychodziła poza literał SQL
		String safeIdKlienta = idKlienta == null ? null : idKlienta.replace("'", "''");
		// A count above zero updates the existing row to the fixed system value; zero inserts a
		// new row with it.
		if ((int) data.get(0).get("rows") > 0) {
			query = "UPDATE dbo.p0066_systemy_ksiegujace "
					+ "SET system='Fakir' "
					+ "WHERE id_klienta='" + safeIdKlienta + "'";
		} else {
			query = "INSERT INTO dbo.p0066_systemy_ksiegujace (id_klienta, system) "
					+ "VALUES ('" + safeIdKlienta + "', "
					+ "'Fakir')";
		}
		// Any failure of the update or insert is only logged at debug level and is not passed on
		// to execute's caller.
		try {
			sql.updateQuery(query);
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
	}

}
