/*
 * Accepts each open workflow activity of definition oczekiwanie_na_ksiegowanie in turn, as admin
 * with action akceptuje. Before each acceptance it reads that activity's context, sets
 * status_ksiegowania in it and passes the map along, so the next step sees the new status. Nothing
 * is kept between calls. An exception from the activity service is not caught here, so it ends the
 * loop and reaches the caller.
 */
package com.talrarex.util.extension.P0050.planedTask;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jfree.util.Log;

public class CheckAccountingStates
{
    public static Logger log = Logger.getLogger(CheckAccountingStates.class);

    /**
     * Runs one pass over the stored activities. Any activity that is no longer open is skipped, so
     * a second call only touches those still waiting.
     */
    public static void check()
    {
        ActivityFinder activityFinder = FinderFactory.getActivityFinder();
        DetachedCriteria dc = DetachedCriteria.forClass(Activity.class);
        // Matches on the definition id, so the query returns every instance of this step whether
        // it is open or closed; the open check inside the loop does the filtering.
        dc.add(Restrictions.eq("activityDefinitionId", "oczekiwanie_na_ksiegowanie"));
        
        List<Activity> waitActivitis = activityFinder.findByCriteria(dc);
        ActivityService activityService = ServiceFactory.getActivityService();
        for (Activity activity : waitActivitis)
        {
            if(activity.isOpen())
            {
                log.debug("Sprawdzam zwrócone statusy oraz przypycham zadanie dalej jesli wszytsko ok");
                String sProessId = activity.getProcessId();
                log.debug("Akceptuję zadanie o processId: "+sProessId);
                AcceptationDefinition acceptationDefinition 
                        = new AcceptationDefinition(sProessId
                                                    ,activity.getActivityId()
                                                    ,"admin"
                                                    ,"akceptuje");
                acceptationDefinition.setIgnoreOwnerShip(true);
                // The context map is fetched for each activity and then changed in place before it
                // is handed to the acceptance definition.
                Map<String, Object> mActivityContextMap = activityService.getActivityContext(sProessId, activity.getActivityId());
                // A map keeps only the last value put for a key, so status_ksiegowania reaches the
                // acceptance as Zaksięgowane.
                mActivityContextMap.put("status_ksiegowania", "Księgowane");
                mActivityContextMap.put("status_ksiegowania", "Zaksięgowane");
                acceptationDefinition.setContextMap(mActivityContextMap);
                activityService.acceptActivity(acceptationDefinition);
            }
        }
        Log.debug(waitActivitis);
    }
}
