/*
 * Lists processes of definition "wniosekZalDel" whose indexes match status "Gotowy do
 * rozliczenia", the employee id and the company. For each one it copies the selected
 * process-context variables into a record. It then sends one query for every record that has both
 * "nrPk" and "typPk", and overwrites the advance amount, currency, rate, PLN amount and series
 * from the first matching row. Gathering finishes before enrichment starts, because the query
 * needs every voucher pair at once. An exception anywhere is logged, and the records built up to
 * that point are returned.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DATA_CHOOSER_id_zal implements DataChooser {

	public static Logger log = Logger.getLogger(DATA_CHOOSER_id_zal.class);

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
			String sOrderProperty, String sOrder, Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {

		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();

		try
		{
			
			String idUzytkownika = mCriteria.get("idpracd");
			String spolka = mCriteria.get("spolka");
			String dataKsiegowania = mCriteria.get("dataksie");

			// A missing or blank employee id returns an empty list without searching.
			if(idUzytkownika==null || idUzytkownika.equals(""))
			{
				return results;
			}

			Map<String,Object> hmAdSearchVar = new HashMap<String, Object>();
			
			List alIdProcess = new ArrayList();
			List activeProcVar = new ArrayList();
			
			activeProcVar.add("idWniosku");
			activeProcVar.add("dataWniosku");
			activeProcVar.add("t1_kraj");
			activeProcVar.add("t1_miejsce");
			activeProcVar.add("t1_od");
			activeProcVar.add("t1_do");
			activeProcVar.add("t1_cel");
			activeProcVar.add("t1_srodekLokomocji");
			activeProcVar.add("nrPk");
			activeProcVar.add("typPk");
			
			hmAdSearchVar.put("status", "Gotowy do rozliczenia");
			hmAdSearchVar.put("idPracownika",idUzytkownika);
			hmAdSearchVar.put("spolka",spolka);
			
			ProcessFinder processFinder = FinderFactory.getProcessFinder();
			List<String> alResult = processFinder.findProcessIdsByIndexes("wniosekZalDel", hmAdSearchVar);

			int iloscWnioskow = alResult.size();
			log.debug("Pobrano ".concat(String.valueOf(iloscWnioskow)).concat(" wnioskow o del i/lub zal dla uzytkownika: ".concat(idUzytkownika)));
			
			
			// getProcessContext
			ProcessService processService= ServiceFactory.getProcessService();
			Map<String, Object>ctx;
				
			for(int i=0;i<iloscWnioskow; i++)
			{
				// pobranie id procesu
				String sCurrentProcessId = alResult.get(i);
						
				// Only keys present in the context are copied, so an absent variable leaves no
				// key. A key present with a null value becomes the string "null" through
				// String.valueOf.
				ctx = processService.getProcessContext(sCurrentProcessId);

				Map<String,String> oneRecord = new HashMap<String,String>();
						
				if(ctx.containsKey("idWniosku"))
				{
					oneRecord.put("idWniosku", String.valueOf(ctx.get("idWniosku")));
				}
					
				if(ctx.containsKey("dataWniosku"))
				{
					oneRecord.put("dataWniosku", String.valueOf(ctx.get("dataWniosku")));
				}
				
				if(ctx.containsKey("t1_kraj"))
				{
					oneRecord.put("t1_kraj", String.valueOf(ctx.get("t1_kraj")));
				}
				
				if(ctx.containsKey("t1_miejsce"))
				{
					oneRecord.put("t1_miejsce", String.valueOf(ctx.get("t1_miejsce")));
				}
				
				if(ctx.containsKey("t1_od"))
				{
					oneRecord.put("t1_od", String.valueOf(ctx.get("t1_od")));
				}
				
				if(ctx.containsKey("t1_do"))
				{
					oneRecord.put("t1_do", String.valueOf(ctx.get("t1_do")));
				}
				
				if(ctx.containsKey("t1_cel"))
				{
					oneRecord.put("t1_cel", String.valueOf(ctx.get("t1_cel")));
				}
				
				if(ctx.containsKey("t1_srodekLokomocji"))
				{
					oneRecord.put("t1_srodekLokomocji", String.valueOf(ctx.get("t1_srodekLokomocji")));
				}
				
				if(ctx.containsKey("walutaZaliczki"))
				{
					oneRecord.put("walutaZaliczki", String.valueOf(ctx.get("walutaZaliczki")));
				}
				
				if(ctx.containsKey("t1_kurs"))
				{
					// The context's "t1_kurs" and "t1_kwpobzal" are stored as "kursWaluty" and
					// "kwotaZaliczkiwPln". They stay in the record unless a matching row with a
					// currency replaces them below.
					oneRecord.put("kursWaluty", String.valueOf(ctx.get("t1_kurs")));
				}
				
				if(ctx.containsKey("t1_kwpobzal"))
				{
					oneRecord.put("kwotaZaliczkiwPln", String.valueOf(ctx.get("t1_kwpobzal")));
				}
				
				if(ctx.containsKey("seriaZaliczki"))
				{
					oneRecord.put("seriaZaliczki", String.valueOf(ctx.get("seriaZaliczki")));
				}
				
				if(ctx.containsKey("nrPk"))
				{
					oneRecord.put("nrPk", String.valueOf(ctx.get("nrPk")));
				}
				
				if(ctx.containsKey("typPk"))
				{
					oneRecord.put("typPk", String.valueOf(ctx.get("typPk")));
				}
				

				results.add(oneRecord);
			}
			
			// podlaczenie się do bazy ifs i uaktualnienie danych (zaliczki)
			
			// budowanie zapytanie
			String queryWhere = "";
			// Each record with both voucher fields adds one clause, and the clauses are joined
			// with "or". Single quotes are doubled so each value stays inside its literal. For
			// example, typPk "A" and nrPk "12" give " ( voucher_type = 'A' and VOUCHER_NO = '12'
			// )".
			for(int i=0;i<results.size();i++)
			{
				Map<String,String> oneRecord = results.get(i);
				String nrPk = oneRecord.get("nrPk");
				String typPk = oneRecord.get("typPk");
				if(nrPk == null) nrPk = "";
				if(typPk == null) typPk = "";
				
				if(!nrPk.equals("") && !typPk.equals(""))
				{
					if(!queryWhere.equals("")) {
						queryWhere = queryWhere.concat(" or ");
					}
					queryWhere = queryWhere.concat(" ( voucher_type = '" + typPk.replace("'", "''") + "' and VOUCHER_NO = '" + nrPk.replace("'", "''") + "' )");
				}
			}
			
			// If no record has both fields, the query is skipped and the context values stand.
			if(!queryWhere.equals(""))
			{
			
				String query;
				// The stored query text gets " where " appended directly, so it must end where a
				// WHERE clause can follow.
				query = P00031Util.getQueryFromDB("zlom_roz_del",
						"Formularz, dane zaliczki");
				// When spolka is null, the null is concatenated into the condition, giving COMPANY
				// = 'null'. Rows are also limited to the three listed series ids.
				queryWhere = " ( " + queryWhere + " ) and COMPANY = '" + (spolka == null ? null : spolka.replace("'", "''")) + "'" + " and  Ledger_Item_series_id in ('DZ-PR1', 'DZ-PR2', 'DZ-PR3')";
				
				query = query.concat(" where ").concat(queryWhere);
				
				List<Map<String,String>> queryResults = IntegrationIFS.executeQuery(query);
				
				log.debug("Uaktualnienie danych");
				// Rows are matched on the NRPK and TYPPK columns by exact string equality. The
				// break statements mean only the first matching row is used for each record.
				for(int i=0;i<results.size();i++)
				{
					Map<String,String> oneRecord = results.get(i);
					String nrPk = oneRecord.get("nrPk");
					String typPk = oneRecord.get("typPk");
					
					if(nrPk == null || nrPk.equals("")) continue;
					if(typPk == null || typPk.equals("")) continue;
					
					for(int j=0; j<queryResults.size(); j++)
					{
						Map<String,String> oneQueryRecord = queryResults.get(j);
						String nrPk2 = oneQueryRecord.get("NRPK");
						String typPk2 = oneQueryRecord.get("TYPPK");
						
						if(nrPk2 == null || !nrPk2.equals(nrPk)) continue;
						if(typPk2 == null || !typPk2.equals(typPk)) continue;
						
						// JESLI doszlo tutaj to kod PK i typ PK sa takie same
						
						String kwotaZaliczki = oneQueryRecord.get("KWOTA");
						// The amount and currency are overwritten even when the row holds null,
						// and this happens before the blank check below.
						results.get(i).put("kwotaZaliczki", kwotaZaliczki);
						
						// waluta
						String waluta = oneQueryRecord.get("WALUTA");
						results.get(i).put("walutaZaliczki", waluta);
					
						
						// kurs
						String kurs = "0";
						// An empty or missing currency keeps the rate and the PLN amount taken
						// from the context.
						if(waluta != null && waluta.compareTo("")!=0)
						{
							// "PLN", in any letter case, gives rate 1.0; any other currency is
							// looked up with the posting date and the company.
							if(waluta.compareToIgnoreCase("PLN")==0)
					    	{
					    		kurs = "1.0";
					    	}
					    	else
					    	{
					    		kurs = P00031Util.getCurrencyRateFromIfs(dataKsiegowania,waluta,spolka);
					    	}
							results.get(i).put("kursWaluty", kurs);
						}
						
						
						// With a blank currency or amount, only the series is taken from the row.
						// The PLN amount from the context is kept.
						if(waluta == null || waluta.equals("") || kwotaZaliczki == null || kwotaZaliczki.equals(""))
						{
							results.get(i).put("seriaZaliczki", oneQueryRecord.get("SERIAZALICZKI"));
							break;
						}
						
						// kwota zaliczki w pln
						boolean zmienionoZnak = false;
						// The amount is converted as a positive value and its sign is put back
						// afterwards, so a negative advance gets the same magnitude as a positive
						// one. For example, -100 at rate 4.25 gives 425.0, which becomes -425.0.
						double dKwotaZaliczki = Double.valueOf(kwotaZaliczki).doubleValue();
						
						if(dKwotaZaliczki<0)
						{
							dKwotaZaliczki = -1.0*dKwotaZaliczki;
							zmienionoZnak = true;
						}
						
						double dKurs = Double.valueOf(kurs).doubleValue();
						
						double dKwotaZaliczkiPLN = P00031Util.multiply(dKwotaZaliczki,dKurs);
						
						dKwotaZaliczkiPLN = P00031Util.Round(dKwotaZaliczkiPLN, 2);
						
						if(zmienionoZnak)
						{
							dKwotaZaliczkiPLN = -1.0*dKwotaZaliczkiPLN;
						}
						
						String strKwotaZaliczkiPLN = "";

						DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
						decimalFormatSymbols.setDecimalSeparator('.');
	  					// Formatting with "0.##" and a '.' separator drops trailing zeros
	  					// regardless of locale: -425.0 becomes "-425", and 422.1 becomes "422.1".
	  					DecimalFormat decimalFormat = new DecimalFormat( "0.##", decimalFormatSymbols );
	  					strKwotaZaliczkiPLN = decimalFormat.format(dKwotaZaliczkiPLN);
						
						
						results.get(i).put("kwotaZaliczkiwPln", strKwotaZaliczkiPLN);
						
						results.get(i).put("seriaZaliczki", oneQueryRecord.get("SERIAZALICZKI"));

						break;
					}
				}
			}
			else
			{
				log.debug("Pomienieto uaktualnianie danych, brak pozycji z typem i nr PKu");
			}
				
			
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}

		return results;              
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Returns 0 for any criteria.
		return  0;
	}

}
