/*
 * Looks up workflow activity entities with Hibernate detached criteria, run either through the
 * injected query executor or through the finder helpers inherited from BaseFinderImpl, and returns
 * plain lists or CountedResult pages that carry a separate total. Most queries filter on
 * assignment user name, executing resource, process id or a state-name prefix, and they add join
 * fetches for whatever association paths the caller passes. findNextActivities and
 * findPreviousActivity first load a reference activity with getActivity, then compare other
 * activities' timestamps against its creation time. findLastActivity also reads the XPDL process
 * definition through a Shark transaction to drop activities of definition type 0 before picking
 * the latest one.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDao;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Service("activityFinder")
@Primary
public class ActivityFinderImpl extends BaseFinderImpl<Activity, Long, ActivityDao> implements ActivityFinder {

	/*
	 * Loger
	 */
	private static final Logger log = LoggerFactory.getLogger(ActivityFinderImpl.class);
	
	/**
	 * Stores the DAO in the dao field inherited from BaseFinderImpl; no method in this class reads
	 * it directly.
	 */
	@Autowired
	public void setDao(ActivityDao dao) {
		super.dao = dao;
	}

	@Autowired
	private QueryExecutor qu;

	@Autowired
	private SharkTransactionManager sharkTxManager;
	
	public ActivityFinderImpl() {
		// Sets the entity type on the inherited type field; every query in this class is also
		// built for ActivityEntity.
		type = ActivityEntity.class;
	}

	@Transactional
	@Override
	public List<Activity> findActivitiesAssignedToUser(
			String userName, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		// Fetch modes are set on the root criteria before createCriteria moves dc to the
		// assignments sub-criteria, so join paths are relative to the activity.
		for ( String join : joins ){
			dc.setFetchMode(join, FetchMode.JOIN);	
		}
		dc.addOrder(Order.desc("lActivatedTime"));
		// From here dc is the sub-criteria for assignments, so the userName restriction applies to
		// the assignment, while executing it still yields activities, newest activation first.
		dc = dc.createCriteria("assignments");
		dc.add(Restrictions.eq("userName", userName));
		return qu.findByCriteria(dc);
	}
	
	@Override
	@Transactional
	public CountedResult<Activity> findActivitiesAssignedToUser(String userName,
			Integer start, Integer limit, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		// The count criteria gets only the assignment filter, without fetch modes or ordering, so
		// the total is not shaped by what the caller asks to fetch.
		DetachedCriteria dcCount = DetachedCriteria.forClass(ActivityEntity.class);

		for ( String join : joins ){
			dc.setFetchMode(join, FetchMode.JOIN);	
		}
		dc.addOrder(Order.desc("lActivatedTime"));
		
		dc = dc.createCriteria("assignments");
		dc.add(Restrictions.eq("userName", userName));
		
		dcCount = dcCount.createCriteria("assignments");
		dcCount.add(Restrictions.eq("userName", userName));
		// The total covers every matching activity, independent of start and limit.
		long total = count(dcCount);
		
		
		List<Activity> list = qu.findByCriteria(dc, start, limit);
		return new CountedResult(total, list);
	}

	@Override
	@Transactional
	public List<Activity> findActivitiesAssignedToUserFromProcess(String userName, String processId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		for ( String join : joins ){
			dc.setFetchMode(join, FetchMode.JOIN);	
		}
		dc.addOrder(Order.desc("lActivatedTime"));
		
		// Aliases keep dc on the root, so both the assignment and process restrictions use
		// prefixed paths on the same criteria.
		dc = dc.createAlias("assignments", "assignments");
		dc.add(Restrictions.eq("assignments.userName", userName));
		
		dc = dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.processId", processId));

		return qu.findByCriteria(dc);
	}

	@Override
	@Transactional
	public Activity getActivity(String processId, String activityId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		// Matching is on activityId alone; when several rows match, the first of the unordered
		// result is returned, and null when there are none.
		dc.add(Restrictions.eq("activityId", activityId));
		for ( String join : joins ){
			dc.setFetchMode(join, FetchMode.JOIN);	
		}
		List<Activity> activities = findByCriteria(dc);
		if (activities !=null && !activities.isEmpty() )
			return activities.get(0);
		return null;
	}

	@Override
	@Transactional
	public List<Activity> findOpenedActivities(String processId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("processId", processId));
		dc = dc.createCriteria("activityState");
		// Open states are recognised by a state name starting with "open".
		dc.add(Restrictions.like("name", "open%"));
		return qu.findByCriteria(dc);
	}

	@Override
	@Transactional
	public List<Activity> findNextActivities(String processId, String activityId) {
		Activity prev = getActivity(processId, activityId);
		// Gives an empty list when the reference activity is missing or still open, so only closed
		// activities have successors.
		if ( prev == null || prev.isOpen()) return new ArrayList<>();
		
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("processId", processId));
		// Strictly later in milliseconds: if prev was created at 1000, an activity activated at
		// 1000 is excluded and one at 1001 is included. The result is unordered.
		dc.add(Restrictions.gt("lActivatedTime", prev.getCreatedTime().getTime()));
		return findByCriteria(dc);
	}

	@Override
	@Transactional
	public List<Activity> findByProcessId(String processId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("processId", processId));
		for ( String join : joins ){
			dc.setFetchMode(join, FetchMode.JOIN);	
		}
		return findByCriteria(dc);
	}
	
	@SharkTransactional
	@Override
	public Activity findLastActivity(String processId) {
		// The method carries the Shark annotation rather than @Transactional, so the Hibernate
		// reads run inside this template's transaction instead.
		TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		
		return tt.execute(new TransactionCallback<Activity>() {
			@Override
			public Activity doInTransaction(TransactionStatus status) {
				try {
					// Ids of activity definitions of type 0 in the process definition; activities
					// built from them are left out.
					List<String> activitiesToIgnore = findActivitiesIdByType(processId, 0);
					// Picks the activity with the greatest last state time, or null when the
					// process has none left after filtering; a null last state time would make the
					// comparator fail.
					return findByProcessId(processId).stream().filter(activity -> !activitiesToIgnore.contains(activity.getActivityDefinitionId())).max(Comparator.comparing(Activity::getLastStateTime)).orElse(null);
				} catch (Exception e) {
					// Checked exceptions from the Shark and XPDL lookups are wrapped so they can
					// leave the callback.
					throw new ServiceException(e);
				}
			}
		});
	}
	
	/**
	 * Resolves the definition id of the running process, loads its XPDL workflow process and
	 * collects the ids of activity definitions whose type equals activityType; it needs a Shark
	 * transaction from sharkTxManager.
	 */
	private List<String> findActivitiesIdByType(String processId, int activityType) throws Exception {
		List<String> result = new ArrayList<>();
		SharkTransaction transaction = sharkTxManager.getSharkTransaction();
		String processDefId = SharkFunctions.getProcessDefId(transaction, processId);
		WorkflowProcess wfProcess = XpdlPackageManager.getInstance()
				.getPackageByProcessId(transaction, processId)
				.getWorkflowProcesses().getWorkflowProcess(processDefId);
		
		Activities activities = wfProcess.getActivities();
		// A definition without activities gives an empty list, so nothing is ignored.
		if (activities != null) {
			for (int i = 0; i < activities.size(); i++) {
				org.enhydra.shark.xpdl.elements.Activity activity = (org.enhydra.shark.xpdl.elements.Activity) activities.get(i);
				if (activity.getActivityType() == activityType) {
					result.add(activity.getId());
				}
			}
		}
		return result;
	}

	@Override
	@Transactional
	public CountedResult<Activity> findActivitiesExecutedByUser(String userName, Integer start, Integer limit, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("resourceId", userName));
		
		dc = dc.createAlias("activityState", "activityState");
		dc.add(Restrictions.like("activityState.name", "closed%"));
		// The total is taken before ordering and fetch joins are added, so it counts closed
		// activities of this resource only.
		long count = count(dc);
		
		// Counting reuses dc, so any projection is cleared and the root-entity transformer set
		// before the list query; DISTINCT_ROOT_ENTITY collapses rows repeated by fetch joins.
		dc.setProjection(null);
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		dc.addOrder(Order.desc("lLastStateTime"));
		
		for ( String join : joins ){
			dc.setFetchMode(join, FetchMode.JOIN);	
		}
		List<Activity> activities = findByCriteria(dc, start, limit); 
		return new CountedResult(count, activities);
	}

	@Override
	@Transactional
	public List<Activity> findActivitiesExecutedByUserFromProcess(String userName, String processId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("resourceId", userName));
		
		dc = dc.createAlias("activityState", "activityState");
		dc.add(Restrictions.like("activityState.name", "closed%"));
		
		dc = dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		
		// Same result shaping as the paged variant, though no count has run on this criteria.
		dc.setProjection(null);
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		dc.addOrder(Order.desc("lLastStateTime"));
		
		for ( String join : joins ){
			dc.setFetchMode(join, FetchMode.JOIN);	
		}
		return qu.findByCriteria(dc);
	}
	
	@Override
	@Transactional
	public Activity findPreviousActivity(String processId, String activityId) {
		log.debug("Wyszukuję poprzednie zadanie dla zadania [{}] w procesie [{}]", activityId, processId);
		
		Activity curr = getActivity(processId, activityId);
		if (curr == null) {
			return null;
		}
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		// Ordered newest first and limited to one row: if curr was created at 5000 and others
		// reached their last state at 3000 and 4500, the one at 4500 is returned.
		dc.add(Restrictions.eq("processId", processId));
		dc.add(Restrictions.lt("lLastStateTime", curr.getCreatedTime().getTime()));
		dc.addOrder(Order.desc("lLastStateTime"));
		
		List<Activity> previousActivities = findByCriteria(dc, 0, 1);
		if (previousActivities.isEmpty()) {
			log.debug("Nie znaleziono poprzedniego zadania dla zadania [{}] w procesie [{}]", activityId, processId);
			return null;
		}
		
		Activity previousActivity = previousActivities.get(0);
		log.debug("Znaleziono poprzednie zadanie [{}] dla zadanie [{}] w procesie [{}]", previousActivity.getActivityId(), activityId, processId);
		return previousActivity;
	}

}
