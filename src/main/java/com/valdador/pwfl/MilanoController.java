/*
 * Serves GET endpoints under /milano/pko that let a workflow process reuse an earlier one. getData
 * searches process definition "d" by the numer_zlecenia index and checks each hit's order and card
 * status with a direct SQL query on pm_idx_d. It returns the context of the first hit that passes,
 * provided the logged-in user also passes an access check. The chosen id is stored under
 * oldProcessId, the same name setDocument and setDocumentD take for the process they copy
 * documents from into a new one.
 */
package com.valdador.pwfl;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.talrarex.util.extension.P0050.SQLTools;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/milano/pko")
public class MilanoController {
	public static Logger log = Logger.getLogger(MilanoController.class);
	/**
	 * DISTINCT applies to all three selected columns, and the parentheses only wrap the first one;
	 * the single %s is filled with the escaped order number read from a process context.
	 */
	public static final String STATUS_SELECT_QUERY = "select distinct(numer_zlecenia), status,status_karty from pm_idx_d where numer_zlecenia like '%s'";

	// podwaja apostrofy, aby wartość nie mogła zmienić treści zapytania SQL
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * funckaj dla servisu pobierającego dane na podstawie numeru karty oraz
	 * procesu z którego jest pobierany numer karty
	 */
	@ResponseBody
	@RequestMapping(value = "processdata", method = RequestMethod.GET)
	public Map<String, Object> getData(@RequestParam String sProcessId,
			@RequestParam String sActivityId,
			@RequestParam String aktualizacja,
			@RequestParam String aktualizacjaTypKarty,
			@RequestParam String userLogin,
			@RequestParam String aktualizacjaKartyC,
			@RequestParam String aktualizacjaKartyD) {
		log.debug("Rozpoczynam pobieranie danych dla parametr\u00c3\u00b3w: ");
		log.debug("ProcessId:" + sProcessId + ",ActivityId:" + sActivityId
				+ ",aktualizacja:" + aktualizacja + ",typKarty:"
				+ aktualizacjaTypKarty + ",user:" + userLogin);
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> indexes = new HashMap<String, Object>();
		P0050Tools tools = new P0050Tools();
		String sProcDefId = "ko";
		log
				.debug("Sprawdzam typ karty i w zale\u00c5\u00bcno\u00c5\u203aci od typu ustawiam z kt\u00c3\u00b3rego procesu pobieramy oraz przypisujemy odpowiednie indeksy");
		// The search always runs in process definition "d", with the numer_zlecenia index set to
		// the aktualizacjaKartyD parameter.
		sProcDefId = "d";
		indexes.put("numer_zlecenia", aktualizacjaKartyD);

		log.debug("Ustawi\u00c5\u201aem odpowiedni procesDefId i indeksy");
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		List<com.valdador.pwfl.workflow.process.Process> processes = processFinder.findByIndexes(sProcDefId,
				indexes, new String[] {});
		List<com.valdador.pwfl.workflow.process.Process> tempList = new ArrayList<com.valdador.pwfl.workflow.process.Process>();
		Map<String, Object> mProcessMap = null;
		ProcessService processService = ServiceFactory.getProcessService();
		SQLTools sqlTools = new SQLTools();
		for (com.valdador.pwfl.workflow.process.Process process : processes) {
			mProcessMap = processService
					.getProcessContext(process.getProcessId());
			// The order number comes from each found process's own context rather than from the
			// request, so the status row matches what that process stored.
			String sQuery = String.format(STATUS_SELECT_QUERY, escapeSql((String) mProcessMap
					.get("numer_zlecenia")));
			Map<String, Object> mStatusMap = sqlTools.selectQueryUnique(sQuery);
			String sStatus = (String) mStatusMap.get("status");
			String sStatusKarty = (String) mStatusMap.get("status_karty");
			log.debug("Status karty: " + sStatusKarty);
			log.debug("Status#: " + sStatus);
			// tylko aktualne karty ze zrealizowanym zleceniem
			if (sStatusKarty.equals("AKTUALNA")
					&& sStatus.indexOf("ZREALIZOWAN") > -1) {
				// For example, status ZREALIZOWANE gives indexOf 0 and card status AKTUALNA
				// matches exactly, so the process is kept; a status without the ZREALIZOWAN
				// substring gives -1 and the process is dropped.
				tempList.add(process);
			}
		}
		processes = tempList;
		if (processes != null && processes.size() > 0) {
			// When several processes pass the filter, only the first, in the finder's order, is
			// used.
			String sResultprocessId = processes.get(0).getProcessId();
			// The response is that process's whole context map, with oldProcessId added to it.
			result = processService.getProcessContext(sResultprocessId);
			result.put("oldProcessId", sResultprocessId);
			log.debug("Zwracam dane z procesu o processID: " + sResultprocessId);
			// Access is checked for the user of the current session, not for the userLogin request
			// parameter.
			String sLogin = SessionUtils.getLoggedUserName();
			log.debug("Sprawdzam czy dana osoba powinna mie\u00c4\u2021 dost\u00c4\u2122p: " + sLogin);
			if (!tools.sprawdzDostep(sLogin, result)) {
				// A fresh map replaces the context so that none of the process data is sent when
				// access is denied.
				result = new HashMap<String, Object>();
				result.put("error", "MARKETINGKDC");
			}
		} else {
			// Reached when no process passed the status filter, including when the finder found
			// none.
			result.put("error", "BRAKDANYCH");
			log.debug("Dla podanych danych nie znaleziono");
		}
		return result;
	}

	@ResponseBody
	@RequestMapping(value = "processdocument", method = RequestMethod.GET)
	public String setDocument(@RequestParam String oldProcessId,
			@RequestParam String processId, @RequestParam String activityId,
			@RequestParam String aktualizacjaTypKarty,
			@RequestParam String userLogin) {
		log.debug("Wykonuj\u00c4\u2122 przypisanie dokument\u00c3\u00b3w z " + oldProcessId + " do "
				+ processId);
		P0050Tools p0050Tools = new P0050Tools();
		// Both calls write into "C - załączniki" of the new process, taking from the two D names
		// of the old one in turn; nothing catches an exception, so a failure in the first call
		// skips the second.
		p0050Tools.rewriteDocument(oldProcessId, processId, activityId,
				userLogin, "D - załączniki", "C - załączniki");
		p0050Tools.rewriteDocument(oldProcessId, processId, activityId,
				userLogin, "D", "C - załączniki");
		return "";
	}

	@ResponseBody
	@RequestMapping(value = "processdocumentD", method = RequestMethod.GET)
	public String setDocumentD(@RequestParam String oldProcessId,
			@RequestParam String processId, @RequestParam String activityId,
			@RequestParam String aktualizacjaTypKarty,
			@RequestParam String userLogin) {
		log.debug("Wykonuj\u00c4\u2122 przypisanie dokument\u00c3\u00b3w z " + oldProcessId + " do "
				+ processId);
		P0050Tools p0050Tools = new P0050Tools();
		// Makes the same two copies as setDocument, but both land under "D - załączniki" in the
		// new process.
		p0050Tools.rewriteDocument(oldProcessId, processId, activityId,
				userLogin, "D - załączniki", "D - załączniki");
		p0050Tools.rewriteDocument(oldProcessId, processId, activityId,
				userLogin, "D", "D - załączniki");
		return "";
	}
}
