/*
 * Answers every ActivityFinder query by passing the call, with its arguments unchanged, to the
 * finder that the inherited delegate() returns at the time of the call. There are two candidates:
 * the finder registered under the bean name "activityFinder" and SharkActivityFinderImpl,
 * registered as "sharkActivityFinder". Both are handed to the base class together with the Shark
 * transaction manager once Spring has injected them. No method here adds logic of its own, so
 * every result, null and exception comes from the chosen finder. When the Shark finder is chosen,
 * only the queries it overrides run against the workflow engine; the others run the code it
 * inherits from ActivityFinderImpl.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.EntityScroll;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.TransactionDelegateService;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implements ActivityFinder itself, so a caller that holds this bean sees one finder whatever the
 * backend. InitializingBean is what makes Spring call afterPropertiesSet.
 */
@Service("transactionAwareActivityFinder")
@Provides(ActivityFinder.class)
public class TransactionAwareActivityFinder extends TransactionDelegateService<ActivityFinder>
		implements ActivityFinder, InitializingBean {

	/**
	 * Injected by bean name rather than by type. This class and SharkActivityFinderImpl both
	 * implement ActivityFinder, so a lookup by type alone would match more than one bean.
	 */
	@Autowired
	@Qualifier("activityFinder")
	private ActivityFinder hibernate;
	
	@Autowired
	@Qualifier("sharkActivityFinder")
	private ActivityFinder shark;
	
	/**
	 * Handed to the base class with both finders. SharkActivityFinderImpl injects a
	 * SharkTransactionManager as well and reads the current engine transaction from it in its
	 * queries.
	 */
	@Autowired
	private SharkTransactionManager transactionManager;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		setProperties(hibernate, shark, transactionManager);
	}

	/**
	 * Start and limit are boxed Integers passed straight through, so a null paging value reaches
	 * the chosen finder unchanged and that finder decides what it means.
	 */
	@Override
	public List<Activity> findByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
		return delegate().findByCriteria(dc, start, limit);
	}

	@Override
	public List<Activity> findByCriteria(DetachedCriteria dc) {
		return delegate().findByCriteria(dc);
	}

	/**
	 * A call such as get(5L) binds to the one-argument overload on the delegate too. It is not
	 * routed to get(id, joins) with an empty joins array.
	 */
	@Override
	public Activity get(Long id) {
		return delegate().get(id);
	}

	/**
	 * The joins array is passed on as the same array the caller built, with no copying or
	 * filtering here.
	 */
	@Override
	public Activity get(Long id, String... joins) {
		return delegate().get(id, joins);
	}

	/**
	 * The getAll overloads mirror get: the paged form adds start and limit in front of the joins
	 * array.
	 */
	@Override
	public List<Activity> getAll(String... joins) {
		return delegate().getAll(joins);
	}

	@Override
	public List<Activity> getAll(Integer start, Integer limit, String... joins) {
		return delegate().getAll(start, limit, joins);
	}

	/**
	 * Counts come back as a primitive long from the delegate. A criteria-based count and countAll
	 * go to separate methods on it.
	 */
	@Override
	public long count(DetachedCriteria dc) {
		return delegate().count(dc);
	}

	@Override
	public long countAll() {
		return delegate().countAll();
	}

	/**
	 * The scroll comes straight from the delegate and is not read here; both overloads share this
	 * behaviour, with or without start and limit.
	 */
	@Override
	public EntityScroll<Activity> scrollByCriteria(DetachedCriteria dc) {
		return delegate().scrollByCriteria(dc);
	}

	@Override
	public EntityScroll<Activity> scrollByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
		return delegate().scrollByCriteria(dc, start, limit);
	}

	@Override
	public Activity findOneByProperty(String property, Object value, String... joins) {
		return delegate().findOneByProperty(property, value, joins);
	}

	@Override
	public List<Activity> findByProperty(String property, Object value, Integer start, Integer limit,
			String... joins) {
		return delegate().findByProperty(property, value, start, limit, joins);
	}

	@Override
	public Activity findOne(DetachedCriteria dc) {
		return delegate().findOne(dc);
	}

	/**
	 * Paging can be given in two ways, a Sorter with start and limit or a single Pagination
	 * object. Each form goes to the matching overload on the delegate.
	 */
	@Override
	public CountedResult<Activity> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit) {
		return delegate().getCountedResult(dc, sorter, start, limit);
	}

	@Override
	public CountedResult<Activity> getCountedResult(DetachedCriteria dc, Pagination pagination) {
		return delegate().getCountedResult(dc, pagination);
	}

	/**
	 * Assigned-to-user lookups come as a plain list, a paged CountedResult, or a per-process list,
	 * each forwarded unchanged.
	 */
	@Override
	public List<Activity> findActivitiesAssignedToUser(String userName, String... joins) {
		return delegate().findActivitiesAssignedToUser(userName, joins);
	}

	@Override
	public CountedResult<Activity> findActivitiesAssignedToUser(String userName, Integer start, Integer limit,
			String... joins) {
		return delegate().findActivitiesAssignedToUser(userName, start, limit, joins);
	}

	@Override
	public CountedResult<Activity> findMobileActivitiesForUser(String userName, Integer start, Integer limit) {
		return delegate().findMobileActivitiesForUser(userName, start, limit);
	}

	@Override
	public List<Activity> findActivitiesAssignedToUserFromProcess(String userName, String processId, String... joins) {
		return delegate().findActivitiesAssignedToUserFromProcess(userName, processId, joins);
	}

	/**
	 * With the Shark finder chosen, this reaches its getActivity, which asks the
	 * "sharkActivityService" ActivityService.
	 */
	@Override
	public Activity getActivity(String processId, String activityId, String... joins) {
		return delegate().getActivity(processId, activityId, joins);
	}

	/**
	 * With the Shark finder chosen, an unknown process and activity pair yields Optional.empty()
	 * instead of null.
	 */
	@Override
	public Optional<Activity> findActivity(String processId, String activityId, String... joins) {
		return delegate().findActivity(processId, activityId, joins);
	}

	/**
	 * SharkActivityFinderImpl does not override this, so even when it is chosen, the version it
	 * inherits from ActivityFinderImpl runs.
	 */
	@Override
	public List<Activity> findClosedActivities(String processId) {
		return delegate().findClosedActivities(processId);
	}

	/**
	 * The Shark version keeps only activities whose engine state ActivityState.isOpen accepts. It
	 * fails with ServiceException when the process id is unknown.
	 */
	@Override
	public List<Activity> findOpenedActivities(String processId) {
		return delegate().findOpenedActivities(processId);
	}

	/**
	 * The Shark version returns an empty list when the given activity is unknown or still open,
	 * and otherwise lists activities created strictly after it.
	 */
	@Override
	public List<Activity> findNextActivities(String processId, String activityId) {
		return delegate().findNextActivities(processId, activityId);
	}

	/**
	 * The Shark version converts every engine activity of the process and applies the caller's
	 * joins to each.
	 */
	@Override
	public List<Activity> findByProcessId(String processId, String... joins) {
		return delegate().findByProcessId(processId, joins);
	}

	@Override
	public List<Activity> findByProcessIds(List<String> processIds, String... joins) {
		return delegate().findByProcessIds(processIds, joins);
	}

	/**
	 * findLastActivity and findLastOpenActivity are not overridden by SharkActivityFinderImpl, so
	 * both backends run non-engine code for them.
	 */
	@Override
	public Activity findLastActivity(String processId) {
		return delegate().findLastActivity(processId);
	}

	@Override
	public Activity findLastOpenActivity(String processId) {
		return delegate().findLastOpenActivity(processId);
	}

	/**
	 * The Shark version returns null at once when either id is null. Otherwise it picks the
	 * matching activity with the largest engine object id.
	 */
	@Override
	public Activity findLastActivityOfType(String processId, String activityDefinitionId) {
		return delegate().findLastActivityOfType(processId, activityDefinitionId);
	}

	@Override
	public CountedResult<Activity> findActivitiesExecutedByUser(String userName, Integer start, Integer limit,
			String... joins) {
		return delegate().findActivitiesExecutedByUser(userName, start, limit, joins);
	}

	@Override
	public List<Activity> findActivitiesExecutedByUserFromProcess(String userName, String processId, String... joins) {
		return delegate().findActivitiesExecutedByUserFromProcess(userName, processId, joins);
	}

	/**
	 * The Shark version picks the completed activity whose last state change is the latest one not
	 * after the given activity's creation time, or returns null.
	 */
	@Override
	public Activity findPreviousActivity(String processId, String activityId) {
		return delegate().findPreviousActivity(processId, activityId);
	}

	@Override
	public List<Activity> findActivities(String processDefId, String activityDefId, List<ActivityState> states,
			String... joins) {
		return delegate().findActivities(processDefId, activityDefId, states, joins);
	}

    /**
     * This and the next four paged queries pass the user, the state or status filter, the
     * definition ids, the paging values and sortBy with sortDirection through in the same order.
     */
    @Override
    public CountedResult<UserActivity> findActivitiesAssignedToUserForProcessDefinitions(String userName,
            List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
        return delegate().findActivitiesAssignedToUserForProcessDefinitions(userName, activityStates, processDefinitionIds, start, limit, sortBy, sortDirection);
    }

    @Override
    public CountedResult<UserActivity> findNewActivitiesAssignedToUserForProcessDefinitions(String userName,
            List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
        return delegate().findNewActivitiesAssignedToUserForProcessDefinitions(userName, activityStates, processDefinitionIds, start, limit, sortBy, sortDirection);
    }

    @Override
    public CountedResult<UserActivity> findActivitiesInSubstitutionForUserForProcessDefinitions(String userName,
            List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
        return delegate().findActivitiesInSubstitutionForUserForProcessDefinitions(userName, activityStates, processDefinitionIds, start, limit, sortBy, sortDirection);
    }

    @Override
    public CountedResult<UserActivity> findActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions(
            String userName, List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
        return delegate().findActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions(userName, activityStates, processDefinitionIds, start, limit, sortBy, sortDirection);
    }

    @Override
    public CountedResult<FinishedUserActivity> findFinishedActivitiesForUserForProcessDefinitions(String userName,
            ActivityStatusType activityStatus, List<String> processDefinitionIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
        return delegate().findFinishedActivitiesForUserForProcessDefinitions(userName, activityStatus, processDefinitionIds, start, limit, sortBy, sortDirection);
    }

    /**
     * The findProcessDefIds variants take only the user and the state or status filter, with no
     * paging or sorting.
     */
    @Override
    public List<String> findProcessDefIdsForOpenActivities(String userName, List<ActivityState> activityStates) {
        return delegate().findProcessDefIdsForOpenActivities(userName, activityStates);
    }

    @Override
    public List<String> findProcessDefIdsForNewActivities(String userName, List<ActivityState> activityStates) {
        return delegate().findProcessDefIdsForNewActivities(userName, activityStates);
    }

    @Override
    public List<String> findProcessDefIdsForActivitiesInSubstitution(String userName, List<ActivityState> activityStates) {
        return delegate().findProcessDefIdsForActivitiesInSubstitution(userName, activityStates);
    }

    @Override
    public List<String> findProcessDefIdsForActivitiesWithExceededDeadline(String userName,
            List<ActivityState> activityStates) {
        return delegate().findProcessDefIdsForActivitiesWithExceededDeadline(userName, activityStates);
    }

    @Override
    public List<String> findProcessDefIdsForFinishedActivities(String userName, ActivityStatusType activityStatus) {
        return delegate().findProcessDefIdsForFinishedActivities(userName, activityStatus);
    }

    /**
     * The count variants take the same filters as the paged queries above, but without paging and
     * sorting arguments.
     */
    @Override
    public long countActivitiesAssignedToUserForProcessDefinitions(String userName,
            List<ActivityState> activityStates, List<String> processDefinitionIds) {
        return delegate().countActivitiesAssignedToUserForProcessDefinitions(userName, activityStates, processDefinitionIds);
    }

    @Override
    public long countNewActivitiesAssignedToUserForProcessDefinitions(String userName,
            List<ActivityState> activityStates, List<String> processDefinitionIds) {
        return delegate().countNewActivitiesAssignedToUserForProcessDefinitions(userName, activityStates, processDefinitionIds);
    }

    @Override
    public long countActivitiesInSubstitutionForUserForProcessDefinitions(String userName,
            List<ActivityState> activityStates, List<String> processDefinitionIds) {
        return delegate().countActivitiesInSubstitutionForUserForProcessDefinitions(userName, activityStates, processDefinitionIds);
    }

    @Override
    public long countActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions(String userName,
            List<ActivityState> activityStates, List<String> processDefinitionIds) {
        return delegate().countActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions(userName, activityStates, processDefinitionIds);
    }

    @Override
    public long countFinishedActivitiesForUserForProcessDefinitions(String userName, ActivityStatusType activityStatus,
            List<String> processDefinitionIds) {
        return delegate().countFinishedActivitiesForUserForProcessDefinitions(userName, activityStatus, processDefinitionIds);
    }

	/**
	 * The plural form is not overridden by SharkActivityFinderImpl, unlike the singular
	 * findPreviousActivity above.
	 */
	@Override
	public List<Activity> findPreviousActivities(String processId, String activityId) {
		return delegate().findPreviousActivities(processId, activityId);
	}
	
}
