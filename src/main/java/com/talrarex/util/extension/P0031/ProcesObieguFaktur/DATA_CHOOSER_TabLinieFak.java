/*
 * Serves paged lookup lists for the columns of an invoice-line table. getDataChooserResult picks a
 * stored SQL template by the colName custom key, fills its @...@ placeholders with paging bounds,
 * the search key and criteria, runs it on the IntegrationIFS connection, then adds default rows,
 * MySQL rows or CODE_A values depending on the column. The total for each column is read from the
 * COUNT value of the first row and kept in static fields that getDataChooserResultSize later
 * returns. Because of this, a size call only reflects the most recent result call for the same
 * column.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DATA_CHOOSER_TabLinieFak implements DataChooser
{
	public static Logger log = Logger.getLogger(DATA_CHOOSER_TabLinieFak.class);
	/**
	 * One counter per lookup column. Each is written at the end of getDataChooserResult and read
	 * by getDataChooserResultSize. They are static, so all instances share them.
	 */
	static int jednostka_miaryCount = 0;
	static int pseudokodyCount = 0;
	static int klienciCount = 0;
	static int mpkCount = 0;
	static int d_asortymentCount = 0;
	static int e_obiektCount = 0;
	static int i_projektCount = 0;
	static int j_handlCount = 0;
	static int a_kontoCount = 0;
	static int c_codeCount = 0;
	static int f_codeCount = 0;
	static int g_codeCount = 0;
	static int h_codeCount = 0;
	/**
	 * zlecenieRobocze holds the IFS count for the zlecenieRobocze column. zlecenieSpedycyjne is
	 * set inside getOrdersSshippingFromMySql from the MySQL COUNT, and the size method returns the
	 * larger of the two.
	 */
	static int zlecenieRobocze = 0;
	static int zlecenieSpedycyjne = 0;


	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results = new ArrayList<>();
		Connection connection = null;
		try
		{
			// The typed search text: "*" wildcards become SQL "%", so "AB*" turns into "AB%", and
			// empty text becomes "%", which matches everything. If this criterion is missing, the
			// replace call throws NullPointerException, the outer catch logs it and an empty list
			// is returned.
			String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			queryKey = queryKey.replace("*", "%");

			if (queryKey.equals(""))
			{
				queryKey = "%";
			}

			String dostawca = mCriteria.get("dostawca");

			String spolka = mCriteria.get("spolka");

			// An empty spolka becomes the "%" wildcard. A null spolka stays null, and then the
			// @spolka@ placeholder is left untouched in the templates below.
			if (spolka != null && spolka.equals(""))
			{
				spolka = "%";
			}

			String sTaskUserName = mCriteria.get("sTaskUserName");

			String sPseudokod = mCriteria.get("t3pseudo");

			String sZlecenieRobocze = mCriteria.get("t3zlecrobocze");

			String query = "";
			String colName = mCustomKeys.get("colName");
			String t3akontoBuf = mCriteria.get("t3akonto");

			// Paging bounds for the @startItem@ and @nEndItem@ placeholders. For example, start 20
			// and limit 10 give an end of 30.
			int nEndItem = nStartItem + nLimit;
			int startItem = nStartItem;

			// Fallback CODE_A handed to setDefaultCodeA when the akonto-by-pseudokod query returns
			// no row.
			String defaultAkontoFromPseudokod = "WYBIERZ";
			String queryGetAkontoFromPseudokod = "";

			// The ifs below are independent and each picks a template for one colName value. An
			// unknown colName leaves query as "", so all database work is skipped and an empty
			// list is returned.
			if (colName.compareTo("jednostka_miary") == 0)
			{
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, jednostka miary");
			}
			if (colName.compareTo("pseudokody") == 0)
			{
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, pseudokody");
			}
			if (colName.compareTo("zlecenieRobocze") == 0)
			{
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, zlecenie robocze");
			}
			if (colName.compareTo("klienci") == 0)
			{
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, klienci");
			}
			if (colName.compareTo("a_konto") == 0)
			{
				// For account-segment columns, a key equal to WYBIERZ (ignoring case) means no
				// filter and is replaced by "%".
				if (queryKey.compareToIgnoreCase("WYBIERZ") == 0)
				{
					queryKey = "%";
				}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, a_konto");
			}
			
			if (colName.compareTo("b_mpk") == 0)
			{
				if (queryKey.compareToIgnoreCase("WYBIERZ") == 0)
				{
					queryKey = "%";
				}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, mpk");
				// For b_mpk, a second query is prepared that finds CODE_A from the pseudokod in
				// t3pseudo. String.valueOf turns a missing t3pseudo into the text "null", which
				// then becomes the search key.
				queryGetAkontoFromPseudokod = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, akonto na podstawie pseudokodu");
				if (queryGetAkontoFromPseudokod != null && !queryGetAkontoFromPseudokod.equals(""))
				{
					queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@nEndItem@", String.valueOf(nEndItem)).replace("@startItem@", String.valueOf(startItem)).replace("@klucz@", escapeSql(String.valueOf(mCriteria.get("t3pseudo"))));

					if (spolka != null)
					{
						queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@spolka@", spolka);
					}
					if (sTaskUserName != null)
					{
						queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@userName@", sTaskUserName);
					}
				}
			}

			if (colName.compareTo("c_code") == 0)
			{
				if (queryKey.compareToIgnoreCase("WYBIERZ") == 0)
				{
					queryKey = "%";
				}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, c_code");
			}

			if (colName.compareTo("d_asortyment") == 0)
			{
				if (queryKey.compareToIgnoreCase("WYBIERZ") == 0)
				{
					queryKey = "%";
				}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, d_asortyment");
			}

			if (colName.compareTo("e_obiekt") == 0)
			{
				if (queryKey.compareToIgnoreCase("WYBIERZ") == 0)
				{
					queryKey = "%";
				}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, e_obiekt");
			}

			if (colName.compareTo("f_code") == 0)
			{
				if (queryKey.compareToIgnoreCase("WYBIERZ") == 0)
				{
					queryKey = "%";
				}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, f_code");
			}

			if (colName.compareTo("g_code") == 0)
			{
				if (queryKey.compareToIgnoreCase("WYBIERZ") == 0)
				{
					queryKey = "%";
				}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, g_code");
			}

			if (colName.compareTo("h_code") == 0)
			{
				if (queryKey.compareToIgnoreCase("WYBIERZ") == 0)
				{
					queryKey = "%";
				}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, h_code");
			}

			if (colName.compareTo("i_projekt") == 0)
			{
				if (queryKey.compareToIgnoreCase("WYBIERZ") == 0)
				{
					queryKey = "%";
				}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, i_projekt");
			}

			if (colName.compareTo("j_handl") == 0)
			{
				if (queryKey.compareToIgnoreCase("WYBIERZ") == 0)
				{
					queryKey = "%";
				}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, j_handl");
			}

			if (query != null && !query.equals(""))
			{
				// String.replace substitutes every occurrence of each placeholder. escapeSql
				// doubles single quotes, so O'Neil is inserted as O''Neil.
				query = query.replace("@nEndItem@", String.valueOf(nEndItem)).replace("@startItem@", String.valueOf(startItem)).replace("@klucz@", escapeSql(queryKey));
				if (spolka != null)
				{
					query = query.replace("@spolka@", escapeSql(spolka));
				}
				if (sTaskUserName != null)
				{
					query = query.replace("@userName@", escapeSql(sTaskUserName));
				}
				// The connection is opened only when a template was found. The MySQL helper and
				// the b_mpk akonto query below reuse it.
				connection = IntegrationIFS.getConnection();

				log.debug("Query:" + query);

				results = IntegrationIFS.executeQuery(connection, query);

				//pobranie domyslnej listy wartosci dla segmentow konta
				try
				{
					// When the key is exactly OPCJA or BLOKADA on a segment column, a default row
					// carrying that value is added to the results, so it can be picked even if the
					// main query returned nothing matching.
					if ((queryKey.compareToIgnoreCase("OPCJA") == 0 || queryKey.compareToIgnoreCase("BLOKADA") == 0) && (colName.compareTo("a_konto") == 0 || colName.compareTo("b_mpk") == 0 || colName.compareTo("c_code") == 0 || colName.compareTo("d_asortyment") == 0
							|| colName.compareTo("e_obiekt") == 0 || colName.compareTo("f_code") == 0 || colName.compareTo("g_code") == 0 || colName.compareTo("h_code") == 0 || colName.compareTo("i_projekt") == 0 || colName.compareTo("j_handl") == 0))
					{

						log.debug("Pobranie domyslnej wartosci dla konta: " + colName);

						String defaultValueQuery = "";

						//pobranie domyslnej listy wartosci
						if (sPseudokod != null && sPseudokod.compareTo("") != 0)
						{
							defaultValueQuery = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, pseudokody");
							defaultValueQuery = defaultValueQuery.replace("@nEndItem@", "1").replace("@startItem@", "0").replace("@klucz@", escapeSql(sPseudokod));

							if (spolka != null)
							{
								defaultValueQuery = defaultValueQuery.replace("@spolka@", escapeSql(spolka));
							}

						}
						else if (sZlecenieRobocze != null && sZlecenieRobocze.compareTo("") != 0)
						{
							defaultValueQuery = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, zlecenie robocze");
							defaultValueQuery = defaultValueQuery.replace("@nEndItem@", "1").replace("@startItem@", "0").replace("@klucz@", escapeSql(sZlecenieRobocze));

							if (spolka != null)
							{
								defaultValueQuery = defaultValueQuery.replace("@spolka@", escapeSql(spolka));
							}
						}
						else if (sPseudokod == null && sZlecenieRobocze == null)
						{
							//obsluga starego typu procesu: bez pseudokodu oraz zlecenia roboczego
							log.debug("Obsluga starego typu procesu: sPseudokod==null && sZlecenieRobocze==null");
							// Parallel arrays: index i maps a column to its code key, for example
							// d_asortyment at index 3 to CODE_D.
							String colDesc[] =
								{ "a_konto", "b_mpk", "c_code", "d_asortyment", "e_obiekt", "f_code", "g_code", "h_code", "i_projekt", "j_handl" };
							String colCode[] =
								{ "CODE_A", "CODE_B", "CODE_C", "CODE_D", "CODE_E", "CODE_F", "CODE_G", "CODE_H", "CODE_I", "CODE_J" };

							for (int i = 0; i < colDesc.length; i++)
							{
								if (colName.compareTo(colDesc[i]) == 0)
								{
									String sColCode = colCode[i];

									//dodanie wartosci domyslnej do listy:
									Map<String, String> defRow = new HashMap<String, String>();
									defRow.put(sColCode, queryKey);
									defRow.put("DESCRIPTION", queryKey);
									defRow.put("COUNT", "1");
									results.add(defRow);
									log.debug("Do listy dodano pozycje domyslna: " + sColCode + "=" + queryKey);

									break;//przerwanie wykonywania petli
								}
							}
						}

						//wykonanie listy wartosci
						if (defaultValueQuery.compareTo("") != 0)
						{
							// Reads the segment value from the first row of the default-value
							// query and adds it only when that value is itself OPCJA or BLOKADA.
							// An empty result throws IndexOutOfBoundsException, which the catch
							// below absorbs.
							List<Map<String, String>> defaultValueResults = IntegrationIFS.executeQuery(connection, defaultValueQuery);

							String colDesc[] =
								{ "a_konto", "b_mpk", "c_code", "d_asortyment", "e_obiekt", "f_code", "g_code", "h_code", "i_projekt", "j_handl" };
							String colCode[] =
								{ "CODE_A", "CODE_B", "CODE_C", "CODE_D", "CODE_E", "CODE_F", "CODE_G", "CODE_H", "CODE_I", "CODE_J" };

							for (int i = 0; i < colDesc.length; i++)
							{
								if (colName.compareTo(colDesc[i]) == 0)
								{
									String sColCode = colCode[i];
									String defVal = defaultValueResults.get(0).get(sColCode);
									if (defVal.compareToIgnoreCase("OPCJA") == 0 || defVal.compareToIgnoreCase("BLOKADA") == 0)
									{
										//dodanie wartosci domyslnej do listy:
										Map<String, String> defRow = new HashMap<String, String>();
										defRow.put(sColCode, defVal);
										defRow.put("DESCRIPTION", defVal);
										defRow.put("COUNT", "1");
										results.add(defRow);
										log.debug("Do listy dodano pozycje domyslna: " + sColCode + "=" + defVal);
										break;//przerwanie wykonywania petli
									}
								}
							}
						}
					}

				}
				catch (Exception e)
				{
					// A failure here only skips the default row. The main results already fetched
					// are still returned.
					log.error("Błąd podczas pobierania domyslnej wartości dla segmentu konta.", e);
				}
				// The total comes from the COUNT column of the first row only. With no rows or a
				// missing COUNT it stays 0, and a non-numeric COUNT is logged and also leaves 0.
				int count = 0;
				if (results.size() > 0)
				{
					try
					{
						if (results.get(0).get("COUNT") != null)
						{
							count = Integer.valueOf(results.get(0).get("COUNT"));
						}
					}
					catch (NumberFormatException e)
					{
						log.error(e.getMessage(), e);
					}
				}

				// When t3cenajednnetto is present, price, quantity, value and remarks from the
				// criteria are copied into every IFS row and PSEUDOKOD is blanked. The MySQL rows
				// are appended afterwards, so they do not receive these fields.
				if (colName.compareTo("zlecenieRobocze") == 0)
				{
					String t3cenajednnetto = mCriteria.get("t3cenajednnetto");
					String t3ilosc = mCriteria.get("t3ilosc");
					String t3wartoscnetto = mCriteria.get("t3wartoscnetto");
					String t3uwagi = mCriteria.get("t3uwagi");

					if (t3cenajednnetto != null)
					{
						for (Map<String, String> result : results)
						{
							result.put("CENAJD", t3cenajednnetto);
							result.put("ILOSC", t3ilosc);
							result.put("WARTOSC", t3wartoscnetto);
							result.put("UWAGI", t3uwagi);
							result.put("PSEUDOKOD", "");
						}
					}
					String processId = mCriteria.get("sProcessID");

					List<Map<String, String>> resultsMySql = getOrdersSshippingFromMySql(processId, queryKey, spolka, dostawca, t3akontoBuf, startItem, nEndItem, connection);
					if (resultsMySql.size() > 0)
					{
						results.addAll(resultsMySql);
					}
				}

				// The first CODE_A from the akonto query replaces the WYBIERZ fallback.
				// setDefaultCodeA then fills CODE_A row by row.
				if (colName.compareTo("b_mpk") == 0)
				{
					//pobranie akonta na podstawie pseudokodu - jesli wybrano b_mpk
					log.debug("Query: " + queryGetAkontoFromPseudokod);
					List<Map<String, String>> akontoResults = IntegrationIFS.executeQuery(connection, queryGetAkontoFromPseudokod);
					if (akontoResults.size() > 0)
					{
						defaultAkontoFromPseudokod = akontoResults.get(0).get("CODE_A");
					}

					//Dodatkowe planowanie akonta, na podstawie MPK.
					setDefaultCodeA(results, spolka, defaultAkontoFromPseudokod);
				}

				// Stores the count under the column that was queried. For zlecenieRobocze this is
				// the IFS count only, and the MySQL total lives in zlecenieSpedycyjne.
				if (colName.compareTo("jednostka_miary") == 0)
				{
					jednostka_miaryCount = count;
				}
				if (colName.compareTo("pseudokody") == 0)
				{
					pseudokodyCount = count;
				}
				if (colName.compareTo("zlecenieRobocze") == 0)
				{
					zlecenieRobocze = count;
				}
				if (colName.compareTo("klienci") == 0)
				{
					klienciCount = count;
				}
				if (colName.compareTo("a_konto") == 0)
				{
					a_kontoCount = count;
				}
				if (colName.compareTo("b_mpk") == 0)
				{
					mpkCount = count;
				}
				if (colName.compareTo("c_code") == 0)
				{
					c_codeCount = count;
				}
				if (colName.compareTo("d_asortyment") == 0)
				{
					d_asortymentCount = count;
				}
				if (colName.compareTo("e_obiekt") == 0)
				{
					e_obiektCount = count;
				}
				if (colName.compareTo("f_code") == 0)
				{
					f_codeCount = count;
				}
				if (colName.compareTo("g_code") == 0)
				{
					g_codeCount = count;
				}
				if (colName.compareTo("h_code") == 0)
				{
					h_codeCount = count;
				}
				if (colName.compareTo("i_projekt") == 0)
				{
					i_projektCount = count;
				}
				if (colName.compareTo("j_handl") == 0)
				{
					j_handlCount = count;
				}

			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			// Runs on every path, including after an exception or when no connection was opened.
			IntegrationIFS.disconnect(connection);
		}

		return results;
	}

	/**
	 * Sets CODE_A on every row. A non-null value other than WYBIERZ is written to all rows.
	 * Otherwise CODE_A is looked up in kontaA_B by segmentB = CODE_B and spolka, using segmentA
	 * from the first match. With no match, a row keeps its own CODE_A when t3akontoBuf is null,
	 * but gets "" when t3akontoBuf is WYBIERZ, because oldAKonto is then never read. An exception
	 * stops the loop, and rows already processed keep their changes.
	 */
	public static void setDefaultCodeA(List<Map<String, String>> results, String spolka, String t3akontoBuf)
	{
		try
		{
			log.debug("Pobranie A-Konta na podstawie B-MPK");
			boolean internalAKonto = false;
			if (t3akontoBuf == null)
			{
				internalAKonto = true;
			}

			for (int i = 0; i < results.size(); i++)
			{
				String oldAKonto = "";
				if (internalAKonto)
				{
					oldAKonto = results.get(i).get("CODE_A");
					log.debug("setDefaultCodeA. OldAKonto = " + oldAKonto);
				}

				if (t3akontoBuf != null && t3akontoBuf.compareTo("WYBIERZ") != 0)
				{
					results.get(i).put("CODE_A", t3akontoBuf);
				}
				else
				{
					String b_mpk = results.get(i).get("CODE_B");

					Map<String, String> conditions = new HashMap<String, String>();
					conditions.put("segmentB", b_mpk);
					conditions.put("spolka", spolka);

					List<Record> records1 = VRecord.getRecordsWhere("kontaA_B", conditions);
					if (records1.size() > 0)
					{
						results.get(i).put("CODE_A", records1.get(0).getValue("segmentA").toString());
					}
					else
					{
						results.get(i).put("CODE_A", oldAKonto);
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		log.trace("************************* getDataChooserResultSize() ********************");

		int count = 0;
		String colName = mCustomKeys.get("colName");
		if (colName.compareTo("jednostka_miary") == 0)
		{
			count = jednostka_miaryCount;
		}
		else
		{
			if (colName.compareTo("pseudokody") == 0)
			{
				count = pseudokodyCount;
			}
			else
			{
				if (colName.compareTo("zlecenieRobocze") == 0)
				{
					if (zlecenieRobocze > zlecenieSpedycyjne)
					{
						count = zlecenieRobocze;
					}
					else
					{
						count = zlecenieSpedycyjne;
					}
				}
				else
				{
					if (colName.compareTo("klienci") == 0)
					{
						count = klienciCount;
					}
					else
					{
						if (colName.compareTo("a_konto") == 0)
						{
							count = a_kontoCount;
						}
						else
						{
							if (colName.compareTo("b_mpk") == 0)
							{
								count = mpkCount;
							}
							else
							{
								if (colName.compareTo("c_code") == 0)
								{
									count = c_codeCount;
								}
								else
								{
									if (colName.compareTo("d_asortyment") == 0)
									{
										count = d_asortymentCount;
									}
									else
									{
										if (colName.compareTo("e_obiekt") == 0)
										{
											count = e_obiektCount;
										}
										else
										{
											if (colName.compareTo("f_code") == 0)
											{
												count = f_codeCount;
											}
											else
											{
												if (colName.compareTo("g_code") == 0)
												{
													count = g_codeCount;
												}
												else
												{
													if (colName.compareTo("h_code") == 0)
													{
														count = h_codeCount;
													}
													else
													{
														if (colName.compareTo("i_projekt") == 0)
														{
															count = i_projektCount;
														}
														else
														{
															if (colName.compareTo("j_handl") == 0)
															{
																count = j_handlCount;
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return count;
	}

	/**
	 * Runs two MySQL queries in order: the COUNT template, then, only if that returned rows, the
	 * list template with the same placeholders. It then merges segment data fetched on the given
	 * IFS connection by pseudokod, and fills empty CODE_A values from CODE_B. Any exception yields
	 * an empty list. The MySQL connection is closed in finally, and an SQLException from that
	 * close is thrown to the caller.
	 */
	public static List<Map<String, String>> getOrdersSshippingFromMySql(String processId, String queryKey, String company, String dostawca, String akontoBuf, int startItem, int endItem, Connection connection) throws SQLException
	{
		Connection mySqlCon = null;
		String query = "";

		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		try
		{
			log.debug("Pobieram zamowiania spedycyjne z MySql");
			mySqlCon = IntegrationIFS.getConnectionMySql();

			query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, zlecenie spedycyjne- mysql COUNT");

			query = query.replace("@nEndItem@", String.valueOf(endItem)).replace("@startItem@", String.valueOf(startItem)).replace("@klucz@", escapeMySql(queryKey));

			// A null dostawca or processId makes String.replace throw NullPointerException, which
			// the catch below turns into an empty list.
			query = query.replace("@dostawca@", escapeMySql(dostawca));
			query = query.replace("@processid@", escapeMySql(processId));
			if (company != null)
			{
				query = query.replace("@spolka@", company);
			}

			results = IntegrationIFS.executeQuery(mySqlCon, query);

			//Uzupelnienie danych o pseudokod i A-konto.
			if (results.size() > 0)
			{

				// Shared with getDataChooserResultSize. If the COUNT query returns no rows, this
				// keeps its previous value and that empty list is returned. A null or non-numeric
				// COUNT throws and ends in an empty list.
				zlecenieSpedycyjne = Integer.valueOf(results.get(0).get("COUNT"));

				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, zlecenie spedycyjne- mysql");

				query = query.replace("@nEndItem@", String.valueOf(endItem)).replace("@startItem@", String.valueOf(startItem)).replace("@klucz@", escapeMySql(queryKey));

				query = query.replace("@dostawca@", escapeMySql(dostawca));
				query = query.replace("@processid@", escapeMySql(processId));
				if (company != null)
				{
					query = query.replace("@spolka@", company);
				}

				results = IntegrationIFS.executeQuery(mySqlCon, query);

				String pseudokodyIn = "";
				List<String> pseudokodList = new ArrayList<String>();

				for (int i = 0; i < results.size(); i++)
				{
					// UWAGI is copied from DESCRIPTION so these rows carry the same remarks key as
					// the IFS rows.
					results.get(i).put("UWAGI", results.get(i).get("DESCRIPTION"));

					// Builds a comma-separated quoted list for the IN clause, for example
					// pseudokody A1 and B2 give 'A1','B2'.
					if (!pseudokodyIn.equals(""))
					{
						pseudokodyIn = pseudokodyIn + ",";
					}

					String pseudokod = results.get(i).get("PSEUDOKOD");
					pseudokodyIn = pseudokodyIn + "'" + pseudokod + "'";
					pseudokodList.add(i, pseudokod);
				}

				// With no list rows there is nothing to merge, so the method returns early. The
				// finally block still closes the connection.
				if (pseudokodyIn.equals(""))
				{
					return results;
				}

				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, zlecenie spedycyjne- segmenty");

				query = query.replace("@PSEUDO_CODE_IN@", pseudokodyIn);
				query = query.replace("@spolka@", company);
				query = query.replace("@processid@", escapeSql(processId));

				// The segment query runs on the IFS connection passed in, not on MySQL, which is
				// why the caller hands over its connection.
				List<Map<String, String>> resultsPseudokod = IntegrationIFS.executeQuery(connection, query);

				for (int i = 0; i < resultsPseudokod.size(); i++)
				{
					String pseudokod = resultsPseudokod.get(i).get("PSEUDO_CODE");

					// Every segment row is merged into every list row whose PSEUDOKOD matches
					// ignoring case. putAll overwrites existing keys, so when two segment rows
					// match, the later one wins.
					for (int j = 0; j < results.size(); j++)
					{
						if (results.get(j).get("PSEUDOKOD").compareToIgnoreCase(pseudokod) == 0)
						{
							results.get(j).putAll(resultsPseudokod.get(i));
						}
					}
				}

				for (int i = 0; i < results.size(); i++)
				{
					String kontoA = results.get(i).get("CODE_A");
					String b_mpk = results.get(i).get("CODE_B");

					// CODE_A is derived only when it is empty or WYBIERZ and CODE_B holds a real
					// value. Without a kontaA_B match, the original CODE_A is kept. A null CODE_A
					// or CODE_B throws, and the whole list becomes empty.
					if ((kontoA.equalsIgnoreCase("") || kontoA.equalsIgnoreCase("WYBIERZ")) && !b_mpk.equalsIgnoreCase("") && !b_mpk.equalsIgnoreCase("WYBIERZ"))
					{
						Map<String, String> conditions = new HashMap<String, String>();
						conditions.put("segmentB", b_mpk);
						conditions.put("spolka", company);

						List<Record> records1 = VRecord.getRecordsWhere("kontaA_B", conditions);
						if (records1.size() > 0)
						{
							results.get(i).put("CODE_A", records1.get(0).getValue("segmentA").toString());
						}
						else
						{
							results.get(i).put("CODE_A", kontoA);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			results = new ArrayList<Map<String, String>>();
		}
		finally
		{
			// An exception from close is thrown out as SQLException. In getDataChooserResult the
			// outer catch logs it.
			if (mySqlCon != null)
			{
				mySqlCon.close();
			}
		}
		return results;
	}

	private static String escapeSql(String value)
	{
		// Doubles single quotes, so it's becomes it''s. A null value comes back as null.
		return value == null ? null : value.replace("'", "''");
	}

	private static String escapeMySql(String value)
	{
		// Backslashes are doubled as well as quotes, because MySQL treats a backslash as an escape
		// character in string literals by default. For example, a\b' becomes a\\b''.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

}
