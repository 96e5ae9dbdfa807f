/*
 * Activity service that joins Shark engine operations with Hibernate-backed data. Delegations are
 * DelegatedActivity records reached through a ServiceFactory CustomService and queried with
 * criteria. openActivity checks the user's assignment and the activity's existence and state,
 * moves the activity to "open.running", and then stores an ActivatedTime record. Process context
 * reads and writes, state changes and activity name lookups go through Shark's
 * ExecutionAdministration or XPDL definitions. Single-activity lookups are sent to the injected
 * ActivityFinder, and acceptance is sent to ActivityAcceptor.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.util.ProcessIndexesSynchronization;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivatedTime;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityAcceptor;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityDao;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.TransitionNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Primary
@Service("activityService")
public class ActivityServiceImpl extends BaseFinderImpl<Activity,Long,ActivityDao> implements ActivityService
{

	@Autowired
	private ActivityAcceptor acceptor;
	@Autowired
	private ActivityFinder af;
	@Autowired
	private QueryExecutor qu;
	
	private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);
	
	@Autowired
	private SharkTransactionManager sharkTxManager;
	
    public ActivityServiceImpl() {
    	// Sets the base finder's entity type to ActivityEntity, even though the generic type
    	// parameter is Activity.
    	this.type = ActivityEntity.class;
    }
    
    @Autowired
	public void setDao(ActivityDao dao) {
		this.dao = dao;
	}
	
    /**
     * Keeps one ActivatedTime per activityId. The first call creates the record, and later calls
     * overwrite its time with the current time.
     */
    private void setActivatedTime(String activityId)
	{
		CustomService<ActivatedTime, Long> service = ServiceFactory.<ActivatedTime, Long>getCustomService(ActivatedTime.class, Long.class);
		ActivatedTime at = service.getByField("activityId", activityId, new String[0]);
		if (at == null) {
			at = new ActivatedTime();
			at.setActivatedTime(new Date());
			at.setActivityId(activityId);
			service.save(at);
		} else {
			at.setActivatedTime(new Date());
			service.update(at);
		}
	}
	
	@Override
	@Transactional
	public Activity getActivity(String processId, String activityId,
			String... joins) {
		return af.getActivity(processId, activityId, joins);
	}

	@Override
	@Transactional
	public DelegatedActivity getActivityDelegation(String activityId, String delegatedUserName)
	{
		// The criteria set no ordering, so "first" is whichever record the query returns first.
		// Null is returned when there is none.
		List<DelegatedActivity> delegations = getDelegations(activityId, delegatedUserName);
		if(delegations.isEmpty()) {
			return null;
		}
		return delegations.get(0);
	}
	
	@Override
	@Transactional
	public List<DelegatedActivity> getActivityDelegations(String activityId, String delegatedUserName)
	{
		List<DelegatedActivity> activityDelegations = getDelegations(activityId, delegatedUserName);
		if(activityDelegations.isEmpty()){
			// An empty result gives null, not an empty list, so callers must check for null.
			return null;
		}
		return delegationsWithoutDuplicates(activityDelegations);
	}

	private List<DelegatedActivity> getDelegations(String activityId, String delegatedUserName) {
		// At least one filter is required. Each non-empty argument adds an equality restriction,
		// and when both are given a record must match both.
		if ((StringUtils.isEmpty(delegatedUserName)) && (StringUtils.isEmpty(activityId))) {
			throw new IllegalArgumentException("userName and activityId can't be null");
		}
		CustomService<DelegatedActivity, Long> service = ServiceFactory.<DelegatedActivity, Long>getCustomService(DelegatedActivity.class, Long.class);
		DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
		if (!StringUtils.isEmpty(delegatedUserName)) {
			dc.add(Restrictions.eq("delegatedUser", delegatedUserName));
		}
		if (!StringUtils.isEmpty(activityId)) {
			dc.add(Restrictions.eq("activityId", activityId));
		}
		return service.findByCriteria(dc);
	}

	// Keeps one delegation per user: the one with the highest id
	private List<DelegatedActivity> delegationsWithoutDuplicates(List<DelegatedActivity> activityDelegations)
	{
		ArrayList<DelegatedActivity> withoutDuplicates = new ArrayList(activityDelegations);
		Map<String, DelegatedActivity> map = new LinkedHashMap();
		// Sorting by ascending id makes later puts overwrite earlier ones. For ids 3 (user A), 5
		// (user B) and 7 (user A), the map ends as A→7, B→5, still in A, B order, because
		// re-putting a key keeps its first place in LinkedHashMap.
		withoutDuplicates.sort((a1, a2) -> a1.getId().compareTo(a2.getId()));
		withoutDuplicates.forEach(activity -> {
			DelegatedActivity activity1 = map.put(activity.getUserId(), activity);
		});
		return new ArrayList(map.values());
	}
	
	/**
	 * True only when an assignment exists for this user and activity and the user's resource lists
	 * it among its work items. Engine errors become ServiceException.
	 */
	private boolean doesUserIsAssignedToActivity(ExecutionAdministration ea, String processId, String activityId, String userName)
	{
		SharkTransaction sharkTransaction = sharkTxManager.getSharkTransaction();
	    try {
	      WfResource newResourcer = ea.getResource(sharkTransaction, userName);
	      WfAssignment currentAssignment = SharkFunctions.GetWfAssignment(sharkTransaction, ea, processId, activityId, userName);
	      if ((currentAssignment != null) && (newResourcer.is_member_of_work_items(sharkTransaction, currentAssignment))) {
	        return true;
	      }
	      return false;
	    }
	    catch (Exception e)
	    {
	      throw new ServiceException(e);
	    }
	}
	
	@Override
	@SharkTransactional
	@Transactional
	public void openActivity(String userName, String userPassword, String processId, String activityId)
		throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException
	{
		// Delegates to the three-argument openActivity with userName, processId and activityId.
		openActivity(userName, processId, activityId);
	}

	@Override
	@SharkTransactional
	@Transactional
	public void openActivity(String domain, String userName, String userPassword, String processId, String activityId)
		throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException
	{
		// Delegates to the three-argument openActivity with userName, processId and activityId.
		openActivity(userName, processId, activityId);
	}
	
	@Override
	@SharkTransactional
	@Transactional
	public void openActivity(String userName, String processId, String activityId)
		throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException
	{
		SharkTransaction sharkTransaction = sharkTxManager.getSharkTransaction();
		try {
			// The ExecutionAdministration is created for this user, so the assignment check and
			// the activity lookup run in the user's name.
			ExecutionAdministration ea = SharkUtils.createExecutionAdministration(userName);
			if (doesUserIsAssignedToActivity(ea, processId, activityId, userName) == false) {
				throw new UserIsNotAssignedToActivityException("Użytkownik: " + userName + " nie może " +
						"wykonać zadania [" + activityId + "] z procesu [" + processId + "] , " +
						"ponieważ nie jest do niego przypisany.");
			}
			WfActivity wfActivity = null;
			// Both a null result and any lookup failure are reported as
			// ActivityAlreadyCompletedException.
			try {
				wfActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
				if (wfActivity == null) {
					throw new ActivityAlreadyCompletedException("Zadanie ["+ activityId +"] z procesu ["+ processId +"] zostało już zaakceptowane");
				}
			} catch (Exception e) {
				throw new ActivityAlreadyCompletedException("Zadanie ["+ activityId +"] z procesu ["+ processId +"] zostało już zaakceptowane");
			}
			String activityState = wfActivity.state(sharkTransaction);
			if (activityState.compareTo("open.not_running.suspended") == 0) {
				throw new ActivityIsSuspendedException("Użytkownik: " + userName + " nie może " +
						"wykonać zadania [" + activityId + "] z procesu [" + processId + "] gdyż jest ono zawieszone");
			}
			// An activity that is already running skips change_state, so a repeat call only
			// refreshes the activated time.
			if (activityState.compareToIgnoreCase("open.running") != 0)
			{
				log.debug("Zmieniam status zadania na OPEN");
				try
				{
					wfActivity.change_state(sharkTransaction, "open.running");
					log.debug("Status zadania został zmieniony pomyślnie");
				}
				catch (Exception e)
				{
					log.error("Błąd podczas zmiany statusu zadania [{}] z procesu [{}] : ", new Object[] { activityId, processId, e });
					throw new ServiceException(e);
				}
			}
			// This runs only after the state checks have passed, and it runs even when the
			// activity was already running.
			setActivatedTime(activityId);
		} catch (UserIsNotAssignedToActivityException e) {
			throw e;
		} catch (ActivityAlreadyCompletedException e) {
			throw e;
		} catch (ActivityIsSuspendedException e) {
			throw e;
		} catch (Exception e) {
			// For any other failure, Shark's caches are emptied first. An error while emptying
			// them is only logged, and the original error is then wrapped.
			log.error("Nieznany błąd przy uruchamianiu zadania [{}] z procesu [{}] : ", new Object[] { activityId, processId, e });
			try {
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
			throw new ServiceException(e);
		} finally {
			// Processes locked by the transaction are unlocked on every path. An error here throws
			// ServiceException, which replaces any exception already propagating.
			try {
				if (sharkTransaction != null) {
					Shark.getInstance().unlockProcesses(sharkTransaction);
				}
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}
	}

	@Override
	@SharkTransactional
	public Map<String, Object> getActivityContext(String processId, String activityId)
	{
		Map<String, Object> context = null;
		SharkTransaction st = sharkTxManager.getSharkTransaction();
		try {
			ExecutionAdministration ea = SharkUtils.getExecutionAdministration();
			WfActivity wfActivity = ea.getActivity(st, processId, activityId);
			context = wfActivity.process_context(st);
		} catch (Exception e) {
			throw new ServiceException("Nie udało się pobrać kontekstu mapy zadania [" + activityId + "] z procesu [" + processId + "] : ", e);
		}
		return context;
	}

	@Override
	@SharkTransactional
	public void setActivityContext(String processId, String activityId, Map<String, Object> activityContext)
	{
		ExtendedSharkTransaction st = sharkTxManager.getSharkTransaction();
		try {
			ExecutionAdministration ea = SharkUtils.getExecutionAdministration();
			WfActivity wfActivity = ea.getActivity(st, processId, activityId);
			wfActivity.set_process_context(st, activityContext);
			// Besides writing the context, this stores the activity as the last one changed in the
			// process, under a key made of the prefix plus processId. It also registers a
			// ProcessIndexesSynchronization for the process on the transaction.
			st.addContextProperty(ProcessIndexesSynchronization.LAST_CHANGED_ACTIVITY + processId, activityId);
			st.addTransactionSynchronization(new ProcessIndexesSynchronization(processId));
		} catch (Exception e) {
			throw new ServiceException("Nie udało się ustawić kontekst mapy zadania [" + activityId + "] z procesu [" + processId + "] : ", e);
		}
	}

	@Override
	@Transactional
	public void addActivityDelegation(DelegatedActivity da) {
		CustomService<DelegatedActivity, Long> service = ServiceFactory.<DelegatedActivity, Long>getCustomService(DelegatedActivity.class, Long.class);
		service.save(da);
	}
	
	@Override
	@Transactional
	public void deleteActivityDelegation(DelegatedActivity da) {
		CustomService<DelegatedActivity, Long> service = ServiceFactory.<DelegatedActivity, Long>getCustomService(DelegatedActivity.class, Long.class);
		service.delete(da);
	}

	@Override
	@Transactional
	public void deleteActivities(List<Activity> activities) {
		for (Activity activity : activities) {
			// Assignment rows for the activity are deleted before the activity row, so no
			// assignment is left pointing at a deleted activity.
			qu.createSQLQuery("DELETE FROM assignmentstable WHERE activityid = :id").setParameter("id", activity.getActivityId()).executeUpdate();
			qu.createSQLQuery("DELETE FROM activities WHERE id = :id").setParameter("id", activity.getActivityId()).executeUpdate();
		}
	}

	@Override
	@Transactional
	public List<String> getAssignments(String processId, String activityId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityAssignment.class);
		// The alias lets the criteria filter on the related activity's id. The projection returns
		// only the userName strings.
		dc.createAlias("activity", "activity");
		dc.add(Restrictions.eq("activity.activityId", activityId));
		dc.setProjection(Projections.property("userName"));
		return qu.findByCriteria(dc);
	}
	
	@Override
	@SharkTransactional
	public void acceptActivity(AcceptationDefinition definition) {
		acceptor.acceptActivity(definition);
	}
	
	@Override
	public String getActivityName(String processDefId, String activityDefId) {
		// Resolves the name from the XPDL definitions, and returns null when either the process
		// definition or the activity definition is not found.
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		if(wp == null) {
			return null;
		}
		org.enhydra.shark.xpdl.elements.Activity act = wp.getActivity(activityDefId);
		if(act == null) {
			return null;
		}
		return act.getName();
	}

	@Override
	@SharkTransactional
	public void changeState(String processId, String activityId, ActivityState state) {
		// Runs on the Shark transaction bound to the current @SharkTransactional call.
		changeState(sharkTxManager.getSharkTransaction(), processId, activityId, state);
	}

	@Override
	@SharkTransactional
	public boolean changeStateIfPossible(String processId, String activityId, ActivityState state) {
		try {
			changeState(sharkTxManager.getSharkTransaction(), processId, activityId, state);
		} catch (ServiceException e) {
			Throwable cause = e.getCause();
			// This works because the private changeState wraps every engine error as the cause.
			// Only a refused transition becomes false, and any other failure is rethrown.
			if (cause instanceof TransitionNotAllowed) {
				log.debug("Cannot change state for activity [{}]. {}", activityId, cause.getMessage());
				return false;
			} else {
				throw e;
			}
		}
		return true;
	}

	private void changeState(SharkTransaction st, String processId, String activityId,
			ActivityState state) {
		try {
			ExecutionAdministration ea = SharkUtils.getExecutionAdministration();
			WfActivity wfActivity = ea.getActivity(st, processId, activityId);
			String activityState = wfActivity.state(st);
			// change_state is called only when the current Shark state string differs from the
			// target, so asking for the current state does nothing.
			if (!activityState.equals(SharkUtils.getSharkState(state))) {
				wfActivity.change_state(st, SharkUtils.getSharkState(state));
			}
		} catch (Exception e) {
			throw new ServiceException("Nie udało się zmienić statusu zadania [" + activityId + "] z procesu [" + processId + "] : ", e);
		}
	}

}
