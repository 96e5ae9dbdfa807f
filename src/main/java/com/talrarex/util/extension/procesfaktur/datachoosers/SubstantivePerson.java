/*
 * Lists the substantive persons set for one department in a company-specific virtual table of
 * acceptance paths. The table name is built from the company symbol and checked together with the
 * columns in AcceptancePath_Department.VCOLUMNS. The first record matching the department supplies
 * a semicolon-separated list of logins. Each login that resolves to a user becomes a row with the
 * login and a "last first" name. Rows are filtered by the query text on the name, sorted by name,
 * counted into the static size and then cut to the requested page.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Data chooser for substantive person
 */

public class SubstantivePerson implements DataChooser {

	public static Logger log = Logger.getLogger(SupplierNip.class);
	public static int		size = 0;

	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order,	Map<String, String> criteria, Map<String, String> customKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		

		try {
			String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = criteria.get("symbol_spolki");
			String department = criteria.get("sciezka_akceptacjidzial");
			// For company symbol 01, the table is pf_sciezki_akceptacji_01.
			final String vTable = "pf_sciezki_akceptacji_<symbol_spolki>".replace("<symbol_spolki>", companySymbol);

			if(ClientUtils.checkIfVTableAndVColumnsExists(vTable, AcceptancePath_Department.VCOLUMNS)){
				String[] tmpVColumns = new String[AcceptancePath_Department.VCOLUMNS.length+1];
				System.arraycopy(AcceptancePath_Department.VCOLUMNS, 0, tmpVColumns, 0, AcceptancePath_Department.VCOLUMNS.length);
				tmpVColumns[AcceptancePath_Department.VCOLUMNS.length] = "osoba_merytoryczna";
				
				Map<String,String> conditions = new HashMap<String, String>();
				conditions.put("sciezka_akceptacjidzial", department);
				List<Record> records = VRecord.getRecordsWhere(vTable, conditions);
				
				UserFinder uf = FinderFactory.getUserFinder();
				
				// Only the first record for the department is read; with none, the result stays
				// empty.
				if(records.size()>0){
					Record record = records.get(0);
					String substantivePersons = (String) record.getValue("osoba_merytoryczna_login");
					if(!StringUtils.isBlank(substantivePersons)){
						// The -1 limit keeps trailing empty pieces, so "a;;b;" gives a, empty, b,
						// empty; the blank check below skips the empties, and only two logins are
						// looked up.
						String[] substantivePersonsArr = substantivePersons.split(";", -1);
						for(String substantivePerson : substantivePersonsArr){
							
							if(!StringUtils.isBlank(substantivePerson)){
								Map<String, String> oneRow = new HashMap<String, String>();
								oneRow.put("osoba_merytoryczna_login", substantivePerson);
								
								User user= uf.findByUserName(substantivePerson);
								// Logins with no user are skipped. The filter is matched against
								// the full name only, lower-cased but not trimmed, and an empty
								// filter keeps every user.
								if(user != null){
									String substantivePersonRealName = user.getLastName() + " " + user.getFirstName();
									oneRow.put("osoba_merytoryczna", substantivePersonRealName);
									if(filter.isEmpty() || substantivePersonRealName.toLowerCase().contains(filter.toLowerCase()))
										results.add(oneRow);
								}
							}
						}
						
						Collections.sort(results, new Comparator<Map<String, String>>() {
							 @Override
				            	public int compare(Map<String, String> u1, Map<String, String> u2)
				            	{
									return u1.get("osoba_merytoryczna").compareToIgnoreCase(u2.get("osoba_merytoryczna"));
								}
				        });
					}	
				}
			} else {
				log.debug("Brak tabeli: "+vTable+" lub jednej z kolumn "+Arrays.asList(AcceptancePath_Department.VCOLUMNS).toString()+".");
			}

			// size holds every match before the page cut; Math.min keeps the start within range,
			// so startItem 5 with 3 matches gives subList(3, 3), an empty page.
			size = results.size();

			int endItem = startItem + limit;
			if (endItem >= results.size())
				endItem = results.size();

			results = results.subList(Math.min(startItem, endItem), endItem);
			
			
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} 

		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Counts all matches by asking for start 0 and an unbounded limit.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}



}
