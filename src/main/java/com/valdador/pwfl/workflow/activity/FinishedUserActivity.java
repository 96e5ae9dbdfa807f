package com.valdador.pwfl.workflow.activity;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * An activity that a user has finished, with the status it was finished with.
 */
@Builder
@Getter
public class FinishedUserActivity {

	private String processId;
	private String processName;
	private String processDescription;
	private String processDefinitionId;
	private String activityId;
	private String activityDefinitionId;
	private String activityName;
	private Date activityDate;
	private ActivityStatusType activityStatus;
}
