package com.valdador.pwfl.workflow.activity.transfer;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.VariableReplacementService;
import com.valdador.pwfl.workflow.assignment.AssignmentHook;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.TransferType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Activity for transfer assigned user to another user.
 *
 */
public class TransferActivity {

	/**
	 * Logger - class identifier.
	 */
	private static final Logger log = LoggerFactory.getLogger(TransferActivity.class);

	@Autowired
	private AssignmentService assignmentService;
	@Autowired
	private SubstitutionService substitutionService;
	@Autowired
	private QueryExecutor queryExecutor;
	@Autowired
	private VariableReplacementService variableReplacementService;
	@Autowired
	private HookRegistry hookRegistry;
	@Autowired
	private TransactionWrapper transactionWrapper;
	/**
	 * ID of the process where activity is located.
	 */
	private final String processId;
	/**
	 * ID of the activity to be transferred.
	 */
	private final String activityId;
	/**
	 * Flag used to indicate that all users should be replaced with new ones.
	 */
	private boolean rewriteAllUsers;
	/**
	 * Logins of new users.
	 */
	private final Set<String> newUsers;
	/**
	 * First of the new users.
	 */
	private final String defaultNewUser;
	/**
	 * True if variables should be replaced accordingly to old and new data.
	 */
	private final boolean replaceVariables;
	/**
	 * Map where key is User login and value is set of new users.
	 */
	private Map<String, Set<String>> transfers = new HashMap<>();
	/**
	 * List with current assignments.
	 */
	private List<String> currentAssignmentsLogins = new ArrayList<>();
	private Set<String> emailNotificationsRecipients = new HashSet<>();

