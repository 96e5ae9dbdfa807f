/*
 * Answers a subset of activity queries straight from the Shark workflow engine and leaves every
 * other ActivityFinder query to ActivityFinderImpl, which it extends. All the overridden queries
 * are marked @SharkTransactional. Apart from getActivity, which defers to the
 * "sharkActivityService" ActivityService, each one reads the current engine transaction from the
 * injected SharkTransactionManager, walks the process's engine activities and converts the ones it
 * keeps with SharkWrapperUtils.convertActivity. getActivitiesFromProcess supplies the activity
 * list to findNextActivities, findByProcessId and findLastActivityOfType, and isCreatedAfter
 * supplies the creation-time test for findNextActivities. Most engine failures are rethrown as the
 * unchecked ServiceException.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.shark.SharkWrapperUtils;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service("sharkActivityFinder")
public class SharkActivityFinderImpl extends ActivityFinderImpl
		implements ActivityFinder {

	private static final Logger log = LoggerFactory.getLogger(SharkActivityFinderImpl.class);

	/**
	 * Helpers such as isCreatedAfter and getActivitiesFromProcess fetch the transaction from this
	 * manager themselves. getWfProcess, getActivityId and getActivityDefinitionId instead receive
	 * it as a parameter.
	 */
	@Autowired
	private SharkTransactionManager sharkTxManager;

	/**
	 * Only getActivity uses this service; findNextActivities reaches it through its own call to
	 * getActivity.
	 */
	@Resource(name = "sharkActivityService")
	private ActivityService as;

	@Override
	@SharkTransactional
	public Activity getActivity(String processId, String activityId, String... joins) {
		return as.getActivity(processId, activityId, joins);
	}

	@Override
	@SharkTransactional
	public Optional<Activity> findActivity(String processId, String activityId, String... joins) {
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        try {
            // A null lookup means the process has no such activity and becomes Optional.empty().
            // Any exception, including one raised during conversion, is wrapped in
            // ServiceException.
            WfActivity act = SharkFunctions.getWfActivity(st, processId, activityId);
            if (act == null) {
                return Optional.empty();
            }
            Activity activity = SharkWrapperUtils.convertActivity(act, st, joins);
            return Optional.of(activity);
        }
        catch(Exception e) {
            throw new ServiceException(e);
        }
	}

	@Override
	@SharkTransactional
	public List<Activity> findOpenedActivities(String processId) {
		try {
        	SharkTransaction st = sharkTxManager.getSharkTransaction();

            WfProcess proc = getWfProcess(st, processId);
            if (proc == null) {
                // This IllegalStateException is caught by the catch below, so callers receive it
                // wrapped in ServiceException.
                throw new IllegalStateException("Process ["+processId+"] does not exist");
            }

            WfActivityIterator iter = proc.get_iterator_step(st);
            // The loop trusts the count from how_many and calls get_next_object exactly that many
            // times.
            int count = iter.how_many(st);

            List<Activity> acts = new ArrayList<Activity>();
            for (int i=0; i<count; i++) {
                // iteruj wszystkie aktywnosci procesu

                WfActivity act = iter.get_next_object(st);
                String state = act.state(st);

                // The engine state string is mapped through ActivityState.getState before the open
                // test. Kept activities are converted without joins.
                if (ActivityState.isOpen(ActivityState.getState(state))) {
                	acts.add(SharkWrapperUtils.convertActivity(act, st));
                }
            }

            return acts;
		}
		catch(Exception e) {
			throw new ServiceException(e);
		}
	}

    /**
     * Lookup failures become ServiceException; a null result is passed back for the caller to
     * reject.
     */
    private WfProcess getWfProcess(SharkTransaction st, String processId) {
        try {
            return SharkFunctions.getWfProcess(st, processId);
        }
        catch(Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    @SharkTransactional
    public List<Activity> findNextActivities(String processId, String activityId) {
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        // This self-call goes to getActivity above, so prev comes from the "sharkActivityService"
        // ActivityService, not from the engine walk below.
        Activity prev = getActivity(processId, activityId);
        // An unknown or still-open activity gets an empty list before the process is scanned at
        // all.
        if (prev == null || prev.isOpen()) {
            return new ArrayList<Activity>();
        }

        List<WfActivity> wfActs = getActivitiesFromProcess(processId);

        List<Activity> acts = new ArrayList<Activity>();
        for (WfActivity wfActivity : wfActs) {
            // iteruj wszystkie aktywnosci procesu
            if (isCreatedAfter(prev, wfActivity)) {
                acts.add(SharkWrapperUtils.convertActivity(wfActivity, st));
            }
        }
        return acts;
    }

    /**
     * Looks up the engine creation time through the key of the activity's containing process and
     * the activity's own key. Only BaseException is wrapped here.
     */
    private boolean isCreatedAfter(Activity prev, WfActivity wfActivity) {
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        try {
            String processId = wfActivity.container(st).key(st);
            String activityId = wfActivity.key(st);
            Date created = SharkWrapperUtils.getActivityCreatedTime(st, processId, activityId);
            if (created.after(prev.getCreatedTime())) {
                return true;
            }
            return false;
        }
        catch(BaseException e) {
            throw new ServiceException(e);
        }
    }

	/**
	 * Does the same walk as findOpenedActivities without the state filter and returns raw engine
	 * activities in iterator order. A missing process or an engine error surfaces as
	 * ServiceException.
	 */
	private List<WfActivity> getActivitiesFromProcess(String processId) {
		try {
        	SharkTransaction st = sharkTxManager.getSharkTransaction();

            WfProcess proc = getWfProcess(st, processId);
            if (proc == null) {
                throw new IllegalStateException("Process ["+processId+"] does not exist");
            }

            WfActivityIterator iter = proc.get_iterator_step(st);
            int count = iter.how_many(st);

            List<WfActivity> acts = new ArrayList<WfActivity>();
            for (int i=0; i<count; i++) {
                WfActivity act = iter.get_next_object(st);
                acts.add(act);
            }

            return acts;
		}
		catch(Exception e) {
			throw new ServiceException(e);
		}
	}

    @Override
    @SharkTransactional
    public List<Activity> findByProcessId(String processId, String... joins) {
        SharkTransaction st = sharkTxManager.getSharkTransaction();

        List<WfActivity> wfActs = getActivitiesFromProcess(processId);

        List<Activity> acts = new ArrayList<Activity>();
        for (WfActivity wfActivity : wfActs) {
            acts.add(SharkWrapperUtils.convertActivity(wfActivity, st, joins));
        }
        return acts;
    }

    @Override
    @SharkTransactional
    public Activity findPreviousActivity(String processId, String activityId) {
        log.info("Wyszukuję poprzednie zadanie dla zadania [{}] w procesie [{}]", activityId, processId);
        SharkTransaction sharkTransaction = sharkTxManager.getSharkTransaction();
        WfActivity previousActivity = null;
        try {
             WfProcess wfProcess = SharkUtils.getExecutionAdministration()
                    .getProcess(sharkTransaction, processId);

             // The given activity's creation time is the upper bound for candidates.
             long createdTime = Shark.getInstance().getAdminInterface().getAdminMisc()
                     .getActivityCreatedTime(sharkTransaction, processId, activityId);

             // Only activities in state "closed.completed" are candidates; the first one is
             // fetched outside the guarded loop, so a failure there reaches the outer catch.
             WfActivityIterator iterator = wfProcess
                     .get_activities_in_state(sharkTransaction, "closed.completed");

             WfActivity completedActivity = null;

             completedActivity = iterator.get_next_object(sharkTransaction);

             long latestTime = 0;

             while (completedActivity != null) {  //przechodzę przez obiekty zakończonych zadań z procesu, wybieram albo pierwsze,
                 //jak nie istnieje, albo wybieram to które jest największe (czyli najnowsze)
                 String completedActivityId = completedActivity.key(sharkTransaction);
                 long completedTime = completedActivity.last_state_time(sharkTransaction).time;

                 // Example: the given activity was created at 1000 and completed activities last
                 // changed at 400, 900 and 1200. 1200 is past the bound and 900 beats 400, so 900
                 // wins. The given activity's own key is skipped. Because the test is strict, a
                 // tie keeps the activity seen first.
                 if(latestTime < completedTime && completedTime <= createdTime && !completedActivityId.equals(activityId)) {
                     latestTime = completedTime;
                     previousActivity = completedActivity;
                 }
                 // A BaseException while advancing ends the scan instead of failing it, and
                 // whatever was found so far is kept.
                 try {
                     completedActivity = iterator.get_next_object(sharkTransaction);
                 } catch (BaseException e) {
                     completedActivity = null;
                 }
             }

             if(previousActivity == null) {
                 log.info("Nie znaleziono poprzedniego zadania dla zadania [{}] w procesie [{}]", activityId, processId);
                 return null;
             }

             log.info("Znaleziono poprzednie zadanie [{}] dla zadania [{}] w procesie [{}]",
                     previousActivity.key(sharkTransaction), activityId, processId);
             return SharkWrapperUtils.convertActivity(previousActivity, sharkTransaction);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    @SharkTransactional
    public Activity findLastActivityOfType(String processId, String activityDefinitionId) {
        if (activityDefinitionId == null || processId == null) {
            return null;
        }
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        // The scan runs inside a Hibernate transaction from TransactionManagerFactory. A
        // ServiceException thrown in the callback is unchecked, so TransactionTemplate rolls back
        // and rethrows it.
        TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());

        return tt.execute(status -> {
            try {
                // Definition ids of XPDL activities whose type equals 0 are skipped. If
                // activityDefinitionId is one of them, the result is always null.
                List<String> activitiesToIgnore = findActivitiesIdByType(processId, 0);

                WfActivity lastActivity = null;
                Long lastActivityObjectId = null;
                List<WfActivity> activities = getActivitiesFromProcess(processId);
                for (WfActivity activity : activities) {
                    String activityId = getActivityId(activity, st);
                    String foundActivityDefId = getActivityDefinitionId(processId, activityId, st);
                    if (activitiesToIgnore.contains(foundActivityDefId)) {
                        continue;
                    }
                    if (foundActivityDefId.equals(activityDefinitionId)) {
                        // The cast requires the current transaction to be an
                        // ExtendedSharkTransaction; a ClassCastException is caught and wrapped
                        // like any other failure.
                        Long foundActivityObjectId = SharkTransactionInternalUtils
                                .getActivityObjectId(processId, activityId, (ExtendedSharkTransaction) st);
                        // The null check on lastActivity comes first, so lastActivityObjectId is
                        // never unboxed while still null. After that the larger object id wins:
                        // matches with ids 17 and 42 yield the one with 42.
                        if (lastActivity == null || lastActivityObjectId < foundActivityObjectId) {
                            lastActivity = activity;
                            lastActivityObjectId = foundActivityObjectId;
                        }
                    }
                }
                return lastActivity == null ? null : SharkWrapperUtils.convertActivity(lastActivity, st);
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        });
    }

    /**
     * Rethrows any failure of the key lookup as ServiceException.
     */
    private String getActivityId(WfActivity wfActivity, SharkTransaction st) {
        try {
            return wfActivity.key(st);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Asks the engine's admin interface for the activity's definition id, which is compared with
     * XPDL activity ids in findLastActivityOfType.
     */
    private String getActivityDefinitionId(String processId, String activityId, SharkTransaction st) {
        try {
            return Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(st, processId,
                    activityId);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Finds the process's definition id, takes that WorkflowProcess from the process's XPDL
     * package and collects ids of activities of the given type. Checked exceptions go to the
     * caller, and a process without an activity list yields an empty list.
     */
    private List<String> findActivitiesIdByType(String processId, int activityType) throws Exception {
        List<String> result = new ArrayList<>();
        SharkTransaction transaction = sharkTxManager.getSharkTransaction();
        String processDefId = SharkFunctions.getProcessDefId(transaction, processId);
        WorkflowProcess wfProcess = XpdlPackageManager.getInstance()
                .getPackageByProcessId(transaction, processId)
                .getWorkflowProcesses().getWorkflowProcess(processDefId);
        Activities activities = wfProcess.getActivities();

        if (activities != null) {
            for (int i = 0; i < activities.size(); i++) {
                // Fully qualified because the simple name Activity already refers to the imported
                // domain type.
                org.enhydra.shark.xpdl.elements.Activity activity = (org.enhydra.shark.xpdl.elements.Activity) activities.get(i);
                if (activity.getActivityType() == activityType) {
                    result.add(activity.getId());
                }
            }
        }
        return result;
    }

}
