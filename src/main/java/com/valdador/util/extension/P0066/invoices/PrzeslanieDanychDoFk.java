/*
 * Pushes one document from a workflow process into the database's fk buffer procedures, then
 * records that the export happened. execute reads the process context and builds parameter maps
 * for the transaction, header, contractor, posting lines and, for VAT-related documents, VAT rows.
 * Only then does it open a Hibernate transaction and run the procedure calls on the session's JDBC
 * connection. Ids flow downward: the transaction id feeds the header and contractor calls, and the
 * header id feeds every line and VAT call. After the commit, the process context gets its export
 * and posting statuses, and the client's row in the booking-systems table is written.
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
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

/**
 * All members are static, so the only state shared between calls is the logger, the finder and the
 * db prefix.
 */
public class PrzeslanieDanychDoFk
{
	private static Logger								log		= Logger.getLogger(PrzeslanieDanychDoFk.class);
	/**
	 * Shared finder used by getTransactionId and setFakirAsDefault; their queries go through it,
	 * not through the conn handed to the Work callback.
	 */
	private static SQLFinder						finder	= FinderFactory.getSQLFinder();
	/**
	 * Prefix glued straight in front of procedure and table names, as in "EXEC " + db +
	 * "WAAPI_p_fk_bufor_tra", so it has to end with whatever separator those names need.
	 */
	private static String								db		= Tools.getDBName();

	static
	{
		// String.replace is literal, not regex: each pair of backslashes in the name becomes four,
		// while a lone backslash is left as is. This runs once at class load, so every statement
		// built later sees the changed value.
		db = db.replace("\\\\", "\\\\\\\\");
	}

