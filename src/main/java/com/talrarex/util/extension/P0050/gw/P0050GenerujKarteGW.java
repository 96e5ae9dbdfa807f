/*
 * Generates the D card PDF from the process context and then updates card statuses: the previous D
 * card becomes archival and the source C card becomes current. The code reads context values and
 * may replace a blank national index with the export index. It then adds print-time fields, picks
 * a template by whether a stock field exists, and produces the PDF before the statuses change and
 * the context is saved. Exceptions propagate, so if generatePDF fails, the statuses and the
 * context are left untouched.
 */
package com.talrarex.util.extension.P0050.gw;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Funkcja generująca kartę D.
 *
 */
public class P0050GenerujKarteGW {
	
	public static Logger log = Logger.getLogger(P0050GenerujKarteGW.class);
	
	public static void execute(AppParameter transaction, AppParameter s_activityid, AppParameter s_processid, 
			AppParameter s_docids) throws ClassNotFoundException, Exception {
		
		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		
		Map<String, Object> optionalParameters = new HashMap<String, Object>();	
		optionalParameters.put("variablesMarker", "@");
		// These are positional flags with six entries: the first and last are false and the middle
		// four are true. lWhichHeaders below uses the same pattern, and both lists go straight to
		// generatePDF.
		List<Boolean> lWhichTables = new ArrayList<Boolean>();
		lWhichTables.add(false);
		lWhichTables.add(true);
		lWhichTables.add(true);
		lWhichTables.add(true);
		lWhichTables.add(true);
		lWhichTables.add(false);
		List<Boolean> lWhichHeaders = new ArrayList<Boolean>();
		lWhichHeaders.add(false);
		lWhichHeaders.add(true);
		lWhichHeaders.add(true);
		lWhichHeaders.add(true);
		lWhichHeaders.add(true);
		lWhichHeaders.add(false);
		optionalParameters.put("whichTables", lWhichTables);
		optionalParameters.put("whichHeaders", lWhichHeaders);
		
		ProcessService processService = ServiceFactory.getProcessService();
		
		Map<String, Object> contextMap = processService.getProcessContext(sProcessId);
		
		// This is a second fetch of the same process context: mappings feeds the PDF, while only
		// contextMap is passed to setProcessContext at the end.
		Map<String, Object> mappings = processService.getProcessContext(sProcessId);
		
		String indeksKrajowy = (String)contextMap.get("indeks_krajowy");
		// An empty or "-" national index is replaced by the export index, in both maps, only when
		// the export index is non-null and non-empty; otherwise the blank value stays.
		if (indeksKrajowy.equals("") || indeksKrajowy.equals("-")) {
			String indeksEksportowy = (String)contextMap.get("indeks_eksportowy");
			if (indeksEksportowy != null && !indeksEksportowy.equals("")) {
				contextMap.put("indeks_krajowy", indeksEksportowy);
				mappings.put("indeks_krajowy", indeksEksportowy);
			}
		}
		

		mappings.put("data_zamowienia", "rrrr-mm-dd");
		mappings.put("data_wydruku", P0050Tools.getCurrentCalendarDate("yyyy-MM-dd HH:mm:ss"));
		String sLoginPrzekazanieNaWydzialy = (String)contextMap.get("laboratorium_login");
		mappings.put("przekazujacy_na_produkcje",P0050Tools.getRealNameForUserId(sLoginPrzekazanieNaWydzialy));
		mappings.put("wypelniajacy_specyfikacje", (String)contextMap.get("marketing_nazwisko"));
		P0050Tools p0050Tools = new P0050Tools();

		log.info("P0050GenerujKarteGW - processid: " + sProcessId + ", activityid: " + sActivityId);
		String templateName = "GW";
		String sStanMagazynowy = (String)contextMap.get("stan_magazynowy_oj");
		// Only a missing (null) value selects GW_old; an empty string still uses the GW template.
		if(sStanMagazynowy==null) {
			log.debug("stara wersja szablonu bez stanu magazynowego");
			templateName = "GW_old";
		}
		DBManagement dbm = new DBManagement();
		DocumentTemplateTable dtt = dbm.getDocumentTemplateByName(templateName);
		String sPath = dtt.getTemplatePath();
		p0050Tools.generatePDF(sActivityId, sProcessId, mappings, sPath, lWhichTables,
			lWhichHeaders, "D");
		
		String sAktualizacjaKartyD = (String)mappings.get("aktualizacja_karty_d");
		
		p0050Tools.setStatusDProcessByCardNo((String)contextMap.get("aktualizacja_karty_d"), "ARCHIWALNA");
		p0050Tools.setStatusCProcessByCardNo((String)contextMap.get("aktualizacja"), "AKTUALNA");
		processService.setProcessContext(sProcessId, contextMap);
	}
}
