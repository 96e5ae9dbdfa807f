/*
 * Copies an Activity into a flat value that has getters only, and converts a whole CountedResult
 * the same way while keeping its total.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.Date;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * An activity as the activity controller lists it: where it stands, its names, state and times, and
 * its process's name and definition when the process is joined.
 */
@Getter
public class ActivityDto {

	private String processId;
	private String activityId;
	private String activityDefinitionId;
	private String name;
	private String description;
	private ActivityState state;
	private Date createdTime;
	private Date startedTime;
	private String processName;
	private String processDefinitionId;

	public static ActivityDto build(Activity activity) {
		// Fields are assigned here directly because the class has no setters; outside build they
		// stay null.
		ActivityDto dto = new ActivityDto();
		dto.processId = activity.getProcessId();
		dto.activityId = activity.getActivityId();
		dto.activityDefinitionId = activity.getActivityDefinitionId();
		dto.name = activity.getName();
		dto.description = activity.getDescription();
		dto.state = activity.getState();
		dto.createdTime = activity.getCreatedTime();
		dto.startedTime = activity.getStartedTime();
		// Without a joined process, processName and processDefinitionId stay null; a process
		// without a definition leaves only processDefinitionId null.
		if (activity.getProcess() != null) {
			dto.processName = activity.getProcess().getName();
			dto.processDefinitionId = activity.getProcess().getProcessDefinition() == null ? null
					: activity.getProcess().getProcessDefinition().getProcessDefinitionId();
		}
		return dto;
	}

	public static CountedResult<ActivityDto> build(CountedResult<Activity> activities) {
		// The total is passed through unchanged, not recounted from the mapped list.
		return new CountedResult<>(activities.getTotal(),
				activities.getData().stream().map(ActivityDto::build).collect(Collectors.toList()));
	}
}