	/**
	 * Expects the_value of the first parameter to be the process id String. All maps are built
	 * before the transaction opens, so a missing or malformed context value fails before any
	 * procedure runs, for example a non-numeric kod_kontrahenta in Integer.parseInt.
	 */
	public static void execute(AppParameter processIdParam, AppParameter par2, AppParameter par3)
	{
		log.debug("*******  PrzeslanieDanychDoFk ******");

		String processId = (String) processIdParam.the_value;
		ProcessService serv = ServiceFactory.getProcessService();
		final Map<String, Object> processContextMap = serv.getProcessContext(processId);

		final Map<String, String> dataTra = prepareDataTra(processContextMap);
		final Map<String, Object> dataNag = prepareDataNag(processContextMap);
		final List<Map<String, Object>> dataPoz = prepareDataPoz(processContextMap);
		final Map<String, Object> dataKon = prepareDataKon(processContextMap);
		List<Map<String, Object>> tempDataVat = null;
		// equals is called on the stored value, so zwiazany_z_vat must be present in the context;
		// only the exact string TAK produces VAT rows, here and again inside the callback.
		if (processContextMap.get("zwiazany_z_vat").equals("TAK"))
		{
			tempDataVat = PrzeslanieDanychDoFk.prepareDataVat(processContextMap);
		}
		// Anonymous classes can capture only final locals, hence the final copy of tempDataVat; it
		// stays null when the document is not VAT-related.
		final List<Map<String, Object>> dataVat = tempDataVat;

		// The template commits or rolls back around the callback; an exception thrown inside
		// propagates out of execute, so the status updates after it never run.
		TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		tt.execute(new TransactionCallbackWithoutResult()
		{
			protected void doInTransactionWithoutResult(TransactionStatus status)
			{
				// doWork gives the callback the JDBC connection behind the current Hibernate
				// session, so the raw procedure calls run on the session's connection.
				Session session = ComponentFactory.getQueryExecutor().getSession();
				session.doWork(new Work()
				{

					public void execute(Connection conn) throws SQLException
					{

						// All procedure calls below are committed together at the end, so a
						// call that throws leaves none of the earlier rows in the buffer.
						conn.setAutoCommit(false);
						int idTra;
						// Reuses the client's existing transaction row when getTransactionId finds
						// one; -1 means none was found, and only then is a new one created.
						int idOpenTra = getTransactionId((String) processContextMap.get("id_klienta"));
						if (idOpenTra == -1)
						{
							PreparedStatement stmtTra = null;
							String declareTra = ("DECLARE @id AS NUMERIC(18,0)");
							String execTra = "EXEC " + db + "WAAPI_p_fk_bufor_tra @id output, ?, 1, ?, ?";
							String selectTra = "SELECT @id";
							// Each call is one batch: declare an output variable, execute the
							// procedure filling it, then SELECT it back, so executeQuery gets a
							// one-row result carrying the new id. The same pattern repeats for
							// every procedure below.
							stmtTra = conn.prepareStatement(declareTra + "; " + execTra + "; " + selectTra);
							stmtTra.setString(1, dataTra.get("@t_nazwa"));
							// @f_id holds the client id string, so it must parse as an int; the 1
							// is fixed in the SQL text and the 0 is bound as the third
							// placeholder.
							stmtTra.setInt(2, Integer.parseInt(dataTra.get("@f_id")));
							stmtTra.setInt(3, 0);
							log.debug("stmtTra: " + stmtTra);
							ResultSet rsTra = stmtTra.executeQuery();
							// next moves onto the single row produced by SELECT @id before column
							// 1 is read.
							rsTra.next();
							int idNewTra = rsTra.getInt(1);
							stmtTra.close();
							idTra = idNewTra;
							log.debug("idTra:" + idTra);
						}
						else
						{
							idTra = idOpenTra;
						}
						PreparedStatement stmtNag = null;
						String declareNag = "DECLARE @id_nag AS NUMERIC(18,0)";
						String execNag = "EXEC " + db + "WAapi_p_fk_bufor_nag @id_nag output, ?, ?, ?, ?, ?, "
								+ "?, ?, ?, ?, ?, ?, ?, ?";
						String selectNag = "SELECT @id_nag";
						stmtNag = conn.prepareStatement(declareNag + "; " + execNag + "; " + selectNag);
						// The header links to the transaction through idTra; positions 2 to 13
						// must follow the procedure's declared parameter order, not the order in
						// which dataNag was filled.
						stmtNag.setInt(1, idTra);
						stmtNag.setString(2, (String) dataNag.get("@n_data_ksieg"));
						stmtNag.setString(3, (String) dataNag.get("@n_data_dokumentu"));
						stmtNag.setString(4, (String) dataNag.get("@n_data_operacji"));
						stmtNag.setString(5, (String) dataNag.get("@n_data_wplywu"));
						stmtNag.setString(6, (String) dataNag.get("@n_termin_platnosci"));
						stmtNag.setString(7, (String) dataNag.get("@n_kod_typ_dok"));
						stmtNag.setString(8, (String) dataNag.get("@n_numer_dokumentu"));
						stmtNag.setString(9, (String) dataNag.get("@n_opis_dokumentu"));
						// These casts unbox values prepared by prepareDataNag: @k_kod is an
						// Integer parsed from kod_kontrahenta, and @n_kurs_wal is a Double that is
						// 0.0 for PLN.
						stmtNag.setInt(10, (Integer) dataNag.get("@k_kod"));
						stmtNag.setString(11, (String) dataNag.get("@n_sym_wal"));
						stmtNag.setDouble(12, (Double) dataNag.get("@n_kurs_wal"));
						stmtNag.setString(13, (String) dataNag.get("@n_kod_paczki"));

						log.debug("EXEC WAPRO_DEV.dbo.WAapi_p_fk_bufor_nag @id_nag output " + idTra + ", " + dataNag.get("@n_data_ksieg")
								+ ", " + dataNag.get("@n_data_dokumentu") + ", " + dataNag.get("@n_data_operacji") + ", "
								+ dataNag.get("@n_termin_platnosci") + ", " + dataNag.get("@n_numer_dokumentu") + ", "
								+ dataNag.get("@n_opis_dokumentu") + ", " + dataNag.get("@n_sym_wal"));

						ResultSet rsNag = stmtNag.executeQuery();

						rsNag.next();
						// idNag is the key that every position and VAT row below is attached to.
						int idNag = rsNag.getInt(1);
						stmtNag.close();
						log.debug("idNag:" + idNag);

						PreparedStatement stmtKon = null;
						String declareKon = "DECLARE @id_kon AS NUMERIC(18,0)";
						String execKon = "EXEC " + db + "WAapi_p_fk_bufor_kon @id_kon output, ?, ?, ?, ?, "
								+ "?, ?, ?, ?, ?";
						String selectKon = "SELECT @id_kon";
						stmtKon = conn.prepareStatement(declareKon + "; " + execKon + "; " + selectKon);
						// The contractor attaches to the transaction through idTra, not to the
						// header, and its returned id is only logged.
						stmtKon.setInt(1, idTra);
						stmtKon.setInt(2, (Integer) dataKon.get("@k_kod"));
						stmtKon.setString(3, (String) dataKon.get("@k_nazwa"));
						stmtKon.setString(4, (String) dataKon.get("@k_nazwa_pelna"));
						stmtKon.setString(5, (String) dataKon.get("@k_nip"));
						stmtKon.setString(6, (String) dataKon.get("@k_kraj"));
						stmtKon.setString(7, (String) dataKon.get("@k_kod_pocztowy"));
						stmtKon.setString(8, (String) dataKon.get("@k_miejscowosc"));
						stmtKon.setString(9, (String) dataKon.get("@k_ulica_lokal"));

						ResultSet rsKon = stmtKon.executeQuery();

						rsKon.next();
						int idKon = rsKon.getInt(1);
						stmtKon.close();
						log.debug("idKon:" + idKon);

						// One procedure call per posting line; an empty dataPoz adds no lines and
						// the export still commits.
						for (int i = 0; i < dataPoz.size(); i++)
						{
							PreparedStatement stmtPoz = null;
							String declarePoz = "DECLARE @id_poz AS NUMERIC(18,0)";
							String execPoz = "EXEC " + db + "WAapi_p_fk_bufor_poz  @id_poz output, ?, ?, ?, ?, "
									+ "?, ?, ?, ?, ?, ?, ?, ?, ?";
							String selectPoz = "SELECT @id_poz";
							stmtPoz = conn.prepareStatement(declarePoz + "; " + execPoz + "; " + selectPoz);
							stmtPoz.setInt(1, idNag);
							stmtPoz.setString(2, (String) dataPoz.get(i).get("@p_ma_konto"));
							stmtPoz.setString(3, (String) dataPoz.get(i).get("@p_wn_konto"));
							stmtPoz.setDouble(4, (Double) dataPoz.get(i).get("@p_ma_kwota"));
							stmtPoz.setDouble(5, (Double) dataPoz.get(i).get("@p_wn_kwota"));
							stmtPoz.setDouble(6, (Double) dataPoz.get(i).get("@p_ma_kwota_wal"));
							stmtPoz.setDouble(7, (Double) dataPoz.get(i).get("@p_wn_kwota_wal"));
							stmtPoz.setString(8, (String) dataPoz.get(i).get("@p_ma_sym_wal"));
							stmtPoz.setString(9, (String) dataPoz.get(i).get("@p_wn_sym_wal"));
							stmtPoz.setDouble(10, (Double) dataPoz.get(i).get("@p_ma_kurs_wal"));
							stmtPoz.setDouble(11, (Double) dataPoz.get(i).get("@p_wn_kurs_wal"));
							// @p_vat is 1 for VAT-related documents and 0 otherwise, as set per
							// line in prepareDataPoz.
							stmtPoz.setInt(12, (Integer) dataPoz.get(i).get("@p_vat"));
							stmtPoz.setString(13, (String) dataPoz.get(i).get("@p_opis"));

							log.debug("stmtPoz: " + idNag + ", " + dataPoz.get(i).get("@p_ma_konto") + ", "
									+ dataPoz.get(i).get("@p_wn_konto") + ", " + dataPoz.get(i).get("@p_ma_kwota") + ", "
									+ dataPoz.get(i).get("@p_wn_kwota") + ", " + dataPoz.get(i).get("@p_ma_kwota_wal") + ", "
									+ dataPoz.get(i).get("@p_wn_kwota_wal") + ", " + dataPoz.get(i).get("@p_ma_sym_wal") + ", "
									+ dataPoz.get(i).get("@p_wn_sym_wal") + ", " + dataPoz.get(i).get("@p_ma_kurs_wal") + ", "
									+ dataPoz.get(i).get("@p_wn_kurs_wal") + ", " + 0 + ", " + dataPoz.get(i).get("@p_opis"));

							ResultSet rsPoz = stmtPoz.executeQuery();
							rsPoz.next();
							int idPoz = rsPoz.getInt(1);
							stmtPoz.close();
							log.debug("idPoz:" + idPoz);
						}

						// Same flag as before the transaction, so dataVat is non-null exactly when
						// this branch runs.
						if (processContextMap.get("zwiazany_z_vat").equals("TAK"))
						{
							for (int i = 0; i < dataVat.size(); i++)
							{
								PreparedStatement stmtVat = null;
								String declareVat = "DECLARE @v_id AS NUMERIC(18,0)";
								String execVat = "EXEC " + db + "WAapi_p_fk_bufor_vat  @v_id output, ?, ?, ?, ?, "
										+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
								String selectVat = "SELECT @v_id";
								stmtVat = conn.prepareStatement(declareVat + "; " + execVat + "; " + selectVat);
								stmtVat.setInt(1, idNag);
								stmtVat.setInt(2, (Integer) dataVat.get(i).get("@v_id_stawki"));
								stmtVat.setInt(3, (Integer) dataVat.get(i).get("@v_id_grupy"));
								stmtVat.setString(4, (String) dataVat.get(i).get("@v_typ_rejstru"));
								stmtVat.setString(5, (String) dataVat.get(i).get("@v_okres"));
								stmtVat.setInt(6, (Integer) dataVat.get(i).get("@a_id"));
								stmtVat.setDouble(7, (Double) dataVat.get(i).get("@v_netto"));
								stmtVat.setDouble(8, (Double) dataVat.get(i).get("@v_vat"));
								stmtVat.setDouble(9, (Double) dataVat.get(i).get("@v_brutto"));
								// PLN rows carry null in the currency amounts, and unboxing a null
								// Double would throw, so those positions are bound with setNull
								// and the matching SQL type.
								if (dataVat.get(i).get("@v_netto_wal") != null)
								{
									stmtVat.setDouble(10, (Double) dataVat.get(i).get("@v_netto_wal"));
								}
								else
								{
									stmtVat.setNull(10, Types.DOUBLE);
								}

								if (dataVat.get(i).get("@v_vat_wal") != null)
								{
									stmtVat.setDouble(11, (Double) dataVat.get(i).get("@v_vat_wal"));
								}
								else
								{
									stmtVat.setNull(11, Types.DOUBLE);
								}
								if (dataVat.get(i).get("@v_brutto_wal") != null)
								{
									stmtVat.setDouble(12, (Double) dataVat.get(i).get("@v_brutto_wal"));
								}
								else
								{
									stmtVat.setNull(12, Types.DOUBLE);
								}
								stmtVat.setString(13, (String) dataVat.get(i).get("@v_cecha_1"));
								stmtVat.setString(14, (String) dataVat.get(i).get("@v_cecha_2"));
								stmtVat.setString(15, (String) dataVat.get(i).get("@v_cecha_3"));
								stmtVat.setString(16, (String) dataVat.get(i).get("@v_cecha_4"));
								stmtVat.setString(17, (String) dataVat.get(i).get("@k_nazwa"));
								stmtVat.setString(18, (String) dataVat.get(i).get("@k_adres"));
								stmtVat.setString(19, (String) dataVat.get(i).get("@k_nip"));
								stmtVat.setString(20, (String) dataVat.get(i).get("@v_opis_pozycji"));
								// Same null rule for currency symbol and rate, with VARCHAR for
								// the symbol and DOUBLE for the rate.
								if (dataVat.get(i).get("@v_sym_wal") != null)
								{
									stmtVat.setString(21, (String) dataVat.get(i).get("@v_sym_wal"));
								}
								else
								{
									stmtVat.setNull(21, Types.VARCHAR);
								}
								if (dataVat.get(i).get("@v_kurs_wal") != null)
								{
									stmtVat.setDouble(22, (Double) dataVat.get(i).get("@v_kurs_wal"));
								}
								else
								{
									stmtVat.setNull(22, Types.DOUBLE);
								}

								log.debug("idNag" + idNag + "@v_id_stawki" + (Integer) dataVat.get(i).get("@v_id_stawki")
										+ "@v_id_grupy" + (Integer) dataVat.get(i).get("@v_id_grupy") + "@v_okres"
										+ (String) dataVat.get(i).get("@v_okres") + "@a_id" + (Integer) dataVat.get(i).get("@a_id")
										+ "@v_netto" + (Double) dataVat.get(i).get("@v_netto") + "@v_vat"
										+ (Double) dataVat.get(i).get("@v_vat") + "@v_brutto"
										+ (Double) dataVat.get(i).get("@v_brutto"));

								ResultSet rsVat = stmtVat.executeQuery();
								rsVat.next();
								int idVat = rsVat.getInt(1);
								stmtVat.close();
								log.debug("idVat:" + idVat);
							}
						}
						// Reached only when every call above succeeded.
						conn.commit();
					}
				});
			}
		});
		// Runs only after the transaction returned normally; the statuses reach storage through
		// setProcessContext, so a failed export leaves the stored context unchanged.
		processContextMap.put("status_eksportu_do_fk", "OK");
		processContextMap.put("status_ksiegowania", "ZAKSIĘGOWANO");
		serv.setProcessContext(processId, processContextMap);

		// Runs after the export and outside its transaction; failures of its write are only
		// logged.
		setFakirAsDefault((String) processContextMap.get("id_klienta"));
	}