	/**
	 * Constructor of {@link TransferActivity} for transferring one group of users to another.
	 *
	 * @param processId         - id of process
	 * @param activityId        - id of activity
	 * @param transfers         transfers to be made
	 * @param replaceVariables
	 */
	public TransferActivity(String processId, String activityId, Map<String, Set<String>> transfers, boolean replaceVariables) {
		// newUsers becomes the union of every target set, in the map's iteration order, with
		// duplicates removed. An empty map, or one whose sets are all empty, fails the notEmpty
		// assertion. defaultNewUser is the first target met in that order.
		this(
			processId,
			activityId,
			(LinkedHashSet<String>) transfers.values().stream().flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new)),
			replaceVariables
		);
		// This replaces the empty map from field initialisation with the caller's map itself, not
		// a copy.
		this.transfers = transfers;
		// The delegated constructor turned on rewrite-all mode; with a transfer map, only the
		// listed old users change.
		rewriteAllUsers = false;
	}

	/**
	 * Constructor of {@link TransferActivity} for transferring exactly one user.
	 *
	 * @param processId         - id of process
	 * @param activityId        - id of activity
	 * @param oldUserName       - login of old user
	 * @param newUsers          - Set of logins of new users
	 * @param replaceVariables  -true if variables should be replaced accordingly to old and new data
	 */
	public TransferActivity(String processId, String activityId, String oldUserName, Set<String> newUsers, boolean replaceVariables) {
		// The same newUsers set is both the full target set and the single value stored in
		// transfers.
		this(processId, activityId, newUsers, replaceVariables);
		Assert.notNull(oldUserName, "OldUserName not specified.");
		transfers.put(oldUserName, newUsers);
		// This undoes the rewrite-all flag that the delegated constructor set.
		rewriteAllUsers = false;
	}

	/**
	 * Constructor of {@link TransferActivity} to transfer all users to new users. Every assignment for this activity
	 * will be deleted and will be created for each new user. For example if activity is was shared between users A,B, C and will be 
	 * rewritten to users D, E, the activity will be shared between D and E.<p>
	 * - If new user if already assigned to activity, then nothing will change for him<br>
	 * - If old user was assigned to activity then new user will become responsible for doing this activity<br>
	 * - If old user was assigned to activity and user D is already assigned to it then nothing will change for user D
	 * and he will stay. In other words change is made only between real old and new users<br> 
	 *
	 * @param processId         - id of process
	 * @param activityId        - id of activity
	 * @param newUsers          - Set of logins of new users
	 * @param replaceVariables  -true if variables should be replaced accordingly to old and new data
	 */
	public TransferActivity(String processId, String activityId, Set<String> newUsers, boolean replaceVariables) {
		Assert.hasText(processId, "ProcessId not specified.");
		Assert.hasText(activityId, "ActivityId not specified.");
		Assert.notEmpty(newUsers, "New users not specified.");
		// Instances are created with new, not by Spring, so the @Autowired fields stay null until
		// this call.
		SpringContext.getInstance().getAutowireCapableBeanFactory().autowireBean(this);
		this.processId = processId;
		this.activityId = activityId;
		this.newUsers = newUsers;
		// This is the first element in the set's iteration order, which is unspecified for a
		// HashSet. The started copy is created for this user.
		this.defaultNewUser = new ArrayList<>(newUsers).get(0);
		this.replaceVariables = replaceVariables;
		// Rewrite-all is the default; the other constructors reset it after delegating.
		this.rewriteAllUsers = true;
	}

	/**
	 * Transfers activity from current user to new one
	 */
	public void transfer() {
		if (rewriteAllUsers) {
			log.info("Transfer activity {} to {}", this.activityId, String.join(",", this.newUsers));
		} else {
			log.info("Transfer activity {}", this.activityId);
			this.transfers.forEach((oldUser, newUsers) -> log.info("From user {} to users {}", oldUser, String.join(",", newUsers)));
		}
		// A failure inside is logged and rethrown; only a variable replacement error is logged
		// without stopping the transfer.
		transactionWrapper.doInSharkTransaction((TransactionWrapper.SharkRunnable) sharkTransaction -> {
			transactionWrapper.doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
				try
				{
					String createdActivityId = transfer(sharkTransaction);
					try
					{
						// If variable replacement throws ExecutionException, the error is logged
						// and the hook is still invoked.
						if (replaceVariables) {
							replaceVariables(createdActivityId);
						}
					} catch (ExecutionException e)
					{
						log.error("Błąd podczas zmiany przypisania zmiennych do danych o użytkowniku", e);
					}
					// The recipients are new users who did not hold the old activity, plus
					// substitutes whose assignment succeeded.
					hookRegistry.invoke(AssignmentHook.class).assignmentTransferred(processId, createdActivityId, emailNotificationsRecipients);
				} catch (Exception e)
				{
					log.error("Wystąpił błąd podczas zmiany użytkownika ", e);
					throw new RuntimeException(e);
				}
			});
		});
	}
	/**
	 * Process of activity transfer. Works in shark transaction.
	 *
	 * @param st
	 * @return ID of created activity
	 */
	private String transfer(SharkTransaction st) {
		try {
			final ActivityService activityService = ServiceFactory.getActivityService();
			// This snapshot is taken before the abort. Every later "already assigned" check uses
			// it.
			currentAssignmentsLogins = activityService.getAssignments(processId, activityId);
			WfActivity currentActivity = SharkFunctions.GetWfActivity(
				st, SharkUtils.getExecutionAdministration(), processId, activityId
			);
			String currentActivityState = currentActivity.state(st);
			// Only a completed activity is refused. The exception is wrapped in a RuntimeException
			// below.
			if (currentActivityState.compareTo("closed.completed") == 0) {
				throw new Exception("Obecne zadanie jest już zamknięte.");
			} else {
				logActivityState(currentActivityState);
			}
			log.info("Zawieszanie obecnego zadania");
			// The old activity is aborted first, then a copy of the same definition is started.
			// The copy's new ID is what transfer returns.
			currentActivity.abort(st);
			log.info("Tworzenie kopii zadania");
			String createdActivityId = startActivityAndResolveAssignments(st);
			// Documents linked to the aborted activity are moved to the copy.
			rewriteDocuments(st, createdActivityId);
			return createdActivityId;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	  /**
	 * Starts transferred activity and resolve assignments
	 *
	 * @param st
	 * @throws Exception
	 */
	private String startActivityAndResolveAssignments(SharkTransaction st) throws Exception {
		final String activityDefId = Shark.getInstance().getAdminInterface()
			.getAdminMisc().getActivityDefinitionId(st, processId, activityId);
		// Start activity will be assigned to first user, other assignments are added below
		String createdActivityId = SharkUtils.getExecutionAdministration().startActivity(
			st, processId, activityId, activityDefId, defaultNewUser
		);
		log.info("Identyfikator utworzonego zadania: " + createdActivityId);
		// Example: old assignees A and B, new users B and C. Both B and C get the copy. C gets
		// MOVE records A→C and B→C and a notification. B gets nothing, since it already held the
		// task. A is not assigned to the copy.
		if (rewriteAllUsers) {
			newUsers.forEach(newUserLogin -> {
				try {
					assignmentService.assignActivityToUser(processId, createdActivityId, newUserLogin);
				} catch (Exception e1) {
					log.error("Błąd podczas przypisywania zadania " + createdActivityId + "do użytkownika " + newUserLogin, e1);
					return;
				}
				if (! currentAssignmentsLogins.contains(newUserLogin)) {
					log.info("Użytkownik {} nie miał przypisanego zadania, więc utworzone zostaną wpisy o przepisaniu.", newUserLogin);
					emailNotificationsRecipients.add(newUserLogin);
					currentAssignmentsLogins.forEach(assignment -> {
						createDelegatedActivity(createdActivityId, assignment, newUserLogin, TransferType.MOVE);
					});
				}
				
				log.info("Zadanie zostało przeniesione z wszystkich użytkowników na użytkownika {}", newUserLogin);
			});
		} else {
			// Keep current users that are neither transferred nor new
			for (String assignment : currentAssignmentsLogins) {
				// Example: old assignees A and B, transfers A→{C}. B is kept, A is dropped, and C
				// is assigned with a MOVE record A→C.
				if (isNotNewOrOldUser(assignment)) {
					try {
						assignmentService.assignActivityToUser(processId, createdActivityId, assignment);
					} catch (Exception e) {
						log.error("Błąd podczas przypisywania nowego zadania " + createdActivityId + "do użytkownika " + assignment + " który był przypisany do starego zadania", e.getMessage());
					}
				}
			}
			// Assign new users and record transfers for those that were not in old group
			transfers.forEach((oldUser, newUsers) -> {
				newUsers.forEach(newUserLogin -> {
					try {
						assignmentService.assignActivityToUser(processId, createdActivityId, newUserLogin);
					} catch (Exception e1) {
						log.error("Błąd podczas przypisywania zadania " + createdActivityId + "do nowego użytkownika " + newUserLogin, e1);
						return;
					}
					// A target that already held the old activity gets no record and no
					// notification.
					if (! currentAssignmentsLogins.contains(newUserLogin)) {
						emailNotificationsRecipients.add(newUserLogin);
						createDelegatedActivity(createdActivityId, oldUser, newUserLogin, TransferType.MOVE);
						log.info("Zadanie zostało przeniesione z użytkownika {} na użytkownika {}", oldUser, newUserLogin);
					}
				});
			});
			// Rewrite delegated activities
			rewriteDelegatedActivitiesInfo(createdActivityId);
		}
		// Handle new users substitutions
		handleNewUserSubstitutions(createdActivityId);
		return createdActivityId;
	}

	private void logActivityState(String currentActivityState) {
		if (currentActivityState.compareTo("open.running") == 0) {
			log.info("Przenoszone zadanie jest otwarte");
		} else {
			log.info("Przenoszone zadanie oczekuje na otwarcie");
		}
	}

	/**
	 * Rewrite activity Id in delegated activities info.
	 * @param createdActivityId
	 */
	private void rewriteDelegatedActivitiesInfo(String createdActivityId) {
		// With no old assignees, there are no records to move.
		if (CollectionUtils.isEmpty(currentAssignmentsLogins)) {
			return;
		}
		CustomService<DelegatedActivity, Long> delegatedService = ServiceFactory.getCustomService(DelegatedActivity.class, Long.class);
		DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
		// Only records for kept users move to the new activity ID. Records for old and new users
		// stay on the aborted one. The entities are changed in place, with no explicit save here.
		dc.add(Restrictions.eq("activityId", activityId));
		dc.add(Restrictions.in("delegatedUser", currentAssignmentsLogins));
		List<DelegatedActivity> delegatedActivities = delegatedService.findByCriteria(dc);
		delegatedActivities.forEach(delegatedActivity -> {
      if (isNotNewOrOldUser(delegatedActivity.getDelegatedUser())) {
        delegatedActivity.setActivityId(createdActivityId);
      }
		});
	}

	/**
	 * Return true if user is not on new users and old users list
	 * @param user User to verify if is on new or old list
	 */
	private boolean isNotNewOrOldUser(String user) {
		// Old users are the keys of transfers. In rewrite-all mode that map is empty.
		return !newUsers.contains(user) && !transfers.containsKey(user);
	}

	/**
	 * Handles assignments depending on new user substitutions.
	 *
	 * @param createdActivityId
	 * @throws Exception
	 * @throws BaseException
	 */
	@SuppressWarnings("deprecation")
	private void handleNewUserSubstitutions(String createdActivityId) throws Exception, BaseException {
		// This runs for every new user, including those who already held the old activity.
		newUsers.forEach(newUserLogin -> {
			List<User> substituteUsers = substitutionService.getSubstituteUsers(newUserLogin);
			for (final User substitute : substituteUsers) {
				String substituteUser = substitute.getUserName();
				// Substitutes already assigned to the old activity are skipped
				if (! currentAssignmentsLogins.contains(substituteUser)) {
					try {
						assignmentService.assignActivityToUser(processId, createdActivityId, substituteUser);
						emailNotificationsRecipients.add(substituteUser);
					} catch (Exception e) {
						log.error("Błąd podczas przypisywania zadania " + createdActivityId + " do użytkownika " + substituteUser, e.getMessage());
					}
					// The SUBSTITUTION record is written even when the assignment above failed.
					// Only the notification depends on success.
					createDelegatedActivity(createdActivityId, newUserLogin, substituteUser, TransferType.SUBSTITUTION);
					log.info("Zadanie zostało przypisane również do zastępcy użytkownika: [{}]", substituteUser);
				}
			}
		});
	}

	/**
	 * Creates new delegated activity and saves it into de database.
	 * @param activityId ID of activity
	 * @param fromUser User from which activity is transferred
	 * @param toUser User to which  activity is transferred
	 */

	private void createDelegatedActivity(String activityId, String fromUser, String toUser, TransferType transferType) {
		queryExecutor.save(new DelegatedActivity(activityId, fromUser, toUser, transferType));
	}

	/**
	 * Handle documents rewriting
	 *
	 * @param st
	 * @param createdActivityId
	 */
	private void rewriteDocuments(SharkTransaction st, String createdActivityId) {
		ActivityDocumentService ads = ServiceFactory.getActivityDocumentService();
		// The aborted activity is the only previous activity whose documents are carried over.
		List <String> prev = new ArrayList<String>();
		prev.add(activityId);
		ads.rewriteProcessDocuments(processId, createdActivityId, prev, st);
	}

	/**
	 * Replaces variables with new users names
	 *
	 * @param activityId
	 * @throws ExecutionException
	 */
	private void replaceVariables(String activityId) throws ExecutionException {
		// In rewrite-all mode, every old assignee maps to defaultNewUser. Otherwise, each old user
		// maps to the first of its own targets.
		if (this.rewriteAllUsers) {
			replaceVariables(activityId, new ArrayList(currentAssignmentsLogins), this.defaultNewUser);
		} else {
			transfers.forEach((oldUser, newUsers) -> {
				replaceVariables(activityId, Arrays.asList(oldUser), new ArrayList<>(newUsers).get(0));
			});
		}
	}

	/**
	 * Checked exceptions from the service pass through unchecked, so an ExecutionException still
	 * reaches the catch in transfer().
	 */
	@SneakyThrows
	private void replaceVariables(String activityId, List<String> oldAssignmens, String newAssignment) {
		// Replacement runs only when the old users have exactly one target: the one new user in
		// rewrite-all mode, else the old user's own. Example: A→{C} and B→{D} replace A by C and B
		// by D, while A→{C, D} changes no variables.
		if ((this.rewriteAllUsers ? this.newUsers : this.transfers.get(oldAssignmens.get(0))).size() == 1) {
			variableReplacementService.replace(this.processId, activityId, oldAssignmens, newAssignment);
		}
	}

}
