package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * An activity read from the engine, with its assignments and process when they are joined.
 */
@Getter
@Setter
public class ActivityEntity implements Activity {

	private Long objectId;
	private String activityId;
	private String activityDefinitionId;
	private String processId;
	private String name;
	private String description;
	private ActivityState state;
	private Date createdTime;
	private Date startedTime;
	private Date lastStateTime;
	private String resourceId;
	/** The engine's times in milliseconds and its state record, as its tables keep them. */
	private Long lActivatedTime;
	private Long lLastStateTime;
	private ActivityStateEntity activityState;
	private ProcessEntity process;
	private Set<ActivityAssignment> assignments;
}
