/*
 * Closes one workflow activity for a document and reports the outcome as a plain-text "true" or
 * "false". `execute` builds an index map from the Id_dokumentu parameter and a context update that
 * sets Status to "Zaksiegowana". It then calls `closeActivityByIndexes`, which other actions also
 * call. That method finds "ObFaktury" processes by the index and scans the activities assigned to
 * the scheduler user from the Shark properties. For the first activity whose definition id
 * matches, it merges the update into the activity context, opens the activity if it has not
 * started, and accepts it with the given action name.
 */
package com.talrarex.struts.action.extensions;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;

public class CloseBookProcessAction extends Action{
	
	 public static Logger log = Logger.getLogger(CloseBookProcessAction.class);
     
     public ActionForward execute(ActionMapping mapping,
             ActionForm form,
             HttpServletRequest request,
             HttpServletResponse response) 
    {  
	
	   // A missing parameter stays null and is still put into the index map.
	   String Id_dokumentu = request.getParameter("Id_dokumentu");
	   // Passed as the action of the acceptance, not used for searching.
	   String actionName = "zatwierdz";
	   // Compared against each activity's definition id to pick the activity to close.
	   String searchTaskId = "Zatwierdzenie_ksiegowe";
	   
	   log.trace("**************Zamkniecie zaksiegowanej faktury o id :"+
	    		Id_dokumentu);	
	   
		// Keys must be process variable names, because `findByIndexes` matches processes on them.
		Map<String, Object> indexes = new HashMap<String, Object>();
    	indexes.put("Id_dokumentu", Id_dokumentu);
    	log.debug("indexes:"+indexes.toString());
    	
    	
    	try {
    		
    		// Only these keys overwrite the activity context; every other field of the context is
    		// kept.
    		Map<String,Object> activityContextMapToSet = new HashMap<String,Object>();
    		
    		String status = "Zaksiegowana";
			activityContextMapToSet.put("Status",status);
			
			// True only when one activity was actually accepted; false also covers "no matching
			// process or activity".
			boolean result = closeActivityByIndexes(actionName, searchTaskId,
    				indexes,activityContextMapToSet);
			
    		if(result)
    		{
    			// The body is exactly the text "true" or "false", with no newline.
    			response.setContentType("text/plain;charset=UTF-8");
    			response.getOutputStream().print("true");
    		}else
    		{
    			response.setContentType("text/plain;charset=UTF-8");
    			response.getOutputStream().print("false");
    		}
    		// Returning null tells Struts that the response is already written, so no forward is
    		// followed.
    		return null;
		} catch (Exception e) {
			// Any failure, including the three workflow exceptions, ends here and answers "false"
			// without setting a content type.
			log.error("Blad w klasie CloseBookProcess "+e.getMessage(), e);
			// Writing can itself fail, for example on a broken connection, so the fallback write
			// gets its own try.
			try {
				response.getOutputStream().print("false");
				return null;
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
				return null;
			}
		}
 }
     
     /**
      * Stops at the first match across all processes, so at most one activity is accepted per
      * call. Exceptions from opening or accepting propagate to the caller.
      */
     public static boolean closeActivityByIndexes(String actionName, 
    		 String searchTaskId, Map<String, Object> indexes,
    		 Map<String, Object> activityContextMapToSet) 
			throws UserIsNotAssignedToActivityException,
			ActivityAlreadyCompletedException, ActivityIsSuspendedException 
    {
		// Serves as both the return value and the signal that stops the outer loop.
		boolean close_state = false;
		// Activities are looked up for this configured user, not for the web user.
		String userName = Shark.getInstance().getProperties()
				.getProperty("SchedulerToolAgent.sharkUsername");
		
		String userPassword = Shark.getInstance().getProperties()
				.getProperty("SchedulerToolAgent.sharkPassword");

		ActivityService activityService = ServiceFactory.getActivityService();
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();

		/* znalezienie procesu po wskazanych indeksach */
		List<com.valdador.pwfl.workflow.process.Process> processes = processFinder
				.findByIndexes("ObFaktury", indexes, new String[] { "processDefinition" });

		
		/* dla kazdego znalezionego procesu wykonaj wskazana akcje na wskazanym zadaniu */
		for (com.valdador.pwfl.workflow.process.Process process : processes) {

			// Once an activity has been accepted, the remaining processes are skipped.
			if(close_state)
				break;
			
			/* znalezienie przypisanych do wskazanego uzytkownika i procesu zadan */
			List<Activity> activities = activityFinder
					.findActivitiesAssignedToUserFromProcess(userName,
							process.getProcessId(), new String[] {});

			if (activities.size() > 0) {
				
				/* dla kazdego znalezionego zadania */
				for (Activity activity : activities) {

					/*
					 * jesli aktualnie przegladane zadanie jest szukanym
					 * zadaniem, czyli id aktualnego zadania jest takie samo jak
					 * id wzorca szukanego zadania
					 */
					if (searchTaskId.compareTo(activity
							.getActivityDefinitionId()) == 0) {

						log.debug("Zmiana statusu faktury o identyfikatorze : "+indexes.toString());
						
						// Read fresh before merging, so fields the update does not mention keep
						// their current values. For example, {Status:"Nowa", Kwota:"10"} becomes
						// {Status:"Zaksiegowana", Kwota:"10"}.
						Map<String, Object> activityContextMap = activityService
								.getActivityContext(
										process.getProcessId(),
										activity.getActivityId());

						log.debug("Zmiana wartosci pol zadania na : "+activityContextMapToSet.toString());
						
						// The merged map is both saved here and passed to the acceptance below, so
						// both steps see the same values.
						activityContextMap.putAll(activityContextMapToSet);
						
						/*
						 * ustaw wartosci w mapie wartosci pol zadania na te
						 * zawarte w polu activityContextMap
						 */
						activityService.setActivityContext(
								process.getProcessId(),
								activity.getActivityId(),
								activityContextMap);

						/*
						 * jesli aktualne zadanie nie zostalo jeszcze otwarte,
						 * otworz je akcja "open"
						 */
						if (activity.getState().compareTo(ActivityState.NOT_STARTED) == 0) 
						{
							// Only a NOT_STARTED activity is opened. Activities in any other state
							// go straight to acceptance.
							log.debug("Otwieram zadanie : "+activity.getActivityId());
							
							activityService.openActivity(userName,
									userPassword, process.getProcessId(),
									activity.getActivityId());
						}

						/* akceptuj zadanie akcja "accept" */
						AcceptationDefinition definition = new AcceptationDefinition(
								process.getProcessId(),
								activity.getActivityId(), userName, actionName,
								activityContextMap);

						log.debug("Zatwierdzenie zadania:"+activity.getActivityId());
						
						// Accepts with the user name and action from the definition, which also
						// carries the merged context.
						activityService.acceptActivity(definition);

						log.debug("Koniec dalszego przetwarzania");
						// The break ends the activity loop, and the flag then ends the process
						// loop at the next iteration.
						close_state = true;
						break;
					}
					
					// Logged once for each assigned activity that does not match, so a process can
					// log this several times before a match.
					log.debug("Brak otwartych zadan typu:"+searchTaskId);
					
				}

			} else {
				log.debug("Brak otwartych zadan w procesie:"+process.getProcessId());
			}
		}
		
		log.debug("Zmiany zatwierdzone.....");
		// False when no process matched the indexes, none had assigned activities, or no activity
		// had the wanted definition id.
		return close_state;
	}

}
