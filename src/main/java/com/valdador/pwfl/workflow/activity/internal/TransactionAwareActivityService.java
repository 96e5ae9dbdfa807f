/*
 * Exposes ActivityService operations as one Spring service that forwards each call to the
 * ActivityService returned by the inherited delegate() method. The beans qualified
 * "activityService" and "sharkActivityService" and the SharkTransactionManager are injected, then
 * handed to the TransactionDelegateService base once injection finishes, so any routing between
 * the two implementations happens there. The forwarded calls cover opening activities, context
 * maps, delegations, deletion, acceptance, assignments and state changes. Arguments, results and
 * exceptions pass through untouched.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.TransactionDelegateService;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Provides(ActivityService.class)
public class TransactionAwareActivityService extends TransactionDelegateService<ActivityService>
		implements ActivityService, InitializingBean {

	/**
	 * Bean named activityService, passed as the first argument to setProperties.
	 */
	@Autowired
	@Qualifier("activityService")
	private ActivityService hibernate;

	/**
	 * Bean named sharkActivityService, passed as the second argument to setProperties.
	 */
	@Autowired
	@Qualifier("sharkActivityService")
	private ActivityService shark;

	@Autowired
	private SharkTransactionManager transactionManager;

	/**
	 * Spring calls this once after field injection, so all three values are already set when they
	 * reach setProperties. They are passed in the same order as in the finder wrapper.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		setProperties(hibernate, shark, transactionManager);
	}

	/**
	 * Checked exceptions declared by the chosen service propagate unchanged; this wrapper neither
	 * catches nor translates them.
	 */
	@Override
	public void openActivity(String userName, String userPassword, String processId, String activityId)
			throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException,
			ActivityIsSuspendedException {
		delegate().openActivity(userName, userPassword, processId, activityId);
	}

	/**
	 * This overload adds a domain and declares plain Exception, so callers must handle any checked
	 * exception, not only the three named on the other overloads.
	 */
	@Override
	public void openActivity(String domain, String userName, String userPassword, String processId, String activityId)
			throws Exception {
		delegate().openActivity(domain, userName, userPassword, processId, activityId);
	}

	/**
	 * Overload without a password; the same three checked exceptions pass straight through.
	 */
	@Override
	public void openActivity(String userName, String processId, String activityId)
			throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException,
			ActivityIsSuspendedException {
		delegate().openActivity(userName, processId, activityId);
	}

	/**
	 * The wrapper passes the caller's map reference itself, making no copy of its own.
	 */
	@Override
	public void setActivityContext(String processId, String activityId, Map<String, Object> activityContext) {
		delegate().setActivityContext(processId, activityId, activityContext);
	}

	@Override
	public Map<String, Object> getActivityContext(String processId, String activityId) {
		return delegate().getActivityContext(processId, activityId);
	}

	@Override
	public Activity getActivity(String processId, String activityId, String... joins) {
		return delegate().getActivity(processId, activityId, joins);
	}

	/**
	 * Looks up a single delegation; the next method returns a list for the same activity id and
	 * user name pair.
	 */
	@Override
	public DelegatedActivity getActivityDelegation(String activityId, String userName) {
		return delegate().getActivityDelegation(activityId, userName);
	}

	@Override
	public List<DelegatedActivity> getActivityDelegations(String activityId, String userName) {
		return delegate().getActivityDelegations(activityId, userName);
	}

	@Override
	public void addActivityDelegation(DelegatedActivity da) {
		delegate().addActivityDelegation(da);
	}

	@Override
	public void deleteActivityDelegation(DelegatedActivity da) {
		delegate().deleteActivityDelegation(da);
	}

	/**
	 * The whole list is forwarded in one call, so any batching or per-item failure handling
	 * belongs to the chosen service.
	 */
	@Override
	public void deleteActivities(List<Activity> activities) {
		delegate().deleteActivities(activities);
	}

	@Override
	public void acceptActivity(AcceptationDefinition definition) {
		delegate().acceptActivity(definition);
	}

	@Override
	public List<String> getAssignments(String processId, String activityId) {
		return delegate().getAssignments(processId, activityId);
	}

	@Override
	public String getActivityName(String processDefId, String activityDefId) {
		return delegate().getActivityName(processDefId, activityDefId);
	}

	@Override
	public void changeState(String processId, String activityId, ActivityState state) {
		delegate().changeState(processId, activityId, state);
	}

	/**
	 * Unlike changeState above, this returns the chosen service's boolean unchanged.
	 */
	@Override
	public boolean changeStateIfPossible(String processId, String activityId, ActivityState state) {
		return delegate().changeStateIfPossible(processId, activityId, state);
	}

}
