package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.support.BaseFinder;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the activities of processes: by process, by user, and by their order in a process.
 */
public interface ActivityFinder extends BaseFinder<Activity, Long> {

	Activity getActivity(String processId, String activityId, String... joins);

	List<Activity> findByProcessId(String processId, String... joins);

	List<Activity> findOpenedActivities(String processId);

	List<Activity> findNextActivities(String processId, String activityId);

	Activity findPreviousActivity(String processId, String activityId);

	Activity findLastActivity(String processId);

	List<Activity> findActivitiesAssignedToUser(String userName, String... joins);

	CountedResult<Activity> findActivitiesAssignedToUser(String userName, Integer start, Integer limit, String... joins);

	List<Activity> findActivitiesAssignedToUserFromProcess(String userName, String processId, String... joins);

	CountedResult<Activity> findActivitiesExecutedByUser(String userName, Integer start, Integer limit, String... joins);

	List<Activity> findActivitiesExecutedByUserFromProcess(String userName, String processId, String... joins);

	/** The activity, or empty where the process has none under that id. */
	default Optional<Activity> findActivity(String processId, String activityId, String... joins) {
		return Optional.ofNullable(getActivity(processId, activityId, joins));
	}

	/** The activities of the process that are closed (completed, terminated or aborted), in the order they were created. */
	@Transactional(readOnly = true)
	default List<Activity> findClosedActivities(String processId) {
		return findByProcessId(processId).stream().filter(activity -> !activity.isOpen())
				.sorted(Comparator.comparing(Activity::getCreatedTime, Comparator.nullsFirst(Comparator.naturalOrder())))
				.collect(Collectors.toList());
	}

	/** The latest created activity of the process with that definition; null where there is none. */
	default Activity findLastActivityOfType(String processId, String activityDefinitionId) {
		if (processId == null || activityDefinitionId == null) {
			return null;
		}
		return findByProcessId(processId).stream()
				.filter(activity -> activityDefinitionId.equals(activity.getActivityDefinitionId()))
				.max(Comparator.comparing(Activity::getCreatedTime, Comparator.nullsFirst(Comparator.naturalOrder())))
				.orElse(null);
	}
}