	private static Map<String, String> prepareDataTra(Map<String, Object> processContextMap)
	{
		Map<String, String> map = new HashMap<String, String>();
		String f_id = (String) processContextMap.get("id_klienta");
		map.put("@t_nazwa", "Import danych z systemu Workflow");
		map.put("@f_id", f_id);
		map.put("@z_id", "0");

		return map;
	}

	/**
	 * Maps context fields to the header procedure's named inputs. Booking date, document date and
	 * receipt date all take data_wystawienia_dokumentu, and the contractor code is parsed to
	 * Integer here.
	 */
	private static Map<String, Object> prepareDataNag(Map<String, Object> processContextMap)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		String n_data_dokumentu = (String) processContextMap.get("data_wystawienia_dokumentu");
		String n_data_operacji = (String) processContextMap.get("data_sprzedazy");
		String n_termin_plantosci = (String) processContextMap.get("termin_platnosci");
		String n_numer_dokumentu = (String) processContextMap.get("numer_dokumentu");
		String n_opis_dokumentu = (String) processContextMap.get("opis_dokumentu");
		String n_sym_wal = (String) processContextMap.get("waluta");
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String data_mies = sdf.format(date);
		String n_kod_typ_dok = (String) processContextMap.get("kod_typu_dokumentu");
		String n_kod_paczki = (String) processContextMap.get("kod_dziennika");

