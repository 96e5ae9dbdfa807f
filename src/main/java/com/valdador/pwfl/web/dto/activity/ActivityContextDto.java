package com.valdador.pwfl.web.dto.activity;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The variables of an activity that a client sends: the activity and its values by variable id.
 */
@Getter
@Setter
public class ActivityContextDto {

	private String processId;
	private String activityId;
	private Map<String, Object> contextMap;
}
