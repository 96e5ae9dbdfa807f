/*
 * Applies an accepted leave request to the requester's balance and records it as a document. It
 * reads the leave type, requester login, day count and both dates from the process context, then
 * passes the negated day count to UserHolidayService.setAccessDayNo. If the "wzorMetryczkiWU"
 * template is found, it builds a PDF from it and runs the document's CHANGE_PROCESS_DATA class
 * actions for this process and activity. The context map read at the start is written back at the
 * end.
 */
package com.valdador.util.extension.P9001.urlopy;

import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.util.extension.P9001.tools.DocumentTools;
import com.valdador.util.extension.P9001.tools.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class PrzyjecieWnioskuWProcesie {
	public static Logger log = Logger.getLogger(PrzyjecieWnioskuWProcesie.class);

	@SuppressWarnings("unchecked")
	public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId)
			throws Exception {
		log.debug("****** ZarejestrowanieUmowyWSystemie void execute ******");
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;

		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> mProcessMap = processService.getProcessContext(sProcessId);

		String sRodzajUrlopu = (String) mProcessMap.get("rodzaj_urlopu"); 
		String sOsobaWnioskujacaOUrlopLogin = (String) mProcessMap.get("osoba_wnioskujaca_login");
		// The value must be a Double in the context: a missing value fails on unboxing, and any
		// other type fails on the cast.
		double dIloscDniUrlopu = (Double) mProcessMap.get("ilosc_dni_urlopu");
		Date dDataRozpoczeciaUrlopu = Tools.convertDateFromStringToDate((String) mProcessMap.get("data_rozpoczecia_urlopu"));
		Date dDataZakonczeniaUrlopu = Tools.convertDateFromStringToDate((String) mProcessMap.get("data_zakonczenia_urlopu"));

		UserHolidayService userHolidayService = new UserHolidayService(sOsobaWnioskujacaOUrlopLogin);
		// The sign is flipped so the request lowers the balance: 3 requested days become -3 added
		// to the chosen balance.
		userHolidayService.setAccessDayNo(sRodzajUrlopu, dIloscDniUrlopu * -1D, dDataRozpoczeciaUrlopu, dDataZakonczeniaUrlopu);

		// Both lists are passed to the generator empty.
		List<Boolean> lWhichTables = new ArrayList<Boolean>();
		List<Boolean> lWhichHeaders = new ArrayList<Boolean>();

		DocumentTemplateService documentTemplateService = ServiceFactory.getDocumentTemplateService();
		DocumentTemplateTable dtt = documentTemplateService.getByName("wzorMetryczkiWU");
		// A missing template is only logged; the method still goes on to save the context.
		if (dtt != null) {
			WfDocument wfDocument = DocumentTools.generatePDFFromTemplateAndAdd(dtt.getTemplatePath(), "Wnioski urlopowe", sProcessId, sActivityId, lWhichTables, lWhichHeaders);

			DocumentClassActionService documentClassActionService = ServiceFactory.getDocumentClassActionService();
			documentClassActionService.executeProcessActions(wfDocument, DocumentEventTypes.CHANGE_PROCESS_DATA, sProcessId, sActivityId);
		} else {
			log.error("Szablon 'wzorMetryczkiWU' dla metryczki wniosków urlopowych nie został zdefiniowany ");
		}

		// This runs whether or not a document was generated.
		processService.setProcessContext(sProcessId, mProcessMap);
	}

}