		String k_kod = (String) processContextMap.get("kod_kontrahenta");

		map.put("@n_data_ksieg", n_data_dokumentu);
		map.put("@n_data_dokumentu", n_data_dokumentu);
		map.put("@n_data_operacji", n_data_operacji);
		map.put("@n_termin_platnosci", n_termin_plantosci);
		map.put("@n_numer_dokumentu", n_numer_dokumentu);
		map.put("@n_opis_dokumentu", n_opis_dokumentu);
		map.put("@k_kod", Integer.parseInt(k_kod));
		map.put("@n_sym_wal", n_sym_wal);
		map.put("@n_data_wplywu", n_data_dokumentu);
		// For PLN the rate is 0.0; any other currency needs kurs_waluty stored as a Double,
		// because the value is cast, not parsed.
		if (((String) processContextMap.get("waluta")).equals("PLN"))
		{
			map.put("@n_kurs_wal", 0.0);
		}
		else  
		{
			map.put("@n_kurs_wal", ((Double) processContextMap.get("kurs_waluty")).doubleValue());
		}
		
		map.put("@n_kod_typ_dok", n_kod_typ_dok);
		map.put("@n_kod_paczki", n_kod_paczki);

		return map;
	}

	/**
	 * nazwa_kontrahenta fills both the short and the full name, and the code is parsed to Integer,
	 * throwing NumberFormatException if it is not numeric.
	 */
	private static Map<String, Object> prepareDataKon(Map<String, Object> processContextMap)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("@k_kod", Integer.parseInt((String) processContextMap.get("kod_kontrahenta")));
		map.put("@k_nazwa", (String) processContextMap.get("nazwa_kontrahenta"));
		map.put("@k_nazwa_pelna", (String) processContextMap.get("nazwa_kontrahenta"));
		map.put("@k_nip", (String) processContextMap.get("nip_kontrahenta"));
		map.put("@k_kraj", (String) processContextMap.get("kraj_kontrahenta"));
		map.put("@k_kod_pocztowy", (String) processContextMap.get("kod_pocztowy_kontrahenta"));
		map.put("@k_miejscowosc", (String) processContextMap.get("miasto_kontrahenta"));
		map.put("@k_ulica_lokal", (String) processContextMap.get("ulica_kontrahenta"));

		return map;
	}

	/**
	 * Turns each row of the context's position table into one map of procedure inputs, choosing
	 * source columns by the document currency.
	 */
	private static List<Map<String, Object>> prepareDataPoz(Map<String, Object> processContextMap)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Reads the dynamic table stored in the context; each returned row is then looked up by
		// these column names.
		List<Map<String, String>> listFromDynTab = DynamicTableFunctions.convertFromMapToListOfMaps(
				processContextMap,
				new String[] { "opis_pozycji", "konto_ma", "konto_wn", "kwota_wn", "kwota_ma",
						"kwota_wn_w_pln", "kwota_ma_w_pln" });
 
		// In PLN the base amounts come straight from kwota_ma and kwota_wn, and every currency
		// field is zero with symbol PLN.
		if (((String) processContextMap.get("waluta")).equals("PLN"))
		{
			for (Map<String, String> poz : listFromDynTab)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("@p_opis", poz.get("opis_pozycji"));
				map.put("@p_ma_konto", poz.get("konto_ma"));
				map.put("@p_wn_konto", poz.get("konto_wn"));
				map.put("@p_ma_kwota", Tools.toDouble(poz.get("kwota_ma")));
				map.put("@p_wn_kwota", Tools.toDouble(poz.get("kwota_wn")));
				map.put("@p_ma_kwota_wal", 0.0);
				map.put("@p_ma_kurs_wal", 0.0);
				map.put("@p_wn_kwota_wal", 0.0);
				map.put("@p_wn_kurs_wal", 0.0);
				map.put("@p_wn_sym_wal", "PLN");
				map.put("@p_ma_sym_wal", "PLN");
				if (((String) processContextMap.get("zwiazany_z_vat")).equals("TAK"))
				{
					map.put("@p_vat", 1);
				}
				else
				{
					map.put("@p_vat", 0);
				}
				list.add(map);
			}
		}
		else
		{
			// For other currencies, base amounts come from the _w_pln columns and currency amounts
			// from kwota_ma and kwota_wn, with the document rate on both sides. Example: waluta
			// EUR, kurs_waluty 4.5, kwota_wn 100 and kwota_wn_w_pln 450 give @p_wn_kwota from 450,
			// @p_wn_kwota_wal from 100 and @p_wn_kurs_wal 4.5.
			for (Map<String, String> poz : listFromDynTab)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("@p_opis", poz.get("opis_pozycji"));
				map.put("@p_ma_konto", poz.get("konto_ma"));
				map.put("@p_wn_konto", poz.get("konto_wn"));
				map.put("@p_ma_kwota", Tools.toDouble(poz.get("kwota_ma_w_pln")));
				map.put("@p_wn_kwota", Tools.toDouble(poz.get("kwota_wn_w_pln")));
				map.put("@p_ma_kwota_wal", Tools.toDouble(poz.get("kwota_ma")));
				map.put("@p_ma_kurs_wal", ((Double) processContextMap.get("kurs_waluty")).doubleValue());
				map.put("@p_wn_kwota_wal", Tools.toDouble(poz.get("kwota_wn")));
				map.put("@p_wn_kurs_wal", ((Double) processContextMap.get("kurs_waluty")).doubleValue());
				map.put("@p_wn_sym_wal", (String)processContextMap.get("waluta"));
				map.put("@p_ma_sym_wal", (String)processContextMap.get("waluta"));
				if (((String) processContextMap.get("zwiazany_z_vat")).equals("TAK"))
				{
					map.put("@p_vat", 1);
				}
				else
				{
					map.put("@p_vat", 0);
				}
				list.add(map);
			}
		}

		return list;
	}

	/**
	 * Turns each row of the context's VAT table into one map of inputs for the VAT procedure, with
	 * the same currency split as prepareDataPoz.
	 */
	private static List<Map<String, Object>> prepareDataVat(Map<String, Object> processContextMap)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Map<String, String>> listFromDynTab = DynamicTableFunctions.convertFromMapToListOfMaps(
				processContextMap, new String[]
				{ "id_stawki_vat", "id_grupy_podatkowej", "id_automatu", "kwota_netto", "kwota_vat",
						"kwota_brutto", "typ_automatu", "wyroznik_1", "wyroznik_2", "wyroznik_3",
						"wyroznik_4", "opis", "kwota_netto_w_walucie", "kwota_brutto_w_walucie",
						"kwota_vat_w_walucie" });

		// One address string shared by every VAT row: postcode, a space, city, a comma and a
		// space, then street; inputs P, C and S give "P C, S".
		String adresKontrahenta = ((String) processContextMap.get("kod_pocztowy_kontrahenta")) + " "
				+ ((String) processContextMap.get("miasto_kontrahenta")) + ", "
				+ (String) processContextMap.get("ulica_kontrahenta");

		if (((String) processContextMap.get("waluta")).equals("PLN"))
		{
			for (Map<String, String> row : listFromDynTab)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("@v_id_stawki", Integer.parseInt(row.get("id_stawki_vat")));
				map.put("@v_id_grupy", Integer.parseInt(row.get("id_grupy_podatkowej")));
				// typ_automatu is lowercased for the register type, and the VAT period is the
				// document issue date.
				map.put("@v_typ_rejstru", row.get("typ_automatu").toLowerCase());
				map.put("@v_okres", (String) processContextMap.get("data_wystawienia_dokumentu"));
				map.put("@a_id", Integer.parseInt(row.get("id_automatu")));
				map.put("@v_netto", Tools.toDouble(row.get("kwota_netto")));
				map.put("@v_vat", Tools.toDouble(row.get("kwota_vat")));
				map.put("@v_brutto", Tools.toDouble(row.get("kwota_brutto")));
				// PLN rows leave every currency field null; execute binds these as SQL NULLs.
				map.put("@v_netto_wal", null);
				map.put("@v_vat_wal", null);
				map.put("@v_brutto_wal", null);
				map.put("@v_cecha_1", row.get("wyroznik_1"));
				map.put("@v_cecha_2", row.get("wyroznik_2"));
				map.put("@v_cecha_3", row.get("wyroznik_3"));
				map.put("@v_cecha_4", row.get("wyroznik_4"));
				map.put("@k_nazwa", (String) processContextMap.get("nazwa_kontrahenta"));
				map.put("@k_adres", adresKontrahenta);
				map.put("@k_nip", (String) processContextMap.get("nip_kontrahenta"));
				map.put("@v_opis_pozycji", row.get("opis"));
				map.put("@v_sym_wal", null);
				map.put("@v_kurs_wal", null);

				list.add(map);

			}
		}
		else
		{
			for (Map<String, String> row : listFromDynTab)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("@v_id_stawki", Integer.parseInt(row.get("id_stawki_vat")));
				map.put("@v_id_grupy", Integer.parseInt(row.get("id_grupy_podatkowej")));
				map.put("@v_typ_rejstru", row.get("typ_automatu").toLowerCase());
				map.put("@v_okres", (String) processContextMap.get("data_wystawienia_dokumentu"));
				map.put("@a_id", Integer.parseInt(row.get("id_automatu")));
				// For foreign currency the base amounts come from the _w_walucie columns and the
				// currency amounts from the plain kwota_ columns, while the symbol and rate come
				// from the context.
				map.put("@v_netto", Tools.toDouble(row.get("kwota_netto_w_walucie")));
				map.put("@v_vat", Tools.toDouble(row.get("kwota_vat_w_walucie")));
				map.put("@v_brutto", Tools.toDouble(row.get("kwota_brutto_w_walucie")));
				map.put("@v_netto_wal", Tools.toDouble(row.get("kwota_netto")));
				map.put("@v_vat_wal", Tools.toDouble(row.get("kwota_vat")));
				map.put("@v_brutto_wal", Tools.toDouble(row.get("kwota_brutto")));
				map.put("@v_cecha_1", row.get("wyroznik_1"));
				map.put("@v_cecha_2", row.get("wyroznik_2"));
				map.put("@v_cecha_3", row.get("wyroznik_3"));
				map.put("@v_cecha_4", row.get("wyroznik_4"));
				map.put("@k_nazwa", (String) processContextMap.get("nazwa_kontrahenta"));
				map.put("@k_adres", adresKontrahenta);
				map.put("@k_nip", (String) processContextMap.get("nip_kontrahenta"));
				map.put("@v_opis_pozycji", row.get("opis"));
				map.put("@v_sym_wal", (String) processContextMap.get("waluta"));
				map.put("@v_kurs_wal", ((Double) processContextMap.get("kurs_waluty")).doubleValue());

				list.add(map);

			}

		}
		return list;
	}

	/**
	 * Looks up the client's transaction id through the finder, outside the connection used by
	 * execute.
	 */
	private static int getTransactionId(String idKlienta)
	{
		SQLBuilder builder = new SQLBuilder();
		// replaceAll is regex-based: the pattern matches one backslash and the replacement writes
		// two, so each backslash in db is doubled again here; a name with one backslash ends up
		// with two.
		String sLocalDB = db.replaceAll("\\\\", "\\\\\\\\");
		builder.setQuery("SELECT id_transakcji FROM " + sLocalDB + "transakcja WHERE id_firmy=:@id");
		builder.setParameter("@id", idKlienta);
		builder.addScalar("id_transakcji", StandardBasicTypes.INTEGER);
		List<Map<String, Object>> data = finder.find(builder);
		// -1 marks no row; with several rows, the first one returned wins.
		if (data.size() == 0)
		{
			return -1;
		}
		else
		{
			// The INTEGER scalar makes the value an Integer, which this cast unboxes.
			return (int) data.get(0).get("id_transakcji");
		}
	}

	/**
	 * Upserts the client's row in dbo.p0066_systemy_ksiegujace so that its system column holds the
	 * fixed value: it counts existing rows, then either updates or inserts.
	 */
	private static void setFakirAsDefault(String idKlienta)
	{
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery("SELECT COUNT(*) AS rows FROM dbo.p0066_systemy_ksiegujace WHERE id_klienta=:@id");
		builder.setParameter("@id", idKlienta);
		builder.addScalar("rows", StandardBasicTypes.INTEGER);
		List<Map<String, Object>> data = finder.find(builder);

		// quotes doubled so the id stays a single SQL string literal
		String escapedId = idKlienta == null ? null : idKlienta.replace("'", "''");
		String query = "";
		SQLTools sql = new SQLTools();
		// COUNT(*) always yields one row, so get(0) exists; a count of 0 selects the INSERT.
		if ((int) data.get(0).get("rows") > 0)
		{
			query = "UPDATE dbo.p0066_systemy_ksiegujace SET system='Fakir' WHERE id_klienta='" + escapedId + "'";
		}
		else
		{
			query = "INSERT INTO dbo.p0066_systemy_ksiegujace (id_klienta, system) VALUES ('" + escapedId + "', "
					+ "'Fakir')";
		}

		// A failed write is logged at debug level and swallowed, so execute still completes with
		// the statuses already saved.
		try
		{
			sql.updateQuery(query);
		}
		catch (Exception e)
		{
			log.debug(e.getMessage());
		}
	}

}
