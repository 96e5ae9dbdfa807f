/*
 * Lists the MPK entries a user may choose for one company, read from a per-company virtual table.
 * Every distinct MPK matching the typed filter is offered at an activity whose id contains
 * ksiegowanie, or when the user is named in a * row for the acceptance path department. Otherwise
 * only rows of that department naming the user are offered. The filtered count goes to the static
 * size field, the requested page is cut out, and owner real names are added to that page only.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class CodeB implements DataChooser {

	public static Logger log= Logger.getLogger(SupplierNip.class);
	
	public static final String MPK_VTABLE= "pf_tabela_uprawnien_do_mpk_<symbol_spolki>";

	public static final String[] VCOLUMNS= new String[] { "dzial", "mpk", "nazwa_mpk", "kierownik_mpk",
			"osoby_uprawnione_do_mpk" };

	/**
	 * Result keys follow DC_MAPPINGS, which matches VCOLUMNS except for its fourth entry,
	 * wlasciciel_mpk_login, the key later used for adding real names.
	 */
	public static final String[] DC_MAPPINGS= new String[] { "dzial", "mpk", "nazwa_mpk", "wlasciciel_mpk_login",
			"osoby_uprawnione_do_mpk" };

	public static int size= 0;

	@SuppressWarnings("rawtypes")
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty,
			String order, Map<String, String> criteria, Map<String, String> customKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results= new ArrayList<Map<String, String>>();
		try {

			String filter= criteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol= criteria.get("symbol_spolki");
			String currentUser= criteria.get("sTaskUserName");
			String acceptancePath_Department= criteria.get("sciezka_akceptacjidzial");
			String activityId= criteria.get("activityId");

			String vTable= MPK_VTABLE.replace("<symbol_spolki>", companySymbol);

			if (ClientUtils.checkIfVTableAndVColumnsExists(vTable, VCOLUMNS)) {
				List<Record> tmpRecords= VRecord.getRecords(vTable);
				boolean showAllMpk= false;
				
				// Activities whose id contains ksiegowanie skip the permission check below and
				// always show all MPKs.
				if(!activityId.contains("ksiegowanie"))
				{
					//odfitrowuj na podstawie wartości "*" na osobach uprawnionych do mpk i na ścieżce akceptacji
					List<Map<String, String>> resultsWithStar= ClientUtils.mapVTableRecordsToDataChooserResults(tmpRecords, DC_MAPPINGS,
							VCOLUMNS, "*", new String[] { VCOLUMNS[1] });

					// The rows were narrowed with * as filter text. The first row whose dzial
					// equals the acceptance path department and whose user list names the current
					// login as a whole token grants access to all MPKs.
					for (Map<String, String> result : resultsWithStar) {
						//TU SPAWDŹ ŚCIEŻKĘ AKCEPTACJI
						if (result.get("dzial").equals(acceptancePath_Department) && containsLogin(result.get("osoby_uprawnione_do_mpk"), currentUser)) {
							showAllMpk= true;
							log.debug("Użytkownik ma uprawnienie * (dostęp do wszystkich MPK).");
							break;
						}
					}
				}
				else
				{
					log.debug("Etap to księgowanie - pobieramy wszystkie MPK.");
					showAllMpk= true;
				}
				
				List<Map<String, String>> resultstmp= ClientUtils.mapVTableRecordsToDataChooserResults(tmpRecords, DC_MAPPINGS,
							VCOLUMNS, filter, new String[] { VCOLUMNS[1], VCOLUMNS[2] });
				
				// Rows with mpk * are dropped and each mpk is kept once, with the first occurrence
				// winning: rows (D1, 100), (D2, 100) and (D1, *) give one row, 100 from D1.
				if (showAllMpk) {
					String mpk= null;
					List<String> mpkList= new ArrayList<String>();
					for (Map<String, String> result : resultstmp) {
						mpk= result.get("mpk");
						
						//dodawaj wszystkie rekordy jedynie gdy jest to etap księgowania lub jeśli ktoś ma uprawnienie *
						if (!mpk.equals("*") && !mpkList.contains(mpk)) 
						{
							results.add(result);
							mpkList.add(mpk);
						}
					}
					}
				else
				{
					// Restricted mode keeps every row of the department that names the user,
					// without removing repeated mpk values.
					for (Map<String, String> result : resultstmp) 
					{
						//dodawaj jedynie rekordy, gdzie w danym dziale jesteśmy uprawnieni
						if (containsLogin(result.get("osoby_uprawnione_do_mpk"), currentUser) && result.get("dzial").equals(acceptancePath_Department) && !result.get("mpk").equals("*"))
						{
							results.add(result);
						}
					}
				}
			}
			else
			{
				log.debug("Brak tabeli: " + vTable + " lub jednej z kolumn " + Arrays.asList(VCOLUMNS).toString() + ".");
			}

			// size counts the filtered rows before paging.
			size= results.size();
			int endItem= startItem + limit;
			if (endItem >= results.size())
				endItem= results.size();
			if (startItem > endItem)
				startItem= endItem;

			results= results.subList(startItem, endItem);

			// Real names are looked up only for the rows of the page, from wlasciciel_mpk_login
			// into wlasciciel_mpk.
			Map<String, String> loginRealNameColumns= new HashMap<String, String>();
			loginRealNameColumns.put("wlasciciel_mpk_login", "wlasciciel_mpk");
			ClientUtils.addRealNamesToDCResults(results, loginRealNameColumns);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;

	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	/**
	 * Finds login as a whole token: a hit counts only if the characters on both sides are absent
	 * or are not login characters. For users xab, ab and login ab, the hit at index 1 follows x
	 * and is rejected and the search resumes at 2. The hit at 4 follows a space and ends the
	 * string, so the result is true.
	 */
	private static boolean containsLogin(String users, String login) {
		int from= 0;
		int idx;
		while ((idx= users.indexOf(login, from)) >= 0) {
			int end= idx + login.length();
			if ((idx == 0 || !isLoginChar(users.charAt(idx - 1))) && (end == users.length() || !isLoginChar(users.charAt(end))))
				return true;
			from= idx + 1;
		}
		return false;
	}

	/**
	 * Letters, digits, dot, underscore, hyphen, @ and backslash belong to a login; any other
	 * character, such as a comma or space, separates logins.
	 */
	private static boolean isLoginChar(char c) {
		return Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' || c == '@' || c == '\\';
	}

}
