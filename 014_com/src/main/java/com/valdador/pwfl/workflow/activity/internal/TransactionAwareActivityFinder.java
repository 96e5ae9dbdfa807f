/*
 * Serves activity queries by forwarding every ActivityFinder call to the finder returned by
 * delegate(). The TransactionDelegateService base class makes that choice from two injected
 * implementations, one qualified activityFinder and one qualified sharkActivityFinder, and it also
 * receives the Shark transaction manager. Spring first injects the three fields and then calls
 * afterPropertiesSet, which hands them to the base class, so the base class only ever receives
 * values that are already set. No method here changes its arguments or results, so paging, null
 * handling and join fetching behave exactly as in whichever finder is chosen.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.TransactionDelegateService;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The explicit bean name keeps this bean apart from the activityFinder and sharkActivityFinder
 * beans that also implement ActivityFinder, so injection points select among the three by
 * qualifier.
 */
@Service("transactionAwareActivityFinder")
@Provides(ActivityFinder.class)
public class TransactionAwareActivityFinder
        extends TransactionDelegateService<ActivityFinder>
        implements ActivityFinder, InitializingBean {
    
    /**
     * Passed as the first argument of setProperties; the base class tells the two finders apart
     * only by their position in that call.
     */
    @Autowired
    @Qualifier("activityFinder")
    private ActivityFinder hibernate;

    @Autowired
    @Qualifier("sharkActivityFinder")
    private ActivityFinder shark;

    @Autowired
    private SharkTransactionManager transactionManager;

    @Override
    public void afterPropertiesSet() throws Exception {
        setProperties(hibernate, shark, transactionManager);
    }

    /**
     * start and limit are forwarded unchanged, including null, so how a missing bound is treated
     * is up to the chosen finder.
     */
    @Override
    public List<Activity> findByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
        return delegate().findByCriteria(dc, start, limit);
    }
    
    @Override
    public List<Activity> findByCriteria(DetachedCriteria dc) {
        return delegate().findByCriteria(dc);
    }

    @Override
    public Activity get(Long id) {
        return delegate().get(id);
    }

    @Override
    public Activity get(Long id, String... joins) {
        return delegate().get(id, joins);
    }

    /**
     * A call with no joins arrives here as an empty array, and that same array is passed to the
     * delegate.
     */
    @Override
    public List<Activity> getAll(String... joins) {
        return delegate().getAll(joins);
    }

    @Override
    public List<Activity> getAll(Integer start, Integer limit, String... joins) {
        return delegate().getAll(start, limit, joins);
    }

    @Override
    public long count(DetachedCriteria dc) {
        return delegate().count(dc);
    }

    @Override
    public long countAll() {
        return delegate().countAll();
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
     * Both getCountedResult overloads return the delegate's CountedResult object itself, so the
     * count and the page come from the same finder.
     */
    @Override
    public CountedResult<Activity> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start,
            Integer limit) {
        return delegate().getCountedResult(dc, sorter, start, limit);
    }

    @Override
    public CountedResult<Activity> getCountedResult(DetachedCriteria dc, Pagination pagination) {
        return delegate().getCountedResult(dc, pagination);
    }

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

    @Override
    public Activity getActivity(String processId, String activityId, String... joins) {
        return delegate().getActivity(processId, activityId, joins);
    }

    /**
     * findActivity and getActivity take the same arguments; this one returns the delegate's
     * Optional and the other returns the bare Activity, and neither wraps nor unwraps anything
     * here.
     */
    @Override
    public Optional<Activity> findActivity(String processId, String activityId, String... joins) {
        return delegate().findActivity(processId, activityId, joins);
    }

    @Override
    public List<Activity> findOpenedActivities(String processId) {
        return delegate().findOpenedActivities(processId);
    }

    @Override
    public List<Activity> findNextActivities(String processId, String activityId) {
        return delegate().findNextActivities(processId, activityId);
    }

    @Override
    public List<Activity> findByProcessId(String processId, String... joins) {
        return delegate().findByProcessId(processId, joins);
    }

    @Override
    public Activity findLastActivity(String processId) {
        return delegate().findLastActivity(processId);
    }

    @Override
    public CountedResult<Activity> findActivitiesExecutedByUser(String userName, Integer start, Integer limit,
            String... joins) {
        return delegate().findActivitiesExecutedByUser(userName, start, limit, joins);
    }

    @Override
    public List<Activity> findActivitiesExecutedByUserFromProcess(String userName, String processId,
            String... joins) {
        return delegate().findActivitiesExecutedByUserFromProcess(userName, processId, joins);
    }

    /**
     * findPreviousActivity and findNextActivities both key on the process id and activity id and
     * go to the same chosen finder.
     */
    @Override
    public Activity findPreviousActivity(String processId, String activityId) {
        return delegate().findPreviousActivity(processId, activityId);
    }
}
