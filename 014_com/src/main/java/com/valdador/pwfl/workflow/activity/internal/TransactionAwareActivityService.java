/*
 * Routes every ActivityService operation to the service returned by delegate(), covering the
 * opening and acceptance of activities, delegation records, context maps and state changes. The
 * TransactionDelegateService base class picks that service from one implementation qualified
 * activityService and one qualified sharkActivityService. afterPropertiesSet hands both, plus the
 * Shark transaction manager, to the base class once Spring has injected them. Arguments, return
 * values and exceptions pass through unchanged.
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

/**
 * Without an explicit name, Spring names this bean transactionAwareActivityService, which keeps it
 * apart from the activityService and sharkActivityService beans it wraps.
 */
@Service
@Provides(ActivityService.class)
public class TransactionAwareActivityService
        extends TransactionDelegateService<ActivityService>
        implements ActivityService, InitializingBean {

    @Autowired
    @Qualifier("activityService")
    private ActivityService hibernate;

    @Autowired
    @Qualifier("sharkActivityService")
    private ActivityService shark;

    @Autowired
    private SharkTransactionManager transactionManager;

    /**
     * Argument order matters: the hibernate service goes first and the shark service second, in
     * the same order as the finder's wiring.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        setProperties(hibernate, shark, transactionManager);
    }

    /**
     * The declared checked exceptions come from the delegate and reach the caller unchanged; each
     * openActivity overload, whether with a password, without one or with a domain, calls its
     * counterpart on the same delegate.
     */
    @Override
    public void openActivity(String userName, String userPassword, String processId, String activityId)
            throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException,
            ActivityIsSuspendedException {
        delegate().openActivity(userName, userPassword, processId, activityId);
    }

    /**
     * This overload declares plain Exception, so callers must handle any checked exception the
     * delegate throws, not only the three activity exceptions.
     */
    @Override
    public void openActivity(String domain, String userName, String userPassword, String processId, String activityId)
            throws Exception {
        delegate().openActivity(domain, userName, userPassword, processId, activityId);
    }

    @Override
    public void openActivity(String userName, String processId, String activityId)
            throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException,
            ActivityIsSuspendedException {
        delegate().openActivity(userName, processId, activityId);
    }

    /**
     * The context map is passed on as the same reference; whether it is copied is left to the
     * chosen implementation.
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
     * Returns the delegate's boolean result, whereas changeState returns nothing.
     */
    @Override
    public boolean changeStateIfPossible(String processId, String activityId, ActivityState state) {
        return delegate().changeStateIfPossible(processId, activityId, state);
    }

    /**
     * abort is forwarded like the other calls, with no state check here before the delegate acts.
     */
    @Override
    public void abort(String processId, String activityId) {
        delegate().abort(processId, activityId);
    }
}
