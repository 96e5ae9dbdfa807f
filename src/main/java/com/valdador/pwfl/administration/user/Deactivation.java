package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's deactivation: to whom the user's activities (per process, participant and activity,
 * and all others), substitutions and the hooks' extra transfers (by hook id) go.
 */
@Getter
@Setter
public class Deactivation {

	private final User user;
	private final List<DeactivationProcess> processes;
	private User substitutionUser;
	private User notificationUser;
	private User reportUser;
	private User viewUser;
	private User otherAcitivitiesUser;
	private User favouriteSetsUser;
	private Boolean skipSubstitutions;
	private Boolean skipNotifications;
	private boolean performConcurrently;
	private Map<String, User> extraTransfers = new HashMap<>();
	private boolean runInBackground;

	private Deactivation(User user, List<DeactivationProcess> processes) {
		this.user = user;
		this.processes = processes;
	}

	/**
	 * @throws ServiceException when no user has this name
	 */
	public static Deactivation create(String userName, List<DeactivationProcess> processes) {
		User user = SpringContext.getBean(UserService.class).getUser(userName);
		if (user == null) {
			throw new ServiceException("User " + userName + " does not exist");
		}
		return new Deactivation(user, processes);
	}

	/** The activities that the participant performs, by its id in the role-activity map. */
	public static List<ActivityType> getActivityTypes(WfParticipant wfParticipant, Map<String, List<ActivityType>> roleActivityMap) {
		return roleActivityMap.getOrDefault(wfParticipant.getId(), Collections.emptyList());
	}
}
