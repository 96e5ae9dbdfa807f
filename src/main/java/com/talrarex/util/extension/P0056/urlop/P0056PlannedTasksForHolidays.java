/*
 * Scheduled sweeps over leave-application workflows. CheckDeadlinesForOpinionTask finds overdue
 * substitute-opinion activities and marks them with a "deadline" action. The two Proceed methods
 * read process ids from pm_idx_wniosek_urlopowy and ask HrSystemIntegration whether each
 * application exists in the HR system, moving status 10 to 11 when it appears or 11 to 96 when it
 * has vanished. Each status change goes to the process context through ProcessService and is then
 * saved with DBManagement.SaveVariableValuesToDB against the "onninen" XPDL package.
 */
package com.talrarex.util.extension.P0056.urlop;

import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.extension.P0056.HrSystemIntegration;
import com.talrarex.util.extension.P0056.P0056Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class P0056PlannedTasksForHolidays
{
	
	
	private static Logger log = Logger.getLogger(P0056PlannedTasksForHolidays.class);
	
	
	
	
	public static void CheckDeadlinesForOpinionTask()
	{
		String godziny_deadline = P0056Tools.getConfigurationData("Czas opiniowania zastępstwa", false);
		
		// Open substitute-opinion tasks whose activation time plus the configured hours has already passed
		String query = "SELECT * FROM (SELECT (TIMESTAMP('1970-01-01','00.00.00') + (activated/1000) seconds + @godziny_deadline@ hours) + current timezone AS deadline, id, processid FROM activities WHERE activitydefinitionid='opiniowanie_wniosku_przez_zastepce' AND state IN ('1000001','1000003')) AS t1 WHERE deadline<CURRENT timestamp";
		// The configured value is inserted textually as an hour count. activated holds epoch
		// milliseconds, so 3600000 becomes 3600 seconds, or 01:00 on the epoch day; with 48
		// configured hours that gives 01:00 two days later, shifted by the server time zone before
		// the comparison.
		query = query.replace("@godziny_deadline@", godziny_deadline);
		List<HashMap<String, String>> listOfResults = P0056Tools.executeInternalQuery(query);
		

		if(listOfResults!=null && listOfResults.size()!=0)
		{
			for( HashMap<String, String> oneResult : listOfResults )
			{
				// Each row has its own try, so a failure on one activity is logged and the loop
				// goes on with the next.
				try
				{
					String processId = oneResult.get("PROCESSID");
					String activityId = oneResult.get("ID");

					ProcessService ps = ServiceFactory.getProcessService();
					ActivityService as = ServiceFactory.getActivityService();

					log.trace("Przetwarzanie przeterminowego zadania - proces: "+processId+", zadanie: "+activityId);
					
					// The activity's context, with the status reset to "0 - Składanie wniosku" and
					// akcja "deadline", is written first to the process and then back to the
					// activity.
					Map<String, Object> activityContext = as.getActivityContext(processId, activityId);
					activityContext.put("status_wniosku", "0 - Składanie wniosku");
					activityContext.put("akcja", "deadline");
					ps.setProcessContext(processId, activityContext);

					as.setActivityContext(processId, activityId, activityContext);

				}
				catch(Exception e)
				{
					log.error(e.getMessage(), e);
				}
				finally
				{
				}
			}
		}
		else
		{
			log.info("Brak przeterminowanych zadań opiniowania przez osobę zastępującą.");
		}		
	}
	
	
	
	public static void ProceedApplicationsImportedToHr()
	{
		String query = "SELECT processid FROM pm_idx_wniosek_urlopowy WHERE status_wniosku LIKE '10 - %'";
		List<HashMap<String, String>> listOfResults = P0056Tools.executeInternalQuery(query);
		

		if(listOfResults!=null && listOfResults.size()!=0)
		{
			// Here the try wraps the whole loop, so the first exception stops all remaining
			// processes until the next run. A null HR answer also throws.
			try
			{
				for( HashMap<String, String> oneResult : listOfResults )
				{
					String processId = oneResult.get("PROCESSID");

					ProcessService ps = ServiceFactory.getProcessService();

					log.trace("Przetwarzanie procesu: ".concat(processId));
					
	    			DBManagement dbm = new DBManagement();
	    			XpdlPackageManager xpdlpm = XpdlPackageManager.getInstance();
	    			org.enhydra.shark.xpdl.elements.Package pack = xpdlpm.getPackage("onninen");
	    			WfProcess wfp = SharkFunctions.getWfProcess(processId);
	    			
	    			Map<String, Object> processContext = ps.getProcessContext(processId);
					// On true the status becomes 11 in both the engine and the database; otherwise
					// the process is left for a later run.
					boolean existInHrSystem = checkIfApplicationExistInHrSystem(processContext);
					if(existInHrSystem)
					{
						log.trace("Wniosek wprowadzony w systemie HR. Nastąpi zmiana statusu.");
						processContext.put("status_wniosku", "11 - Wniosek wprowadzony w systemie kadrowym");
						ps.setProcessContext(processId, processContext);
						dbm.SaveVariableValuesToDB(pack, wfp, processContext);
					}
					else
					{
						log.trace("Wniosek nie został wprowadzony jeszcze do systemu HR.");
					}
				}
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
			finally
			{
			}
		}
		else
		{
			log.info("Brak wniosków o statusie 10.");
		}		
	}
	
	
	
	public static void ProceedApplicationsDeletedFromHr()
	{
		// Applications with status 11 whose absence end month has not finished yet
		String query = "SELECT * FROM (SELECT date(data_nieobecnosci_do)+1 month - day(date(data_nieobecnosci_do) + 1 month) DAYS as koniec_miesiaca, processid, status_wniosku FROM pm_idx_wniosek_urlopowy) AS t1 WHERE status_wniosku LIKE '11 - %' AND koniec_miesiaca > CURRENT date";
		// The derived column is the last day of the absence-end month. For the 15th of a 30-day
		// month, adding a month gives the 15th and subtracting 15 days gives the 30th.
		List<HashMap<String, String>> listOfResults = P0056Tools.executeInternalQuery(query);
		

		if(listOfResults!=null && listOfResults.size()!=0)
		{
			try
			{
				for( HashMap<String, String> oneResult : listOfResults )
				{
					String processId = oneResult.get("PROCESSID");

					ProcessService ps = ServiceFactory.getProcessService();

					log.trace("Przetwarzanie procesu: ".concat(processId));
					
	    			DBManagement dbm = new DBManagement();
	    			XpdlPackageManager xpdlpm = XpdlPackageManager.getInstance();
	    			org.enhydra.shark.xpdl.elements.Package pack = xpdlpm.getPackage("onninen");
	    			WfProcess wfp = SharkFunctions.getWfProcess(processId);
	    			
	    			Map<String, Object> processContext = ps.getProcessContext(processId);
					boolean existInHrSystem = checkIfApplicationExistInHrSystem(processContext);
					// The test is inverted here: status 96 is set only when the HR system reports
					// the application missing.
					if(!existInHrSystem)
					{
						log.trace("Wniosek usunięty z systemu HR. Nastąpi zmiana statusu.");
						processContext.put("status_wniosku", "96 - Wniosek wycofany w systemie kadrowym");
						ps.setProcessContext(processId, processContext);
						dbm.SaveVariableValuesToDB(pack, wfp, processContext);
					}
					else
					{
						log.trace("Wniosek jest dostępny w systemie HR.");
					}
				}
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
			finally
			{
			}
		}
		else
		{
			log.info("Brak wniosków o statusie 11.");
		}		
	}
	
	
	
	/**
	 * A null lookup result is raised as an exception, so a failed check is never read as a deleted
	 * application.
	 */
	private static boolean checkIfApplicationExistInHrSystem( Map<String, Object> processContext ) throws Exception
	{
		
		String id_wniosku = (String) processContext.get("id_wniosku");
		
		Boolean exist = HrSystemIntegration.checkIfApplicationExistInHrSystem(id_wniosku);
		if(exist==null)
		{
			String error = "Błąd podczas sprawdzania czy wniosek istnieje w systemie HR - metoda nie zwróciła wyniku.";
			log.error(error);
			throw new Exception(error);
		}
		else
		{
			if(exist)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	
	
	
}
