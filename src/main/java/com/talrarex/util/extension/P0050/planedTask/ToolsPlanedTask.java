package com.talrarex.util.extension.P0050.planedTask;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ToolsPlanedTask {

	public static Logger log = Logger.getLogger(ToolsPlanedTask.class);
	
	/**
	 * Usuwa procesy ktore zawieraja podany numer zlecenia 
	 * @param sCardNoSplitBySemicolon
	 */
	public static void removeProcessDByCardNo(String sCardNoSplitBySemicolon) {
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		ProcessService processService = ServiceFactory.getProcessService();
		// split drops trailing empty entries, so "A;B;" gives two numbers, while "A;;B" still
		// searches for an empty number.
		String[] sCardNos = sCardNoSplitBySemicolon.split(";");
		List<String> msg = new ArrayList<String>();
		for (String sCardNo : sCardNos) {
			msg.add("Usuwam kartę nr: " + sCardNo);
			Map<String, Object> indexes = new HashMap<String, Object>();
			indexes.put("numer_zlecenia", sCardNo);
			List<com.valdador.pwfl.workflow.process.Process> findProcessByCardNo =
					processFinder.findByIndexes("d", indexes, new String[0]);
			if(findProcessByCardNo.size() == 0){ // kiedy nie znajdzie procesu o takim numerze - nie usuwamy
				msg.add("Nie znaleziono procesu o takim numerze ");
			}else if(findProcessByCardNo.size() > 1){ // kiedy znajdzie wiecej niz jeden proces - nie usuwamy
				msg.add("Znaleziono więcej niż jeden procesów o tami numerze. Nie usuwam ");
			}else{ // w innym przypadku usuwaj
				String sProcessId = findProcessByCardNo.get(0).getProcessId();
				processService.deleteProcess(sProcessId);
				msg.add("Usuwam process o process id: " + sProcessId);
			}
		}
		
		/**
		 * Wypisywanie logów, aby dowiedzieć się co usunięto
		 */
		for (String message : msg) {
			log.debug(message);
		}
	}
}
