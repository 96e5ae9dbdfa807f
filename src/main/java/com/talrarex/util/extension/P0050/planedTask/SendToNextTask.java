package com.talrarex.util.extension.P0050.planedTask;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * Moves every open activity of one activity definition forward by accepting it with the given
 * action.
 */
public class SendToNextTask {
	
	public static Logger log = Logger.getLogger(SendToNextTask.class);
	
	/**
	 * Funckja znajduje wszystkie otwarte activity po activity definition id. Nastepnie wysyla to do konkretnej akcji
	 * jako uzytkownik z pola handlowiec_login.
	 * @param sActivityDef
	 * @param sActionName
	 * @param sUserName
	 * @param sUserPassWD
	 */
	public static void acceptAllTaskByActivityDeff(String sActivityDef, String sActionName, String sUserName, String sUserPassWD ) {
		List<Activity> lActivities = findOpenActivityByActivityDefId(sActivityDef);
		ActivityService activityService = ServiceFactory.getActivityService();
		for (Activity activity : lActivities) {
			Map<String, Object> mProcesMap = activityService.getActivityContext(activity.getProcessId(), activity.getActivityId());
			// The accepting user is read from each activity's own process variable
			// handlowiec_login, so activities can be accepted as different users.
			String userLogin = (String) mProcesMap.get("handlowiec_login");
			sendToNextActivity(activity, sActionName, userLogin);
		}
	}
	
	/**
	 * Wysyla aktywnosc pod zadana akcje 
	 * @param activity
	 * @param sActionName
	 * @param sUserName
	 */
	public static void sendToNextActivity(Activity activity, String sActionName, String sUserName){
		ActivityService activityService = ServiceFactory.getActivityService();
		AcceptationDefinition ad;
		ad = new AcceptationDefinition(
				activity.getProcessId(),
				activity.getActivityId(),
				sUserName ,
				sActionName);
		// Ownership is ignored, so the acceptance goes through even when the activity is not
		// assigned to sUserName.
		ad.setIgnoreOwnerShip(true);
		try {
			activityService.acceptActivity(ad);
		} catch (Exception ex) {
			log.error("Nie poszło dalej: " + activity.getProcessId() );
			log.error(ex.getMessage(),ex);
		}
	}	
	
	
	/**
	 * Wysyla aktywnosc pod zadana akcje 
	 * @param activity
	 * @param sActionName
	 * @param sUserName
	 * @param sUserPassWD
	 */
	public static void sendToNextActivity(Activity activity, String sActionName, String sUserName, String sUserPassWD ){
		ActivityService activityService = ServiceFactory.getActivityService();
		AcceptationDefinition ad;
		ad = new AcceptationDefinition(
				activity.getProcessId(),
				activity.getActivityId(),
				sUserName ,
				sActionName);
		// Same as the three-argument version: ownership ignored, failures only logged.
		ad.setIgnoreOwnerShip(true);
		try {
			activityService.acceptActivity(ad);
		} catch (Exception ex) {
			log.error("Nie poszło dalej: " + activity.getProcessId() );
			log.error(ex.getMessage(),ex);
		}
	}
	
	/**
	 * Znalezienie wszystkich aktywnosci o danej definicji, nastepnie sprawdzenie czy sa otwarte
	 * @param sActivityDefId
	 * @return
	 */
	private static List<Activity> findOpenActivityByActivityDefId(String sActivityDefId) { 
		DetachedCriteria dc = DetachedCriteria.forClass(Activity.class); 
		dc.add(Restrictions.eq("activityDefinitionId", sActivityDefId));  
		ActivityFinder activityFinder = FinderFactory.getActivityFinder(); 
		// The criteria match closed activities as well, which the loop below filters out.
		List<Activity> activityList = activityFinder.findByCriteria(dc);
		List<Activity> sendList = new ArrayList<Activity>();
		/**
		 * Wyszukiwanie tylko otwartych aktywnosci w celu uniknecia bledow
		 */
		for (Activity activity : activityList) {
			if(activity.isOpen()){
				sendList.add(activity);
			}
		}
		return sendList;
	}	

}
