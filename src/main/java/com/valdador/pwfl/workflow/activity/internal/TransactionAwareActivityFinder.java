/*
 * Exposes ActivityFinder queries as one Spring service that forwards every call to the
 * ActivityFinder returned by the inherited delegate() method. Two finder beans, qualified
 * "activityFinder" and "sharkActivityFinder", are injected together with the
 * SharkTransactionManager and handed to the TransactionDelegateService base once injection is
 * done. Any routing between the two finders therefore lives in the inherited delegate(), not in
 * any method here. Arguments, results and exceptions pass through unchanged.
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

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Provides(ActivityFinder.class)
public class TransactionAwareActivityFinder extends TransactionDelegateService<ActivityFinder>
		implements ActivityFinder, InitializingBean {

	/**
	 * Finder bean named activityFinder. It is passed as the first argument to setProperties, so
	 * its position there, not its field name, decides how the base class treats it.
	 */
	@Autowired
	@Qualifier("activityFinder")
	private ActivityFinder hibernate;

	/**
	 * Finder bean named sharkActivityFinder, passed as the second argument to setProperties.
	 */
	@Autowired
	@Qualifier("sharkActivityFinder")
	private ActivityFinder shark;

	/**
	 * Shark transaction manager, given to the base class as the third argument alongside both
	 * finders.
	 */
	@Autowired
	private SharkTransactionManager transactionManager;

	@Override
	public void afterPropertiesSet() throws Exception {
		setProperties(hibernate, shark, transactionManager);
	}

	/**
	 * Paged criteria query. start and limit are forwarded as boxed Integers, so null values reach
	 * the chosen finder untouched.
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
	 * Plain lookup by id. The overload below also takes a joins array.
	 */
	@Override
	public Activity get(Long id) {
		return delegate().get(id);
	}

	/**
	 * The joins varargs array is handed on as one array, so a call with no joins passes a
	 * zero-length array rather than null.
	 */
	@Override
	public Activity get(Long id, String... joins) {
		return delegate().get(id, joins);
	}

	@Override
	public List<Activity> getAll(String... joins) {
		return delegate().getAll(joins);
	}

	@Override
	public List<Activity> getAll(Integer start, Integer limit, String... joins) {
		return delegate().getAll(start, limit, joins);
	}

	/**
	 * count and countAll return a primitive long taken straight from the chosen finder.
	 */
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
	public List<Activity> findByProperty(String property, Object value, Integer start, Integer limit, String... joins) {
		return delegate().findByProperty(property, value, start, limit, joins);
	}

	@Override
	public Activity findOne(DetachedCriteria dc) {
		return delegate().findOne(dc);
	}

	/**
	 * Two counted-result variants are forwarded as they are: one takes an explicit Sorter with
	 * start and limit, the other a Pagination object.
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
	 * Unlike the overload below, this returns a plain List rather than a CountedResult and takes
	 * no paging arguments.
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
	public List<Activity> findActivitiesAssignedToUserFromProcess(String userName, String processId, String... joins) {
		return delegate().findActivitiesAssignedToUserFromProcess(userName, processId, joins);
	}

	@Override
	public Activity getActivity(String processId, String activityId, String... joins) {
		return delegate().getActivity(processId, activityId, joins);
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
	 * Like every method here, this adds no checks of its own, so validating processId and
	 * activityId is up to the chosen finder.
	 */
	@Override
	public Activity findPreviousActivity(String processId, String activityId) {
		return delegate().findPreviousActivity(processId, activityId);
	}

}
