/*
 * Scheduled job for holiday processes in box_urlopy whose first open task is the approval task
 * "potwierdzenie_odbycia_u". Processes whose data_zakonczenia_urlopu index holds the date three
 * days before today get a reminder email sent to the approver. Those holding the date seven days
 * before today have that first open task accepted with the action
 * "przekaz_przelozonemu_do_potwierdzenia", on behalf of the requester. Both lookups search by one
 * formatted date string, so a process is picked up only on the day its end date matches the
 * offset.
 */
package com.valdador.util.extension.P9001.planedTask;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.util.extension.P9001.tools.CustMailSender;
import com.valdador.util.extension.P9001.tools.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SendNotificationAboutApproveHolidayOrSendTask {
	public static Logger log = Logger.getLogger(SendNotificationAboutApproveHolidayOrSendTask.class);
	
	/**
	 * Emails are sent before the forwarding step, and the two steps use separate searches with
	 * different day offsets.
	 */
	public static void send() {
		// Znajduje procesy, ktore powinny otrzymac wiadomosc
		List<Process> toEmailSend = findProcesesToSendEmail();
		sendEmail(toEmailSend);
		
		// Znajduje procesy ktore powinny zostac przekazane do akceptacji przelozonemu
		// tj. zadanie potwierdzenia urlopu
		List<Activity> toSendSuperior = findActivityToSuperiorSend();
		sendToSuperiorAprove(toSendSuperior);
	}
	
	private static List<Process> findProcesesToSendEmail() {
		List<Process> allProcesses = findProcessByEndHolidayDate(3);
		
		return filterProcessWithAproveOpenTask(allProcesses);
	}
	
	private static List<Activity> findActivityToSuperiorSend() {
		List<Process> allProcesses = findProcessByEndHolidayDate(7);
		
		List<Process> withOpenAprovTask = filterProcessWithAproveOpenTask(allProcesses);
		
		return getOpenActivity(withOpenAprovTask);
	}
	
	// Z kazdego procesu tylko pierwsze otwarte zadanie
		private static List<Activity> getOpenActivity(List<Process> processes) {
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		
		List<Activity> result = new ArrayList<Activity>();
		
		for (Process process : processes) {
			List<Activity> openActivities = activityFinder.findOpenedActivities(process.getProcessId());
			
			if (openActivities.size() > 0) {
				result.add(openActivities.get(0));
			}
		}
		
		return result;
	}
   
	private static List<Process> filterProcessWithAproveOpenTask(List<Process> processes) {
		List<Process> result = new ArrayList<Process>();
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		
		for (Process process : processes) {
			List<Activity> openActivities = activityFinder.findOpenedActivities(process.getProcessId());
			
			// Only the first open activity is checked, so a process whose approval task is not
			// first in the list is left out.
			if (openActivities.size() > 0 && openActivities.get(0).getActivityDefinitionId().equals("potwierdzenie_odbycia_u")) {
				result.add(process);
			}
		}
		
		return result;
	}
	
	private static List<Process> findProcessByEndHolidayDate(int dayAfterEndHoliday) {
		String sDate = getDateBefore(dayAfterEndHoliday);
		
		Map<String, Object> indexes = new HashMap<String, Object>();
		indexes.put("data_zakonczenia_urlopu", sDate);
		
    ProcessFinder processFinder = FinderFactory.getProcessFinder();
    return processFinder.findByIndexes("box_urlopy", indexes);
	}
	
	/**
	 * Subtracts the given number of days from now. For example, 3 gives the date three days ago,
	 * formatted by Tools.convertDateFromDateToString to match how the index is searched.
	 */
	private static String getDateBefore(int dayBeforeNow) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, dayBeforeNow * (-1));
		
		return Tools.convertDateFromDateToString(calendar.getTime());
	}
	
	private static void sendEmail(List<Process> toEmailSend) {
		ProcessService processService = ServiceFactory.getProcessService();
		
		for (Process process : toEmailSend) {
    	 String sProcessId = process.getProcessId();
    	 
    	 Map<String, Object> mProcessMap =  processService.getProcessContext(sProcessId);
    	 
    	 // The approver's login from the process context is the only recipient of the mail.
    	 String sSuperiorLogin = (String) mProcessMap.get ("akceptujacy_wniosek_log");
    	 
    	 List<String> iUserIds = new ArrayList<String>();
    	 iUserIds.add(sSuperiorLogin);
    	 
    	 try{
    		 CustMailSender custMailSender = new CustMailSender(iUserIds, "Zadanie potwierdzenia urlopu do wykonania", "notificationAboutConfirmHoliday", sProcessId);
    		 custMailSender.setHistoryActivityLinkToProcess("potwierdzenie_odbycia_u");
    	   custMailSender.sendMessages();
    	 }catch(Exception ex){
    		 log.error("Nie wyslano wiadomosci " + ex.getMessage(), ex);
    	 }
    }
	}
	
	private static void sendToSuperiorAprove(List<Activity> toSendSuperior) {
		ProcessService processService = ServiceFactory.getProcessService();
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		
		for (Activity activity : toSendSuperior) {
			// The process id is looked up from the activity so that the requester's login can be
			// read from the process context.
			String sProcessId = processFinder.findProcessIdByActivityId(activity.getActivityId());
			
			Map<String, Object> mProcessMap =  processService.getProcessContext(sProcessId);
			String sZglaszajcy = (String) mProcessMap.get("zglaszajacy_wniosek_log");
			
			// The requester's login, not the approver's, is the user under whom the task is
			// accepted.
			sendToNextActivity(activity, "przekaz_przelozonemu_do_potwierdzenia", sZglaszajcy);
		}
	}
   
	/**
	 * Accepts the activity with ownership ignored. A failure is logged with the process id and is
	 * not rethrown, so callers carry on.
	 */
	public static void sendToNextActivity(Activity activity, String sActionName, String sUserName) {
		  
	   ActivityService activityService = ServiceFactory.getActivityService();
	   
	   AcceptationDefinition ad = new AcceptationDefinition(activity.getProcessId(),
	      activity.getActivityId(),
	      sUserName,
	      sActionName); 
	      
	   ad.setIgnoreOwnerShip(true);	            
	   try{
	      activityService.acceptActivity(ad);
	   }catch(Exception ex){
	     log.error("Nie poszło dalej: " + activity.getProcessId());
	     log.error(ex.getMessage(), ex);
	   }
	}

	/**
	 * Same acceptance steps as the three-argument overload.
	 */
	public static void sendToNextActivity(Activity activity, String sActionName,String sUserName, String sUserPassWD){
		ActivityService activityService = ServiceFactory.getActivityService();
	   
	   AcceptationDefinition ad = new AcceptationDefinition(activity.getProcessId(),
	      activity.getActivityId(),
	      sUserName,
	      sActionName); 
	      
	   ad.setIgnoreOwnerShip(true);	            
	   try{
	      activityService.acceptActivity(ad);
	   }catch(Exception ex){
	     log.error("Nie poszło dalej: " + activity.getProcessId());
	     log.error(ex.getMessage(), ex);
	   }
	}
}
