/*
 * Implements Shark's AssignmentManager, turning an activity's performer into the usernames who
 * receive it. configure registers two resolvers; resolution builds an AssignmentContext, runs the
 * resolvers inside a Spring transaction until one returns non-null, replaces inactive users by
 * their redirections, adds substitutes, and reduces the result to distinct usernames. When nothing
 * is resolved or an Exception occurs, users named in the empty-task property are used instead,
 * falling back to "admin". The overload Shark calls with performer data also notifies whoever was
 * assigned.
 */
package com.talrarex.enhydra.assignment;

import com.talrarex.enhydra.assignment.resolver.AssignmentResolver;
import com.talrarex.enhydra.assignment.resolver.DefaultAssignmentResolver;
import com.talrarex.enhydra.assignment.resolver.ExtendedAttributeAssignmentResolver;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.substitution.SubstitutionHook;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.assignment.PerformerData;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class PlusWorkflowAssignmentManager implements AssignmentManager {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Order matters: resolveAssignments stops at the first resolver returning non-null, so the
	 * extended-attribute resolver takes precedence over the default one.
	 */
	private final List<AssignmentResolver> assignmentResolvers = new ArrayList<AssignmentResolver>();
	
	@Override
	public void configure(CallbackUtilities cus) throws RootException {
		// configure must run before getAssignments; with no resolvers every resolution ends in
		// IllegalStateException and therefore in default users.
		assignmentResolvers.add(new ExtendedAttributeAssignmentResolver());
		assignmentResolvers.add(new DefaultAssignmentResolver());
	}

	@Override
	public List getAssignments(SharkTransaction t, String packageId, String processId,
			String activityId, String performer) throws RootException {		
		// Read here only for logging; defaultUsers reads the property again itself.
		List<String> emptyTaskUsers = getEmptyTaskUsers();	
		List<String> assignments = null;
		
		try {
			assignments = resolveAssignmentsInTransaction(createAssignmentContext(t, packageId, processId, activityId, performer));
			
			// Empty also covers the case where every resolved user was inactive and had no
			// redirections.
			if (CollectionUtils.isEmpty(assignments)) {
				logger.info("Activity [{}] assignment could not be resolved. Assigning to default users [{}]", 
						activityId, emptyTaskUsers);
				assignments = defaultUsers();
			}
			
			return assignments;
			
		} catch (Exception e) {
			logger.error("Could not get activity [{}] assignment because of exception. Assigning to default users [{}]", 
					new Object[] {activityId, emptyTaskUsers, e});
			assignments = defaultUsers();
		} catch (Error e) {
			logger.error("Activity [{}] assignment could not be finished. Fatal error occured. Activity acceptance will be rolled back", 
					activityId, e);
			throw e;
		}
		
		return assignments;
	}

	private AssignmentContext createAssignmentContext(SharkTransaction transaction, String packageId, 
			String processId, String activityId, String performer) throws Exception {
		// The role is looked up by package, process definition and participant, so the process
		// definition id must be resolved first.
		String processDefId = SharkFunctions.getProcessDefId(transaction, processId);
		Role role = ServiceFactory.getRoleService().getRole(packageId, processDefId, performer);
		return new AssignmentContext(transaction, processId, activityId, role);
	}
	
	@Override
	public List getAssignments(SharkTransaction t, final String engineName, final String procId, final String actId,
			List userIds, List responsibleIds, String processRequesterId, 
			PerformerData xpdlParticipant, List xpdlResponsibleParticipants) throws RootException {
        List<String> assignments = null;
        try {
            // Uses the XPDL participant's package and participant id or expression; the user and
            // responsible lists are not consulted.
            assignments = getAssignments(t, xpdlParticipant.pkgId, procId, actId, xpdlParticipant.participantIdOrExpression);
        } finally {
        	// assignments is null only when the call above threw, in which case nobody is notified
        	// and the exception keeps propagating; a notification failure is logged and leaves the
        	// returned list unchanged.
        	if (assignments != null) {
        		if (logger.isInfoEnabled()) {
        			logger.info("Notifying assigned users [{}]", StringUtils.collectionToCommaDelimitedString(assignments));
        		}
        		try {
        			sendNotifications(t, procId, actId, assignments);
        		} catch (Exception e) {
        			logger.error("Could not send notifications to assigned users", e);
        		}
        	}
        }
        return assignments;
	}
	
	private List<String> resolveAssignmentsInTransaction(final AssignmentContext context) {
		PlatformTransactionManager transactionManager = 
				SpringContext.getInstance().getBean("transactionManager", PlatformTransactionManager.class);
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		// The template commits when the callback returns and rolls back on a runtime exception, so
		// delegation records written during resolution are kept or discarded together.
		return template.execute(new TransactionCallback<List<String>>() {
			@Override
			public List<String> doInTransaction(TransactionStatus status) {
				return resolveAssignments(context);
			}
		});
	}
		
	protected List<String> resolveAssignments(final AssignmentContext context) {
		logger.info("Resolving assignments started: {}", context);
		
		List<User> assignments = null;
		for (AssignmentResolver resolver : assignmentResolvers) {
			try {
				assignments = resolver.resolveAssignments(context);
				// Null means this resolver does not handle the context and the next is asked; an
				// empty list is a definite answer and ends the search.
				if (assignments == null) continue;
				logger.debug("AssignmentResolver [{}] resolved assignments for [{}]", resolver, context);
				break;
			} catch (RuntimeException e) {
				// Wrapping names the failing resolver, and the runtime exception makes the
				// transaction template roll back.
				throw new RuntimeException("AssignmentResolver [" + resolver + "] threw unexpected exception", e);
			}
		}
		
		if (assignments == null) {
			throw new IllegalStateException(
					"Registered AssignmentResolvers could not resolve assigments for [" + context + "]");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Resolved assignments before delegations processing: {} for [{}]", 
					StringUtils.collectionToCommaDelimitedString(asUsernameList(assignments)),
					context);
		}
		
		// handleInactiveUsers returns a fresh ArrayList, so addAll works even if the resolver
		// returned an unmodifiable list.
		if (!assignments.isEmpty()) {
			assignments = handleInactiveUsers(assignments, context);
			assignments.addAll(getSubstitutions(assignments, context));
			return asUsernameList(assignments);
		} else {
			return Collections.emptyList();
		}

	}
	
	/**
	 * Each inactive user is replaced by the users redirected to for this process and activity
	 * definition, recording a delegation flagged true for each; an inactive user without
	 * redirections drops out, while active users pass through in order.
	 */
	private List<User> handleInactiveUsers(List<User> assignments, AssignmentContext assignmentContext) {
		final ActivityRedirectionService redirectionService = SpringContext.getBean(ActivityRedirectionService.class);
		List<User> filtered = new ArrayList<User>();
		ActivityService activityService = ServiceFactory.getActivityService();
		
		for (User assignment : assignments ) {
			if (!assignment.isActive()) {
				logger.debug("User [{}] is not active. Looking for redirections", assignment.getUserName());
				Set<User> redirections = redirectionService.getRedirections(assignment.getUserName(),
						assignmentContext.getProcessDefinitionId(), assignmentContext.getActivityDefinitionId());
				logger.debug("Found {} redirections for user [{}]", redirections.size(), assignment.getUserName());
				for (User user : redirections) {
					DelegatedActivity delegatedActivity = new DelegatedActivity(assignmentContext.getActivityId(), assignment.getUserName(), user.getUserName(), true);
					activityService.addActivityDelegation(delegatedActivity);
				}
				filtered.addAll(redirections);
				continue;
			}
			filtered.add(assignment);
		}
		
		return filtered;
	}
	
	private List<User> getSubstitutions(List<User> assignments, AssignmentContext context) {
		List<User> delegated = new ArrayList<User>();
		List<String> delegatedUsernames = new ArrayList<String>();
		
		ActivityService activityService = ServiceFactory.getActivityService();
        SubstitutionService substitutionService = ServiceFactory.getSubstitutionService();
		
		// Substitutes are sought only for users the SubstitutionHook approves for this process
		// definition.
		for (User user : assignments) {
			String username = user.getUserName();
			final HookRegistry hr = SpringContext.getBean(HookRegistry.class);
			final boolean shouldAssign = hr.invoke(SubstitutionHook.class).shouldAssign(username, context.getProcessDefinitionId());
			
			if (shouldAssign) {
				List<User> delegatedUsers = substitutionService.getSubstituteUsersForProcess(username, 
						context.getProcessId(), context.getRole());
				for (User delegatedUser : delegatedUsers) {
					String delegatedUsername = delegatedUser.getUserName();
					// A substitute is added once and never when already assigned: if A and then B
					// both have substitute C, only the delegation from A to C is recorded.
					if (!delegatedUsernames.contains(delegatedUsername) && !containsUser(delegatedUsername, assignments)) {
						logger.debug("User [{}] is valid delegate of user [{}] for this assignment", delegatedUsername, username);
						DelegatedActivity delegatedActivity = new DelegatedActivity(context.getActivityId(), username, delegatedUsername);
						activityService.addActivityDelegation(delegatedActivity);
						delegated.add(delegatedUser);
						delegatedUsernames.add(delegatedUsername);
					}
				}
			}
		}
		
		return delegated;
	}
	
	protected void sendNotifications(SharkTransaction transaction, String processId, String activityId, 
                                 List<String> assignments) {
		Tools.sendNotifications(transaction, processId, activityId, assignments);
	}
	
	private List<String> asUsernameList(List<User> users) {
		List<String> result = new ArrayList<String>();
		for (User user : users) {
			String username = user.getUserName();
			// Keeps first-seen order and drops repeated names, such as a redirection target that
			// was also assigned directly.
			if (!result.contains(username)) {
				result.add(username);
			}
		}
		return result;
	}
	
	private boolean containsUser(String username, List<User> users) {
		for (User user : users) {
			if (username.equals(user.getUserName())) {
				return true;
			}
		}
		return false;
	}
	
	private List<String> defaultUsers() {
        UserService userService = ServiceFactory.getUserService();
        List<String> valid = new ArrayList<String>();

        for (String user : getEmptyTaskUsers()) {
        	// A name counts only if the user service returns a user for it.
        	if (userService.getUser(user) != null) {
        		valid.add(user);
        	} else {
        		logger.warn("User [{}] defined in property [{}] as default assignment does not exists or is not active", 
        				user, DefinedSystemParameter.EMPTY_TASK_USER_NAME.getKey());
        	}
        }
        
        if (!valid.isEmpty()) {
        	return valid;
        } else {
        	// Used when the property names no known user at all.
        	return Collections.singletonList("admin");		
        }
	}
	
	private List<String> getEmptyTaskUsers() {
		List<String> emptyTaskUsers = new LinkedList<String>();
		final String emptyTaskUsersText = SystemProperties.getString(DefinedSystemParameter.EMPTY_TASK_USER_NAME);
		// Example: the value "\"u1; ;u2\"" loses its quotes, splits on semicolons into "u1", " ",
		// "u2", skips the blank part and yields [u1, u2].
		String property = emptyTaskUsersText.replaceAll("[\"]", ""); 
		for (String user : property.split(";")) {
			if (StringUtils.hasText(user)) emptyTaskUsers.add(user.trim());
		}
		return emptyTaskUsers;
	}

}
